/*
 * A Parcelable shipment record. writeToParcel writes the tracking link and then the LineItem list,
 * and the Parcel constructor, reached through CREATOR, reads them back in that same order.
 */
package ecommerce.plobalapps.shopify.buy3.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * One shipment of an order: its tracking link and the lines it carries.
 */
public class Fulfillment implements Parcelable {

    public String trackingUrl;
    public ArrayList<LineItem> lineItems;

    public Fulfillment(String trackingUrl, ArrayList<LineItem> lineItems) {
        this.trackingUrl = trackingUrl;
        this.lineItems = lineItems;
    }

    /**
     * The reads must match writeToParcel's order and types; changing one side without the other
     * misreads the parcel.
     */
    protected Fulfillment(Parcel parcel) {
        trackingUrl = parcel.readString();
        lineItems = parcel.createTypedArrayList(LineItem.CREATOR);
    }

    public static final Creator<Fulfillment> CREATOR = new Creator<Fulfillment>() {
        @Override
        public Fulfillment createFromParcel(Parcel parcel) {
            return new Fulfillment(parcel);
        }

        @Override
        public Fulfillment[] newArray(int size) {
            return new Fulfillment[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(trackingUrl);
        // writeTypedList marks a null list and createTypedArrayList returns null for it, so a null
        // lineItems survives the round trip.
        parcel.writeTypedList(lineItems);
    }
}
