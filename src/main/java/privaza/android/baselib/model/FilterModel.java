/*
 * Holds one filter (its id, name and type strings, the full list of value entries and the chosen
 * subset) plus a selected count and an index position, and carries them across Android Parcels.
 * There are two copy paths. clone() gives a shallow copy that shares both lists with the original.
 * The copy constructor gives new list objects that hold the same entry objects. writeToParcel and
 * the Parcel constructor must keep one field order.
 */
package privaza.android.baselib.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class FilterModel implements Parcelable, Cloneable  {

    private String id;
    private String name;
    private String type;

    /**
     * Either list may be null. writeTypedList records a null list and createTypedArrayList returns
     * null for it, so a null list survives a parcel round trip.
     */
    private ArrayList<FilterValueModel> values;
    private ArrayList<FilterValueModel> selectedValues;
    /**
     * This count is stored on its own, and nothing here keeps it equal to selectedValues.size().
     */
    private int values_selected_count = 0;
    private int indexPosition = 0;


    public FilterModel() {
    }

    /**
     * Reads three strings, then two typed lists, then two ints, in the same order writeToParcel
     * writes them. Swapping any two reads would load bytes into the wrong fields.
     */
    protected FilterModel(Parcel in) {
        id = in.readString();
        name = in.readString();
        type = in.readString();
        values = in.createTypedArrayList(FilterValueModel.CREATOR);
        selectedValues = in.createTypedArrayList(FilterValueModel.CREATOR);
        values_selected_count = in.readInt();
        indexPosition = in.readInt();
    }

    public static final Creator<FilterModel> CREATOR = new Creator<FilterModel>() {
        @Override
        public FilterModel createFromParcel(Parcel in) {
            return new FilterModel(in);
        }

        @Override
        public FilterModel[] newArray(int size) {
            return new FilterModel[size];
        }
    };

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public ArrayList<FilterValueModel> getValues() {
        return values;
    }

    public void setValues(ArrayList<FilterValueModel> values) {
        this.values = values;
    }

    public int getValues_selected_count() {
        return values_selected_count;
    }

    public void setValues_selected_count(int values_selected_count) {
        this.values_selected_count = values_selected_count;
    }

    /**
     * Object.clone copies field references, so the clone and the original share the same values
     * and selectedValues lists, and an add or remove on one shows in the other.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }


    /**
     * Both lists must be non-null, because new ArrayList(null) throws NullPointerException. The
     * new lists can be changed on their own, but each FilterValueModel inside is the same
     * instance, so editing an entry changes it in both copies.
     */
    public FilterModel(FilterModel filterModel)  {
        id = filterModel.id;
        name = filterModel.name;
        type = filterModel.type;
        values = new ArrayList<>(filterModel.values);
        selectedValues = new ArrayList<>(filterModel.selectedValues);
        values_selected_count = filterModel.values_selected_count;
        indexPosition = filterModel.indexPosition;
    }

    public ArrayList<FilterValueModel> getSelectedValues() {
        return selectedValues;
    }

    public void setSelectedValues(ArrayList<FilterValueModel> selectedValues) {
        this.selectedValues = selectedValues;
    }

    public int getIndexPosition() {
        return indexPosition;
    }

    public void setIndexPosition(int indexPosition) {
        this.indexPosition = indexPosition;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(type);
        dest.writeTypedList(values);
        dest.writeTypedList(selectedValues);
        dest.writeInt(values_selected_count);
        dest.writeInt(indexPosition);

    }

}
