/*
 * Holds a category's id and name and lets Android pass it through a Parcel. writeToParcel writes
 * the id, then the name, and the Parcel constructor, reached through CREATOR, reads them back in
 * that order.
 */
package privaza.android.baselib.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A product category (a collection of the store).
 */
public class CategoryModel implements Parcelable {

    private String category_id;
    private String category_name;

    public CategoryModel() {
    }

    /**
     * Must read in the same order that writeToParcel writes; swapping these two lines would swap
     * the id and the name after a round trip.
     */
    protected CategoryModel(Parcel in) {
        category_id = in.readString();
        category_name = in.readString();
    }

    public static final Creator<CategoryModel> CREATOR = new Creator<CategoryModel>() {
        @Override
        public CategoryModel createFromParcel(Parcel in) {
            return new CategoryModel(in);
        }

        @Override
        public CategoryModel[] newArray(int size) {
            return new CategoryModel[size];
        }
    };

    public String getCategory_id() {
        return category_id;
    }

    public void setCategory_id(String category_id) {
        this.category_id = category_id;
    }

    public String getCategory_name() {
        return category_name;
    }

    public void setCategory_name(String category_name) {
        this.category_name = category_name;
    }

    /**
     * Zero, because no file descriptor is written.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(category_id);
        dest.writeString(category_name);
    }
}
