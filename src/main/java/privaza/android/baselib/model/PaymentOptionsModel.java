package privaza.android.baselib.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A way to pay at checkout, by its id and shown name.
 */
public class PaymentOptionsModel implements Parcelable {

    private String name;
    private String id;

    public PaymentOptionsModel() {
    }

    protected PaymentOptionsModel(Parcel in) {
        name = in.readString();
        id = in.readString();
    }

    public static final Creator<PaymentOptionsModel> CREATOR = new Creator<PaymentOptionsModel>() {
        @Override
        public PaymentOptionsModel createFromParcel(Parcel in) {
            return new PaymentOptionsModel(in);
        }

        @Override
        public PaymentOptionsModel[] newArray(int size) {
            return new PaymentOptionsModel[size];
        }
    };

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(id);
    }
}
