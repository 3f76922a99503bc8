package privaza.android.baselib.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A product as the screens and the cart hold it.
 */
public class ProductModel implements Parcelable {

    private String product_id;
    private String title;

    public ProductModel() {
    }

    protected ProductModel(Parcel in) {
        product_id = in.readString();
        title = in.readString();
    }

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

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(product_id);
        dest.writeString(title);
    }
}
