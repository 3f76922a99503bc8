/*
 * Holds one line of a checkout or past order: variant, title, quantity, price, image, discounts,
 * attributes and option data. It is Parcelable so lists of these can travel inside an Order
 * parcel. writeToParcel and the Parcel constructor share one field order. id and productOptions
 * are not parcelled, so after the round trip id is null and productOptions is an empty map.
 */
package ecommerce.plobalapps.shopify.buy3.model;

import android.os.Parcel;
import android.os.Parcelable;

import ecommerce.plobalapps.shopify.buy3.util.CollectionChecks;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import privaza.android.baselib.model.ImageInfo;

public class LineItem implements Parcelable {

    /** The id of the cart line it was made from. */
    public String id;
    public String variantId;

    public String title;
    public String sku;
    public String vendor;
    public int quantity;
    public BigDecimal price;
    public ImageInfo image;
    public List<LineItemDiscounts.LineItemDiscount> discounts;

    public HashMap<String, String> attributes;
    public String productId;
    public String variantTitle;
    /** The variant's options, as "name: value". */
    public ArrayList<String> options = new ArrayList<>();
    /** The chosen product options, by option name. */
    public HashMap<String, String> productOptions = new HashMap<>();

    /**
     * Returns the values of productOptions as a live view of that map in HashMap iteration order,
     * not the options list.
     */
    public Collection<String> getOptions() {
        return productOptions.values();
    }

    /**
     * id, productId and variantTitle are not constructor arguments and stay null until assigned.
     */
    public LineItem(String variantId, String sku, String title, String vendor, int quantity,  List<LineItemDiscounts.LineItemDiscount> discounts, BigDecimal price, ImageInfo image,HashMap<String, String> attributes) {
        this.variantId = CollectionChecks.checkNotNull(variantId, "variantId == null");
        this.title = CollectionChecks.checkNotNull(title, "title == null");
        this.quantity = quantity;
        this.sku = sku;
        this.vendor = vendor;
        this.price = CollectionChecks.checkNotNull(price, "price == null");
        this.image = image;
        this.discounts = discounts;
        this.attributes = attributes;
    }

    public ImageInfo getImageInfo() {
        return image;
    }

    public HashMap<String, String> getCustomAttributes() {
        return attributes;
    }

    public String toString() {
        return "LineItem{variantId='" + this.variantId + '\'' + ", title='" + this.title + '\'' + ", quantity=" + this.quantity + ", price=" + this.price + '}';
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(this.variantId);
        parcel.writeString(this.title);
        parcel.writeString(this.sku);
        parcel.writeString(this.vendor);
        parcel.writeInt(this.quantity);
        parcel.writeSerializable(this.price);
        // writeParcelable records the class name before the contents, which is why the reader
        // passes ImageInfo's class loader.
        parcel.writeParcelable(this.image,i);
        // The attribute map goes through Java serialization and is read back as a HashMap, or null
        // if null was written.
        parcel.writeSerializable(attributes);
        parcel.writeList(this.discounts);
        parcel.writeString(productId);
        parcel.writeString(variantTitle);
        parcel.writeStringList(options);
    }

    public static final Creator<LineItem> CREATOR = new Creator<LineItem>() {
        @Override
        public LineItem createFromParcel(Parcel parcel) {
            return new LineItem(parcel);
        }

        @Override
        public LineItem[] newArray(int i) {
            return new LineItem[i];
        }
    };

    /**
     * options already holds the empty list from its field initializer before this body runs, so
     * readStringList has a list to fill.
     */
    protected LineItem(Parcel parcel) {
        this.variantId = parcel.readString();
        this.title = parcel.readString();
        this.sku = parcel.readString();
        this.vendor = parcel.readString();
        this.quantity = parcel.readInt();
        this.price = (BigDecimal) parcel.readSerializable();
        this.image = (ImageInfo)parcel.readParcelable(ImageInfo.class.getClassLoader());
        this.attributes = (HashMap)parcel.readSerializable();
        // readList adds into the list it is given, so a fresh list is made first.
        this.discounts = new ArrayList<>();
        parcel.readList(this.discounts, LineItemDiscounts.LineItemDiscount.class.getClassLoader());
        this.productId = parcel.readString();
        this.variantTitle = parcel.readString();
        parcel.readStringList(this.options);
    }
}
