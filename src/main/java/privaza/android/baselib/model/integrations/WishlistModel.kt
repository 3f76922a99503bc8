/*
 * Passes a wishlist's regid and sessionid between Android components as a Parcelable. The two
 * strings are written in that order, and CREATOR reads them back in the same order.
 */
package privaza.android.baselib.model.integrations

import android.os.Parcel
import android.os.Parcelable

data class WishlistModel(var regid: String, val sessionid: String) : Parcelable {
    /**
     * {@inheritDoc}
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(regid)
        out.writeString(sessionid)
    }

    /**
     * {@inheritDoc}
     */
    override fun describeContents(): Int {
        return 0
    }

    companion object {

        @JvmField
        val CREATOR = object:Parcelable.Creator<WishlistModel>{
            // The !! throws NullPointerException if either string was parcelled as null.
            override fun createFromParcel(parcel: Parcel) = WishlistModel(parcel.readString()!!, parcel.readString()!!)
            override fun newArray(size: Int) = arrayOfNulls<WishlistModel>(size)
        }

    }


}
