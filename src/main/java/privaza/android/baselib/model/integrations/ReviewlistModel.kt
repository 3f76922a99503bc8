/*
 * Carries one product review (text, title, author name, timestamp, product id and optional vote
 * counts) between Android components as a Parcelable. writeToParcel flattens the fields in a fixed
 * order, and CREATOR rebuilds them through the Parcel constructor, which reads them back in that
 * same order. Missing strings come back as "". Null counts survive the trip because they are
 * written as values rather than as primitive ints.
 */
package privaza.android.baselib.model.integrations

import android.os.Parcel
import android.os.Parcelable

data class ReviewlistModel(
        var id: String,
        var score: Int? = null,
        var votes_up: Int? = null,
        var votes_down: Int? = null,
        var content: String,
        var title: String,
        var created_at: String,
        var product_id: String,
        var display_name: String
) : Parcelable {
    // The counts are written with writeValue, so they are read back the same way
    constructor(parcel: Parcel) : this(
            parcel.readString() ?: "",
            parcel.readValue(Int::class.java.classLoader) as? Int,
            parcel.readValue(Int::class.java.classLoader) as? Int,
            parcel.readValue(Int::class.java.classLoader) as? Int,
            parcel.readString() ?: "",
            parcel.readString() ?: "",
            parcel.readString() ?: "",
            parcel.readString() ?: "",
            parcel.readString() ?: ""
    ) {
    }

    /**
     * This order must match the Parcel constructor field for field. Moving one write without
     * moving its read shifts every later field, for example putting title into content.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(id)
        dest.writeValue(score)
        dest.writeValue(votes_up)
        dest.writeValue(votes_down)
        dest.writeString(content)
        dest.writeString(title)
        dest.writeString(created_at)
        dest.writeString(product_id)
        dest.writeString(display_name)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Naming the companion CREATOR exposes it as the static CREATOR field that Android looks up
     * when it recreates the object from a parcel.
     */
    companion object CREATOR : Parcelable.Creator<ReviewlistModel> {
        override fun createFromParcel(parcel: Parcel): ReviewlistModel {
            return ReviewlistModel(parcel)
        }

        /**
         * Returns an array of nulls that the framework fills element by element.
         */
        override fun newArray(size: Int): Array<ReviewlistModel?> {
            return arrayOfNulls(size)
        }
    }
}
