package ecommerce.plobalapps.shopify.buy3.model;

import java.io.Serializable;

/**
 * Holder of the discount and address types the order and checkout models share.
 */
public class LineItemDiscounts {

    /**
     * One discount allocated to an order line.
     */
    public static class LineItemDiscount implements Serializable {
        public String amount;

        public LineItemDiscount(String amount) {
            this.amount = amount;
        }
    }
}
