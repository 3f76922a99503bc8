package lansaza.android.app.background

import com.google.gson.annotations.SerializedName

/**
 * Gson fills these fields by their short serialized names, so renaming a field leaves its JSON key
 * unchanged.
 */
class NotificationActionModel {
    @SerializedName("l")
    private var link: String? = null

    @SerializedName("dl")
    private var deepLink: String? = null

    @SerializedName("id")
    var actionId: String? = null
        private set

    @SerializedName("ico")
    private var icon: String? = null

    override fun equals(o: Any?): Boolean {
        if (this === o) return true
        if (o !is NotificationActionModel) return false

        if (link != o.link) return false
        if (deepLink != o.deepLink) return false
        if (actionId != o.actionId) return false
        return if (icon != o.icon) false else true

    }

    override fun hashCode(): Int {
        // Unlike equals, this throws if any field is null, so only fully populated instances can
        // be hashed.
        var result = link!!.hashCode()
        result = 31 * result + deepLink!!.hashCode()
        result = 31 * result + actionId!!.hashCode()
        result = 31 * result + icon!!.hashCode()
        return result
    }

    override fun toString(): String {
        return "NotificationActionsModel(" +
                "l=" + link +
                ", dl=" + deepLink +
                ", id=" + actionId +
                ", ico=" + icon +
                ")"
    }
}
