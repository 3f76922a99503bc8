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
import ecommerce.plobalapps.shopify.buy3.model.LineItemDiscounts;

/**
 * The storefront client and the cart state the screens share: the cart as the storefront last
 * answered it, the checkout being synchronised, the discount typed in locally, and what the
 * checkout screens keep (subtotal, shipping rate, guest e-mail), and what the web checkout reported
 * (its order, discount, tax, shipping method, card and addresses).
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
    /**
     * "0" is the reset value, and clearCheckOut restores it.
     */
    private String subtotalprice = "0";
    private String shippingRate;
    private String guestEmail;
    private Checkout checkoutOld;
    private String orderId;
    private String orderName;
    private Discount discounfFromWeb;
    private boolean taxIncluded;
    private String totalTax = "0";
    private String shippingMethod = "";
    private String cardEnd;
    private LineItemDiscounts.ShippingAddress shippingAddress;
    private LineItemDiscounts.ShippingAddress billingAddress;

    /**
     * Lazily created under the class lock. The context is not kept.
     */
    public static synchronized SDKUtility getInstance(Context context) {
        if (instance == null) instance = new SDKUtility();
        return instance;
    }

    public static synchronized GraphClient graphClient() {
        // One client for the whole process, created on first use.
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
        // Static, so it is the same customer for every SDKUtility caller.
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

    /** The checkout last completed (NULLABLE). */
    public Checkout getCheckoutOld() {
        return checkoutOld;
    }

    public void setCheckoutOld(Checkout checkoutOld) {
        this.checkoutOld = checkoutOld;
    }

    /** The global id of the order the checkout became (NULLABLE). */
    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    /** The order's name, such as "#1003" (NULLABLE). */
    public String getOrderName() {
        return orderName;
    }

    public void setOrderName(String orderName) {
        this.orderName = orderName;
    }

    public Discount getDiscounfFromWeb() {
        return discounfFromWeb;
    }

    public boolean getTaxIncluded() {
        return taxIncluded;
    }

    public String getTotalTax() {
        return totalTax;
    }

    public Object getShippingMethod() {
        return shippingMethod;
    }

    /** The last digits of the card paid with (NULLABLE). */
    public String getCardEnd() {
        return cardEnd;
    }

    public LineItemDiscounts.ShippingAddress getShippingAddress() {
        return shippingAddress;
    }

    public LineItemDiscounts.ShippingAddress getBillingAddress() {
        return billingAddress;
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
        // Leaves the cart, the local discount and the web checkout data as they are.
        checkoutNew = null;
        subtotalprice = "0";
        shippingRate = null;
        guestEmail = null;
    }

    /**
     * Forgets what the web checkout reported.
     */
    public void clearWebCheckoutdata() {
        // Resets every field to its declared initial value.
        checkoutOld = null;
        orderId = null;
        orderName = null;
        discounfFromWeb = null;
        taxIncluded = false;
        totalTax = "0";
        shippingMethod = "";
        cardEnd = null;
        shippingAddress = null;
        billingAddress = null;
    }

    public void clearCart() {
        cart = null;
        // A new list rather than clear(), so lists already handed out keep their lines.
        CartLineItemList = new ArrayList<>();
    }
}
