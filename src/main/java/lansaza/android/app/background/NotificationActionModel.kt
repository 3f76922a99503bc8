/*
 * Holds one notification action that Gson reads from the JSON keys l, dl, id and ico. Only the
 * action id is readable from outside, and two actions are equal only when all four fields match.
 */
package lansaza.android.app.background

import com.google.gson.annotations.SerializedName

class NotificationActionModel {
    @SerializedName("l")
    private var link: String? = null

    @SerializedName("dl")
    private var deepLink: String? = null

    /**
     * Gson sets fields by reflection, so the private setter does not stop deserialization.
     */
    @SerializedName("id")
    var actionId: String? = null
        private set

    @SerializedName("ico")
    private var icon: String? = null

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is NotificationActionModel) return false

        if (link != other.link) return false
        if (deepLink != other.deepLink) return false
        if (actionId != other.actionId) return false
        return if (icon != other.icon) false else true

    }

    /**
     * Combines the four field hashes with multiplier 31, counting a null field as 0, which keeps
     * it consistent with equals.
     */
    override fun hashCode(): Int {
        var result = link?.hashCode() ?: 0
        result = 31 * result + (deepLink?.hashCode() ?: 0)
        result = 31 * result + (actionId?.hashCode() ?: 0)
        result = 31 * result + (icon?.hashCode() ?: 0)
        return result
    }

    /**
     * Values are labelled with their JSON keys rather than their property names.
     */
    override fun toString(): String {
        return "NotificationActionsModel(" +
                "l=" + link +
                ", dl=" + deepLink +
                ", id=" + actionId +
                ", ico=" + icon +
                ")"
    }
}
