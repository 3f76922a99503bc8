/*
 * Represents one line in a shopping cart: the product and chosen variant, quantities, custom
 * attributes, stock and availability flags, a sync state, and subscription plan data. Gson fills
 * it from JSON, and @SerializedName lets several fields accept an alternate key. Parceling carries
 * a subset of ten fields in one order shared by writeToParcel and the Parcel constructor: product,
 * variant index and id, line id, position, quantity, note, sale flag, custom attributes and
 * out-of-stock flag. Every other field on an unparceled copy holds its initializer value.
 */
package privaza.android.baselib.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.LinkedHashMap;
import java.util.List;

public class ShoppingCartItem implements Parcelable {

    private ProductModel product;
    private List<CartLineDetailsModel> cartLineDetailsModel;
    private int variantIndex = 0;
    /**
     * Gson writes the key variant_id and reads either variant_id or selected_variant_id. If both
     * keys appear in one object, the one processed last wins.
     */
    @SerializedName(alternate = "selected_variant_id", value = "variant_id")
    private String variant_id;
    private String line_item_unique_id;
    private int position;
    private int quantity;
    private String extra_display_note;
    /**
     * The field is public, but its accessors are package-private. It is not parceled, and no
     * method here copies it to or from customAttributes.
     */
    public LinkedHashMap<String, String> tempCustomAttributes;
    @SerializedName(alternate = "is_available_for_sale", value = "isAvailableForSale")
    private boolean isAvailableForSale;
    private LinkedHashMap<String, String> customAttributes;
    private boolean isOutOfStock;
    @SerializedName(alternate = "available_quantity", value = "avail_quantity")
    private int avail_quantity;
    /**
     * Public and not parceled, so it starts false again on any copy rebuilt from a Parcel.
     */
    public boolean isStepperClicked = false;
    /**
     * Kept as an int starting at 0 rather than a boolean; not parceled.
     */
    private int isSync = 0;
    /**
     * Defaults to true while the server-cart flag below defaults to false. Neither is parceled, so
     * an unparceled copy always comes back as true and false.
     */
    private boolean isItemAvailableOnShopify = true;
    private boolean isItemAvailableOnServerCart = false;
    @SerializedName(alternate = "cart_line_item_id", value = "cartLineItemId")
    private String cartLineItemId;
    /**
     * Held apart from avail_quantity, which has its own JSON keys and accessors, so the two
     * numbers can differ.
     */
    public int variantAvailableQuantity;
    /**
     * selling_plan_name and subscriptionString start empty, and subscriptionOnly starts as the
     * string "0". All three are strings and none is parceled.
     */
    private String selling_plan_name = "";
    @SerializedName(alternate = "subscription_string", value = "subscriptionString")
    private String subscriptionString = "";
    private String subscriptionOnly = "0";
    private String selling_plan_id;
    private int has_discount_allocation;


    /**
     * Field initializers run before this body. Fields it does not read therefore keep defaults,
     * such as an empty selling_plan_name and a subscriptionOnly of "0".
     */
    protected ShoppingCartItem(Parcel in) {
        // The ProductModel class loader lets readParcelable find the class named in the stream. A
        // product written as null reads back as null.
        product = in.readParcelable(ProductModel.class.getClassLoader());
        variantIndex = in.readInt();
        variant_id = in.readString();
        line_item_unique_id = in.readString();
        position = in.readInt();
        quantity = in.readInt();
        extra_display_note = in.readString();
        isAvailableForSale = in.readByte() != 0;
        // The cast is unchecked. A LinkedHashMap keeps its insertion order through Java
        // serialization, so attributes come back in the order they were added.
        customAttributes = (LinkedHashMap<String, String>) in.readSerializable();
        isOutOfStock = in.readByte() != 0;

    }

    public static final Creator<ShoppingCartItem> CREATOR = new Creator<ShoppingCartItem>() {
        @Override
        public ShoppingCartItem createFromParcel(Parcel in) {
            return new ShoppingCartItem(in);
        }

        @Override
        public ShoppingCartItem[] newArray(int size) {
            return new ShoppingCartItem[size];
        }
    };

    public List<CartLineDetailsModel> getCartLineDetailsModel() {
        return cartLineDetailsModel;
    }

    public void setCartLineDetailsModel(List<CartLineDetailsModel> cartLineDetailsModel) {
        this.cartLineDetailsModel = cartLineDetailsModel;
    }

    public int getHas_discount_allocation() {
        return has_discount_allocation;
    }

    public void setHas_discount_allocation(int has_discount_allocation) {
        this.has_discount_allocation = has_discount_allocation;
    }

    public String getCartLineItemId() {
        return cartLineItemId;
    }

