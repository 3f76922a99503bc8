package ecommerce.plobalapps.shopify.buy3.model;

/**
 * A discount code on the cart and what it takes off. amount is NULLABLE (unknown until priced).
 */
public class Discount {

    public String code;
    public String amount;
    public boolean applicable;
    /** Whether the cart shows a note instead of the amount (a discount taken off at checkout). */
    public boolean showNote;

    public Discount(String code, String amount, boolean applicable) {
        this.code = code;
        this.amount = amount;
        this.applicable = applicable;
    }
}
