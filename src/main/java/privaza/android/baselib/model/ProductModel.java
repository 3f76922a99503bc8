package privaza.android.baselib.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * A product as the screens and the cart hold it.
 */
public class ProductModel implements Parcelable {

    private String product_id;
    private String title;
    /**
     * Starts empty, so a new product has no variants rather than a null list.
     */
    private ArrayList<Variant> variantList = new ArrayList<>();
    private ImageInfo imageInfo;
    /**
     * Price, price before sale, stock and rating as the storefront last gave them (NULLABLE).
     */
    private String price;
    /**
     * Prices are stored as text and must be parsed before any arithmetic.
     */
    private String comparePrice;
    /**
     * A Boolean, so null (not reported) stays distinct from false.
     */
    private Boolean inventory_available;
    private String rating;
    /**
     * Kept apart from inventory_available, and starts false.
     */
    private boolean isOutOfStock;
    /**
     * The cart's own type of the product (typed items the cart keeps out of its list; null for a
     * shop product), the shop's product type, and the attribute key left out of its lines.
     */
    public String product_type;
    public String product_type_new;
    public String excludeProperties;
    /** The product as the JSON it was stored with. */
    public String jsonObject;
    /** The variant chosen for it, and the one chosen by default (NULLABLE). */
    public String selectedVariantId;
    public String variants_default_selected;
    public String vendor;
    public String description;
    public String created_at;
    public String updated_at;
    public String published_at;
    public String tags;
    public String productHandle;
    public String productURL;
    /**
     * The image and option lists start empty.
     */
    public ArrayList<ImageInfo> imageInfoList = new ArrayList<>();
    public ArrayList<ProductOptions> optionList = new ArrayList<>();

    public ProductModel() {
    }

    /**
     * Only id and title cross a parcel. Field initializers still run, so variantList,
     * imageInfoList and optionList come back empty, and every other field comes back null or
     * false.
     */
    protected ProductModel(Parcel in) {
        product_id = in.readString();
        title = in.readString();
    }

    /**
     * Parcel finds this public static field named CREATOR to rebuild the object.
     */
    public static final Creator<ProductModel> CREATOR = new Creator<ProductModel>() {
        @Override
        public ProductModel createFromParcel(Parcel in) {
            return new ProductModel(in);
        }

        @Override
        public ProductModel[] newArray(int size) {
            return new ProductModel[size];
        }
    };

    public String getProduct_id() {
        return product_id;
    }

    public void setProduct_id(String product_id) {
        this.product_id = product_id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public ArrayList<Variant> getVariantList() {
        return variantList;
    }

    /**
     * The list is stored as given, so later edits by the caller show here.
     */
    public void setVariantList(ArrayList<Variant> variantList) {
        this.variantList = variantList;
    }

    public ImageInfo getImageInfo() {
        return imageInfo;
    }

    public void setImageInfo(ImageInfo imageInfo) {
        this.imageInfo = imageInfo;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getComparePrice() {
        return comparePrice;
    }

    public void setComparePrice(String comparePrice) {
        this.comparePrice = comparePrice;
    }

    /**
     * May return null. Unboxing it to boolean then throws NullPointerException.
     */
    public Boolean getInventory_available() {
        return inventory_available;
    }

    public void setInventory_available(Boolean inventory_available) {
        this.inventory_available = inventory_available;
    }

    public String getRating() {
        return rating;
    }

    public void setRating(String rating) {
        this.rating = rating;
    }

    /** Whether the search integration reports it out of stock. */
    public boolean getIsOutOfStock() {
        return isOutOfStock;
    }

    public void setIsOutOfStock(boolean isOutOfStock) {
        this.isOutOfStock = isOutOfStock;
    }

    public String getDescription() {
        return description;
    }

    public String getProductURL() {
        return productURL;
    }

    public ArrayList<ImageInfo> getImageInfoList() {
        return imageInfoList;
    }

    public void setImageInfoList(ArrayList<ImageInfo> imageInfoList) {
        this.imageInfoList = imageInfoList;
    }

    public void setPublished_at(String published_at) {
        this.published_at = published_at;
    }

    /**
     * Stores the JSON as text, so readers must parse it again to read a field.
     */
    public void setJsonObject(String jsonObject) {
        this.jsonObject = jsonObject;
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Same order as the Parcel constructor, id then title.
        dest.writeString(product_id);
        dest.writeString(title);
    }
}
