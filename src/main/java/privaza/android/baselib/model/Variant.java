package privaza.android.baselib.model;

import java.util.ArrayList;

/**
 * One purchasable variant of a product: its price, the price before sale and the stock.
 */
public class Variant {

    /**
     * The string fields start null until a setter fills them.
     */
    private String variants_Id;
    private String title;
    private float price;
    private float original_price;
    /**
     * Quantity counts as stock only when quantityCheck is true.
     */
    private int quantity;
    /**
     * True when the stock is tracked, so a quantity of 0 means sold out.
     */
    private boolean quantityCheck;
    /** The share taken off the price before sale, in percent. */
    public float total_discount;
    /**
     * Starts as an empty list, unlike imageInfoArrayList, which stays null until assigned.
     */
    public ArrayList<ProductOptions> optionList = new ArrayList<>();
    /** Whether it ships, what shipping costs, and its own images (NULLABLE). */
    public boolean isShippingRequires;
    public float shippingCharges;
    public ArrayList<ImageInfo> imageInfoArrayList;

    /**
     * The no-argument constructor leaves every field at its default until the setters fill it.
     */
    public Variant() {
    }

    public String getVariants_Id() {
        return variants_Id;
    }

    public void setVariants_Id(String variants_Id) {
        this.variants_Id = variants_Id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public float getPrice() {
        return price;
    }

    public void setPrice(float price) {
        this.price = price;
    }

    public float getOriginal_price() {
        return original_price;
    }

    public void setOriginal_price(float original_price) {
        this.original_price = original_price;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public boolean isQuantityCheck() {
        return quantityCheck;
    }

    public void setQuantityCheck(boolean quantityCheck) {
        this.quantityCheck = quantityCheck;
    }
}
