/*
 * Describes one selectable option of a filter: display strings, a low/high range pair, flags for
 * required, enabled and checked, a count, a position, and a map from string keys to string lists.
 * It moves across Android Parcels field by field in a fixed order, with the map carried as a
 * Serializable. Equality looks only at value and label. List lookups such as contains or remove
 * therefore treat two entries with equal value and label as the same option, whatever their id,
 * count or checked state.
 */
package privaza.android.baselib.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

public class FilterValueModel implements Parcelable {
    private String label;
    private String input_type;
    /**
     * The no-argument constructor leaves this as an empty string. The Parcel constructor replaces
     * it with whatever was written, which can be null.
     */
    private String value = "";
    private boolean required;
    private String id;
    private String default_values;
    private String display_view;
    private int position;
    private String range_low;
    private String range_high;
    private boolean is_enabled;
    private HashMap<String, ArrayList<String>> mapping;
    private int count;
    private boolean isChecked;
    public HashMap<String, ArrayList<String>> getMapping() {
        return mapping;
    }

    public void setMapping(HashMap<String, ArrayList<String>> mapping) {
        this.mapping = mapping;
    }



    /**
     * Must read in the same order and width as writeToParcel. required and is_enabled travel as
     * single bytes but isChecked travels as an int, so reading isChecked with readByte would
     * misalign the stream.
     */
    protected FilterValueModel(Parcel in) {
        label = in.readString();
        input_type = in.readString();
        value = in.readString();
        id = in.readString();
        required = in.readByte() != 0;
        default_values = in.readString();
        display_view = in.readString();
        range_low = in.readString();
        range_high = in.readString();
        position = in.readInt();
        // readSerializable returns Object, so this cast is unchecked. A null map written by
        // writeSerializable reads back as null.
        mapping = (HashMap<String, ArrayList<String>>)in.readSerializable();
        is_enabled = in.readByte() != 0;
        count = in.readInt();
        isChecked = in.readInt() != 0;

    }

    public static final Creator<FilterValueModel> CREATOR = new Creator<FilterValueModel>() {
        @Override
        public FilterValueModel createFromParcel(Parcel in) {
            return new FilterValueModel(in);
        }

        @Override
        public FilterValueModel[] newArray(int size) {
            return new FilterValueModel[size];
        }
    };

    public FilterValueModel() {

    }

    public String getLabel() {
        return label;
    }

    /**
     * Boxes the primitive field, so the result is never null.
     */
    public Boolean getChecked() {
        return isChecked;
    }

    /**
     * Unboxes the argument into a primitive, so passing null throws NullPointerException.
     */
    public void setChecked(Boolean checked) {
        isChecked = checked;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getInput_type() {
        return input_type;
    }

    public void setInput_type(String input_type) {
        this.input_type = input_type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDefault_values() {
        return default_values;
    }

    public void setDefault_values(String default_values) {
        this.default_values = default_values;
    }

    public String getDisplay_view() {
        return display_view;
    }

    public void setDisplay_view(String display_view) {
        this.display_view = display_view;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public boolean getIs_enabled() {
        return is_enabled;
    }

    public void setIs_enabled(boolean is_enabled) {
        this.is_enabled = is_enabled;
    }

    public String getRange_low() {
        return range_low;
    }

    public void setRange_low(String range_low) {
        this.range_low = range_low;
    }

    public String getRange_high() {
        return range_high;
    }

    public void setRange_high(String range_high) {
        this.range_high = range_high;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(label);
        dest.writeString(input_type);
        dest.writeString(value);
        dest.writeString(id);
        dest.writeByte((byte) (required ? 1 : 0));
        dest.writeString(default_values);
        dest.writeString(display_view);
        dest.writeString(range_low);
        dest.writeString(range_high);
        dest.writeInt(position);
        dest.writeSerializable(mapping);
        dest.writeByte((byte) (is_enabled ? 1 : 0));
        dest.writeInt(count);
        dest.writeInt(isChecked ? 1 : 0);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        FilterValueModel that = (FilterValueModel) o;
        // Objects.equals lets a null value or label match only another null. Every other field is
        // ignored, so entries with different ids still compare equal.
        return Objects.equals(value, that.value) && Objects.equals(label, that.label);
    }

    @Override
    public int hashCode() {
        // Hashes only value and label, so objects that are equal always hash alike. With both
        // null: 31 * 17 = 527, then 527 * 31 = 16337.
        int result = 17;
        result = 31 * result + (value != null ? value.hashCode() : 0);
        result = 31 * result + (label != null ? label.hashCode() : 0);
        return result;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
