package privaza.android.baselib.model;

/**
 * One discount shown under a cart line: its title and the amount it takes off.
 */
public class CartLineDetailsModel {

    /**
     * Both fields start unset: a null title and an amount of 0.
     */
    private String discountTile;
    private float discountedAmount;

    public String getDiscountTile() {
        return discountTile;
    }

    public void setDiscountTile(String discountTile) {
        this.discountTile = discountTile;
    }

    public float getDiscountedAmount() {
        return discountedAmount;
    }

    public void setDiscountedAmount(float discountedAmount) {
        this.discountedAmount = discountedAmount;
    }
}
