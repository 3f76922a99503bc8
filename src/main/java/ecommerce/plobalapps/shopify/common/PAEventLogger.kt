package ecommerce.plobalapps.shopify.common

import android.content.Context
import org.json.JSONObject
import privaza.android.baselib.prefs.AnalyticsTracker

/**
 * The app's user events, logged and sent to the platform backend's event log.
 */
class PAEventLogger private constructor() {

    fun sendInAppUpdateClickedEvent(context: Context, source: String, code: Long) {
        send(context, JSONObject().put("event", "in_app_update_clicked").put("source", source).put("code", code))
    }

    fun setUsersNotification(context: Context, enabled: Boolean) {
        send(context, JSONObject().put("event", "push_notifications").put("enabled", enabled))
    }

    fun sendFeatureLinkedEvent(context: Context, appFeatureId: String, featureName: String, sourceScreen: String) {
        send(context, JSONObject().put("event", "feature_linked").put("app_feature_id", appFeatureId)
            .put("feature_name", featureName).put("source", sourceScreen))
    }

    fun sendReOrderAnalytics(context: Context, orderName: String) {
        send(context, JSONObject().put("event", "reorder").put("order", orderName))
    }

    private fun send(context: Context, event: JSONObject) {
        AnalyticsTracker.getInstance(context).send(event)
    }

    companion object {
        private val instance = PAEventLogger()

        @JvmStatic
        fun getInstance(context: Context): PAEventLogger = instance
    }
}
