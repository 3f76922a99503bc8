package ecommerce.plobalapps.shopify.buy3.model;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import privaza.android.baselib.prefs.AppConfig;

/**
 * Checkout snapshot. Settings are static and shared by every instance, not stored per checkout.
 */
public final class Checkout {

    public final List<CheckoutAlert> attributes;
    public final String id;
    public final List<CartLineItem> lineItems;
    public final BigDecimal subtotalPrice;
    public final BigDecimal taxPrice;
    public final String webUrl;

    /**
     *  NULLABLE
     */
    public static Settings settings;

    public static Settings getSettings()
    {
        return settings;
    }

    public static void setSettings(Settings settings_local)
    {
        settings = settings_local;
    }

    public final BigDecimal totalPrice;
    public final BigDecimal paymentDue;
    public final String note;
    public final HashMap<String, String> metafields;
    public String sessionToken;
    /** The cart's discount codes as the storefront judged them. */
    public List<Discount> discountCodes;
    /** The discount code typed in for the next cart (NULLABLE). */
    private static Discount discount;

    public static Discount getDiscount() {
        return discount;
    }

    public static void setDiscount(Discount value) {
        discount = value;
    }

    /** The buyer's country the cart is priced for (NULLABLE). */
    public String countryCode;

    /** The lines of a checkout that became an order (a cart's lines are lineItems). */
    public List<LineItem> checkoutLineItems = new ArrayList<>();
    /** The currency code of the prices (NULLABLE). */
    public String currency;
    public boolean taxesIncluded;
    public List<AppliedGiftCard> appliedGiftCards = new ArrayList<>();
    /** NULLABLE: no shipping chosen. */
    public ShippingLine shippingLine;
    /** What the discounts take off the shipping (NULLABLE). */
    public List<DiscountAllocation> discountAllocationShipping;
    /** The order the checkout was completed with (NULLABLE until then). */
    public CheckoutOrder order;
    /** NULLABLE */
    public LineItemDiscounts.ShippingAddress shippingAddress;
    /** The order attributes the checkout was made with (NULLABLE). */
    public HashMap<String, String> customAttributes;
    /** What the discounts take off the order (NULLABLE). */
    public List<DiscountAllocation> discountAllocations;


    /**
     * No argument is checked for null.
     */
    public Checkout(String id, String webUrl, List<CheckoutAlert> attributes, List<CartLineItem> lineItems, String note, BigDecimal subtotalPrice, BigDecimal taxPrice, HashMap<String, String> metafields, BigDecimal totalPrice, BigDecimal paymentDue, String sessionTokenLocally) {
        this.id = id;
        this.webUrl = webUrl;
        this.lineItems = lineItems;
        this.note = note;
        this.subtotalPrice = subtotalPrice;
        this.taxPrice = taxPrice;
        this.totalPrice = totalPrice;
        this.paymentDue = paymentDue;
        this.metafields = metafields;
        this.attributes = attributes;
        this.sessionToken = sessionTokenLocally;
    }

    public List<CheckoutAlert> getAttributes() {
        return this.attributes;
    }

    public String toString() {
        return this.id + "\n" + this.webUrl + "\n" + this.attributes + "\n" + this.lineItems + "\n" + this.note + "\n" + this.subtotalPrice + "\n" + this.taxPrice + "\n" + this.metafields + "\n" + this.totalPrice + "\n" + this.paymentDue;
    }

    public static final class CheckoutAlert {
        public final String message;
        public final boolean visible;

        public CheckoutAlert(boolean visible, String message) {
            this.visible = visible;
            this.message = message;
        }
    }

    public static final class DiscountAllocation {
        public final String amount;

        public DiscountAllocation(String amount) {
            this.amount = amount;
        }
    }

    public static final class AppliedGiftCard {
        public BigDecimal amount;
    }

    public static final class ShippingLine {
        public final String title;
        public final BigDecimal price;

        public ShippingLine(String title, BigDecimal price) {
            this.title = title;
            this.price = price;
        }
    }

    public static final class CheckoutOrder {
        /** The order's global id. */
        public final String orderId;
        public final Integer orderNumber;

        public CheckoutOrder(String orderId, Integer orderNumber) {
            this.orderId = orderId;
            this.orderNumber = orderNumber;
        }
    }

    /**
     * Clears the API key and settings, then marks the session valid again, in that order. Any
     * Settings reference read before this call is still the old object.
     */
    public static void resetSettings()
    {
        AppConfig.apiKey = "";
        Checkout.setSettings(null);
        AppConfig.SESSIONVALID = true;
    }
}
