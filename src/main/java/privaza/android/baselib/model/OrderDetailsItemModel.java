package privaza.android.baselib.model;

/**
 * One row of the cart's order summary: its title, its amount and whether it adds to the total.
 */
public class OrderDetailsItemModel {

    private String name;
    private float amount;
    /**
     * Starts false, so a row counts as adding to the total only once set true.
     */
    private boolean isAdd;

    public OrderDetailsItemModel() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public float getAmount() {
        return amount;
    }

    public void setAmount(float amount) {
        this.amount = amount;
    }

    public boolean getIsAdd() {
        return isAdd;
    }

    public void setIsAdd(boolean isAdd) {
        this.isAdd = isAdd;
    }
}
