package ecommerce.plobalapps.shopify.common;

import android.content.Context;

import com.shopify.buy3.GraphClient;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import ecommerce.plobalapps.shopify.buy3.model.CartLineItem;
import ecommerce.plobalapps.shopify.buy3.model.Checkout;
import ecommerce.plobalapps.shopify.buy3.model.Customer;
import ecommerce.plobalapps.shopify.buy3.model.Discount;
import ecommerce.plobalapps.shopify.buy3.model.LineItem;

/**
 * The storefront client and the cart state the screens share: the cart as the storefront last
 * answered it, the checkout being synchronised, the discount typed in locally, and what the
 * checkout screens keep (subtotal, shipping rate, guest e-mail).
 */
public class SDKUtility {

    private static SDKUtility instance;
    private static GraphClient client;
    private static Customer customer;

    /**
     * The lines last found to match the storefront cart.
     */
    public static List<LineItem> CartLineItemList = new ArrayList<>();

    private Checkout cart;
    private Checkout checkoutNew;
    private Discount localDiscount;
    private String subtotalprice = "";
    private String shippingRate;
    private String guestEmail;

    public static synchronized SDKUtility getInstance(Context context) {
        if (instance == null) instance = new SDKUtility();
        return instance;
    }

    public static synchronized GraphClient graphClient() {
        if (client == null) client = new GraphClient();
        return client;
    }

    /**
     * The client keeps no response cache, so this is the same client as graphClient().
     */
    public static GraphClient getNoCacheGraphClient() {
        return graphClient();
    }

    /**
     * The signed-in customer, or null for a guest.
     */
    public static Customer getCustomer() {
        return customer;
    }

    /**
     * Keeps the customer who signed in (null on sign-out).
     */
    public static void setCustomer(Customer signedIn) {
        customer = signedIn;
    }

    public Checkout getCart() {
        return cart;
    }

    public void setCart(Checkout cart) {
        this.cart = cart;
    }

    public Checkout getCheckoutNew() {
        return checkoutNew;
    }

    public void setCheckoutNew(Checkout checkoutNew) {
        this.checkoutNew = checkoutNew;
    }

    public Discount getLocalDiscount() {
        return localDiscount;
    }

    public void setLocalDiscount(Discount localDiscount) {
        this.localDiscount = localDiscount;
    }

    public String getSubtotalprice() {
        return subtotalprice;
    }

    public void setSubtotalprice(String subtotalprice) {
        this.subtotalprice = subtotalprice;
    }

    public String getShippingRate() {
        return shippingRate;
    }

    public void setShippingRate(String shippingRate) {
        this.shippingRate = shippingRate;
    }

    public String getGuestEmail() {
        return guestEmail;
    }

    public void setGuestEmail(String guestEmail) {
        this.guestEmail = guestEmail;
    }

    /**
     * What the cart's discount allocations take off, over all lines.
     */
    public float calculateDiscountAmount(Checkout cart) {
        BigDecimal total = BigDecimal.ZERO;
        for (CartLineItem item : cart.lineItems) {
            if (item.discounts == null) continue;
            for (CartLineItem.CartLineItemDiscount discount : item.discounts) total = total.add(discount.amount);
        }
        return total.floatValue();
    }

    /**
     * Forgets the checkout and what the checkout screens kept.
     */
    public void clearCheckOut() {
        checkoutNew = null;
        subtotalprice = "";
        shippingRate = null;
        guestEmail = null;
    }

    public void clearCart() {
        cart = null;
        CartLineItemList = new ArrayList<>();
    }
}
