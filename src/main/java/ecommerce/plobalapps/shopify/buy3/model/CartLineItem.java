/*
 * Holds one cart line: its ids, product and variant details, quantity and price, discounts,
 * attributes, and selling-plan and stock data. Every field is public and mutable; the public
 * constructor fills the core fields and the rest keep their defaults until something assigns them.
 * The line can travel through an Android Parcel: writeToParcel writes a subset of fields, and the
 * protected Parcel constructor reads that same subset back in the same order.
 */
package ecommerce.plobalapps.shopify.buy3.model;

import android.os.Parcel;
import android.os.Parcelable;

import ecommerce.plobalapps.shopify.buy3.util.CollectionChecks;

import java.math.BigDecimal;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import privaza.android.baselib.model.ImageInfo;

public class CartLineItem implements Parcelable {

    public String id;
    public String key;
    public String variantId;
    public String sku;
    public String title;
    public String vendor;
    public int quantity;
    public BigDecimal price;
    public ImageInfo image;

    public List<CartLineItemDiscount> discounts;
    public boolean taxable;

    /**
     * getTempCustomAttributes copies this map into a LinkedHashMap, so the copy follows this
     * HashMap's iteration order, not the order the attributes were added.
     */
    public HashMap<String, String> attributes;

    public boolean giftCard;
    public String productHandle;

    public LinkedHashMap<String,String> extraProperties;
    public String note;
    public int index;
    public String productId;
    public String variantTitle;
    /** Empty when the line has no selling plan. */
    public String sellingPlanId = "";
    /** The selling plan as JSON (id, name, price per item); empty without a plan. */
    public String subscriptionString = "";
    public int variantAvailableQuantity;
    public boolean availableForSale;
    /** The product's type in the shop (empty when it has none). */
    public String productType = "";
    /** The line's attributes without the shop's default ones (set by the cart service). */
    public LinkedHashMap<String, String> customAttributes;

    /** The discounts allocated to the line. */
    public List<CartLineItemDiscount> getDiscountAllocations() {
        return discounts;
    }

    /** The same discounts, as the line details the cart shows. */
    public List<CartLineItemDiscount> getLineDetails() {
        return discounts;
    }

    /** A copy of every attribute of the line as the storefront answered them (null without any). */
    public LinkedHashMap<String, String> getTempCustomAttributes() {
        return attributes == null ? null : new LinkedHashMap<>(attributes);
    }

    public String getCartLineItemId() {
        return id;
    }

    public String getProductTitle() {
        return title;
    }

    public String getProductTypeNew() {
        return productType;
    }

    public ImageInfo getImageInfo() {
        return image;
    }

    /** True when the line can be bought in its quantity: for sale, and within the stock where it is counted. */
    public boolean isLimited() {
        // With quantity 3 and for sale: stock 5 gives true, stock 2 gives false, and stock -1
        // gives true because any negative stock is treated as uncounted.
        return availableForSale && (variantAvailableQuantity < 0 || quantity <= variantAvailableQuantity);
    }
    /**
     * Passes variantId, title, id and price through CollectionChecks.checkNotNull with a message
     * naming the field, and stores the other arguments as given; productId, variantTitle, stock
     * and selling-plan fields are not set here and keep their defaults.
     */
    public CartLineItem(String id, String key, String variantId, String sku, String title, String vendor, int quantity, BigDecimal price, List<CartLineItemDiscount> discounts, HashMap<String, String> attributes, boolean taxable, boolean giftCard, String productHandle, String note, int index, ImageInfo image) {

        this.variantId = CollectionChecks.checkNotNull(variantId, "variantId == null");

        this.title = CollectionChecks.checkNotNull(title, "title == null");

        this.id = CollectionChecks.checkNotNull(id, "cartLineItemId == null");
        this.quantity = quantity;
        this.sku = sku;
        this.vendor = vendor;
        this.price = CollectionChecks.checkNotNull(price, "price == null");

        this.discounts = discounts;
        this.attributes = attributes;
        this.taxable = taxable;
        this.giftCard = giftCard;
        this.productHandle = productHandle;

        this.key = key;
        this.note = note;
        this.index = index;
        this.image = image;

    }

    public String toString() {
        return "LineItem{variantId='" + this.variantId + '\'' + ", title='" + this.title + '\'' + ", quantity=" + this.quantity + ", price=" + this.price + '}';
    }

    public int describeContents() {
        // Zero tells Android the parcel holds no file descriptors.
        return 0;
    }

    public void writeToParcel(Parcel parcel, int i) {
        // Writes only id, key, variantId, title, sku, vendor, quantity, price, note and index; the
        // reading constructor must read exactly this order, so any field added here needs a
        // matching read in the same position.
        parcel.writeString(this.id);
        parcel.writeString(this.key);
        parcel.writeString(this.variantId);
        parcel.writeString(this.title);
        parcel.writeString(this.sku);
        parcel.writeString(this.vendor);
        parcel.writeInt(this.quantity);
        // BigDecimal has no Parcel writer of its own, so it goes through Java serialization and
        // comes back through readSerializable.
        parcel.writeSerializable(this.price);
        parcel.writeString(this.note);
        parcel.writeInt(this.index);



    }

    /**
     * Android looks up this public static CREATOR field to rebuild CartLineItem objects and arrays
     * from a Parcel.
     */
    public static final Creator<CartLineItem> CREATOR = new Creator<CartLineItem>() {
        @Override
        public CartLineItem createFromParcel(Parcel parcel) {
            return new CartLineItem(parcel);
        }

        @Override
        public CartLineItem[] newArray(int i) {
            return new CartLineItem[i];
        }
    };

    /**
     * Mirrors writeToParcel field for field; discounts, attributes and image are not in the
     * parcel, so they come back null, and sellingPlanId, subscriptionString and productType come
     * back as their empty-string initializers.
     */
    protected CartLineItem(Parcel parcel) {
        this.id = parcel.readString();
        this.key = parcel.readString();
        this.variantId = parcel.readString();
        this.title = parcel.readString();
        this.sku = parcel.readString();
        this.vendor = parcel.readString();
        this.quantity = parcel.readInt();
        this.price = (BigDecimal) parcel.readSerializable();
        this.note = parcel.readString();
        this.index = parcel.readInt();


    }

    /**
     * An immutable pair of a discount amount and a title.
     */
    public static final class CartLineItemDiscount {
        public final BigDecimal amount;
        public final String title;

        public CartLineItemDiscount(BigDecimal amount, String title) {
            this.amount = amount;
            this.title = title;
        }

        public String toString() {
            try
            {
                // A null title, or a failure inside URLEncoder.encode, makes toString return an
                // empty string instead of throwing.
                if (title !=null)
                {
                    // The title is form-encoded as UTF-8, so an amount of 5.00 with the title
                    // Summer Sale prints as {discountedAmount:5.00, title:Summer+Sale}.
                    return "{discountedAmount:" + this.amount + ", title:" + URLEncoder.encode(this.title, "utf-8") + "}";
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                return "";
            }
            return "";
        }
    }
}