    public void setCartLineItemId(String cartLineItemId) {
        this.cartLineItemId = cartLineItemId;
    }

    public int getVariantAvailableQuantity() {
        return variantAvailableQuantity;
    }

    public void setVariantAvailableQuantity(int variantAvailableQuantity) {
        this.variantAvailableQuantity = variantAvailableQuantity;
    }

    public String getSelling_plan_name() {
        return selling_plan_name;
    }

    public void setSelling_plan_name(String selling_plan_name) {
        this.selling_plan_name = selling_plan_name;
    }

    public String getSubscriptionOnly() {
        return subscriptionOnly;
    }

    public void setSubscriptionOnly(String subscriptionOnly) {
        this.subscriptionOnly = subscriptionOnly;
    }

    public String getSubscriptionString() {
        return subscriptionString;
    }

    public void setSubscriptionString(String subscriptionString) {
        this.subscriptionString = subscriptionString;
    }

    public String getSelling_plan_id() {
        return selling_plan_id;
    }

    public void setSelling_plan_id(String selling_plan_id) {
        this.selling_plan_id = selling_plan_id;
    }

    public ShoppingCartItem() {
    }

    public boolean isOutOfStock() {
        return isOutOfStock;
    }

    public void setIsOutOfStock(boolean outOfStock) {
        isOutOfStock = outOfStock;
    }

    public ProductModel getProduct() {
        return product;
    }

    public void setProduct(ProductModel product) {
        this.product = product;
    }

    public int getVariantIndex() {
        return variantIndex;
    }

    public void setVariantIndex(int variantIndex) {
        this.variantIndex = variantIndex;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    /**
     * Returns avail_quantity, which Gson fills from the JSON key avail_quantity or
     * available_quantity.
     */
    public int getAvailQuantity() {
        return avail_quantity;
    }

    public void setAvailQuantity(int avail_quantity) {
        this.avail_quantity = avail_quantity;
    }

    public String getVariant_id() {
        return variant_id;
    }

    public void setVariant_id(String variant_id) {
        this.variant_id = variant_id;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public LinkedHashMap<String, String> getCustomAttributes() {
        return customAttributes;
    }

    public void setCustomAttributes(LinkedHashMap<String, String> customAttributes) {
        this.customAttributes = customAttributes;
    }

    public String getExtra_display_note() {
        return extra_display_note;
    }

    public void setExtra_display_note(String extra_display_note) {
        this.extra_display_note = extra_display_note;
    }

    public String getLine_item_unique_id() {
        return line_item_unique_id;
    }

    public void setLine_item_unique_id(String line_item_unique_id) {
        this.line_item_unique_id = line_item_unique_id;
    }

    public boolean isAvailableForSale() {
        return isAvailableForSale;
    }

    public void setAvailableForSale(boolean availableForSale) {
        isAvailableForSale = availableForSale;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeParcelable stores the class name ahead of the content, which is what readParcelable
        // reads first on the other side.
        dest.writeParcelable(product, flags);
        dest.writeInt(variantIndex);
        dest.writeString(variant_id);
        dest.writeString(line_item_unique_id);
        dest.writeInt(position);
        dest.writeInt(quantity);
        dest.writeString(extra_display_note);
        dest.writeByte((byte) (isAvailableForSale ? 1 : 0));
        // writeSerializable passes null through, so a null attribute map stays null after the
        // round trip.
        dest.writeSerializable(customAttributes);
        dest.writeByte((byte) (isOutOfStock ? 1 : 0));
    }

    public int getIsSync() {
        return isSync;
    }

    public void setIsSync(int isSync) {
        this.isSync = isSync;
    }

    /**
     * Package-private, so only classes in this package can use these accessors, even though the
     * field itself is public.
     */
    void setTempCustomAttributes(LinkedHashMap<String, String> tempCustomAttributes) {
        this.tempCustomAttributes = tempCustomAttributes;
    }

    LinkedHashMap<String, String> getTempCustomAttributes() {
        return this.tempCustomAttributes;
    }

    public boolean isItemAvailableOnServerCart() {
        return isItemAvailableOnServerCart;
    }

    public void setItemAvailableOnServerCart(boolean itemAvailableOnServerCart) {
        isItemAvailableOnServerCart = itemAvailableOnServerCart;
    }

    public boolean isItemAvailableOnShopify() {
        return isItemAvailableOnShopify;
    }

    public void setItemAvailableOnShopify(boolean itemAvailableOnShopify) {
        isItemAvailableOnShopify = itemAvailableOnShopify;
    }

    public boolean isStepperClicked() {
        return isStepperClicked;
    }

    public void setStepperClicked(boolean stepperClicked) {
        isStepperClicked = stepperClicked;
    }
}
