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
        var result = link?.hashCode() ?: 0
        result = 31 * result + (deepLink?.hashCode() ?: 0)
        result = 31 * result + (actionId?.hashCode() ?: 0)
        result = 31 * result + (icon?.hashCode() ?: 0)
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
