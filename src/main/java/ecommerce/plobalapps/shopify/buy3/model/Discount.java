package ecommerce.plobalapps.shopify.buy3.model;

/**
 * A discount code on the cart and what it takes off. amount is NULLABLE (unknown until priced).
 */
public class Discount {

    public String code;
    /**
     * Check amount for null before parsing it.
     */
    public String amount;
    public boolean applicable;
    /** Whether the cart shows a note instead of the amount (a discount taken off at checkout). */
    public boolean showNote;
    /** Whether amount already holds the tax (a discount the web checkout reported). */
    public boolean isTaxIncluded;
    /** Whether the discount was taken off the subtotal only (NULLABLE: not said). */
    public Boolean subtotalOnly;

    /**
     * showNote and isTaxIncluded start false and subtotalOnly starts null. Set them after
     * construction.
     */
    public Discount(String code, String amount, boolean applicable) {
        this.code = code;
        this.amount = amount;
        this.applicable = applicable;
    }
}
