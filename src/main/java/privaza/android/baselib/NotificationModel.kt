package privaza.android.baselib

import com.google.gson.annotations.SerializedName

/**
 * One notification of the in-app inbox, as the platform backend sends it; [type] marks the
 * adapter's footer rows.
 */
class NotificationModel {
    /**
     * Gson maps annotated fields from the JSON key names given. Fields without the annotation use
     * their own names, such as image_url.
     */
    @SerializedName("notification_id")
    var notificationId: String = ""
    var title: String = ""
    var message: String = ""
    var image_url: String? = null

    /** When it was sent, in epoch seconds. */
    var timestamp: Long = 0

    @SerializedName("action_type")
    var actionType: String? = null

    /**
     * actionType starts null while actionValue starts empty, so check actionType before relying on
     * the value.
     */
    @SerializedName("action_value")
    var actionValue: String = ""
    var type: String? = null
}
