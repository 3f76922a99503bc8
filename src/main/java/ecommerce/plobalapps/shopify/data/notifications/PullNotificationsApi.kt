package ecommerce.plobalapps.shopify.data.notifications

import android.content.Context
import android.net.Uri
import com.google.gson.Gson
import ecommerce.privaza.shopify.apirequest.TextGetRequest
import io.reactivex.Observable
import privaza.android.baselib.NotificationModel
import privaza.android.baselib.prefs.AppConfig

/**
 * The in-app notification inbox of the platform backend, newest first, a page at a time. The
 * inbox is the shop's, plus the customer's own where [customerId] is not empty.
 */
class PullNotificationsApi(context: Context, private val customerId: String) {

    /**
     * The page after the notification [lastNotificationId] ("" = the first page); an empty list
     * once there are no more.
     */
    fun getNotifications(lastNotificationId: String): Observable<ArrayList<NotificationModel>> {
        // Both values are URL-encoded, so characters like '&' or spaces cannot break the query. An
        // empty customerId sends an empty parameter.
        val url = AppConfig.ServerConfig.baseUrl + "api/mobile/notifications?last_notification_id=" +
                Uri.encode(lastNotificationId) + "&customer_id=" + Uri.encode(customerId)
        // The body must be a JSON array of notifications, which becomes a mutable list.
        return TextGetRequest(url).get().map { Gson().fromJson(it, Array<NotificationModel>::class.java).toCollection(ArrayList()) }
    }
}
