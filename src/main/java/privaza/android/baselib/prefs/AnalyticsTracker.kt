package privaza.android.baselib.prefs

import android.app.Activity
import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import android.util.Patterns

/**
 * The app's analytics and shop-settings helper: screen views and the user's settings.
 */
class AnalyticsTracker private constructor(private val context: Context) {

    private val prefs = SecurePrefs(context, context.packageName)

    /**
     * Returns whether push notifications are on (on until the user turns them off); with update,
     * stores value first.
     */
    fun pushNotificationSetting(update: Boolean, value: Boolean): Boolean {
        if (update) prefs.putBoolean(PUSH_NOTIFICATIONS, value)
        return prefs.getBoolean2(PUSH_NOTIFICATIONS, true)
    }

    fun trackScreen(screen: String, activity: Activity?) {
        Logger.log(TAG, "screen $screen" + (activity?.let { " in " + it.javaClass.simpleName } ?: ""))
    }

    fun getScreenWidth(): Int = context.resources.displayMetrics.widthPixels

    /**
     * The shop's feature [appFeatureId] (app_feature_id, feature_id, feature_name) as JSON text,
     * from the app_features of its configuration; null for a feature the shop does not have.
     */
    fun getFeatureLinkJson(appFeatureId: String): String? = feature(appFeatureId)?.toString()

    /**
     * Whether the shop's feature opens in a screen of its own rather than in a tab of the home.
     */
    fun isContainerFeature(appFeatureId: String): Boolean = feature(appFeatureId)?.optBoolean("is_container") ?: false

    private fun feature(appFeatureId: String): JSONObject? {
        val features = JSONArray(prefs.getString2(APP_FEATURES, null) ?: "[]")
        return (0 until features.length()).map { features.getJSONObject(it) }
            .firstOrNull { it.optString("app_feature_id") == appFeatureId }
    }

    fun trackEvent(name: String, properties: Map<String, Any?>) {
        Logger.log(TAG, "event $name $properties")
    }

    fun isValidEmail(email: String): Boolean = Patterns.EMAIL_ADDRESS.matcher(email).matches()

    companion object {
        private const val TAG = "AnalyticsTracker"
        private const val APP_FEATURES = "app_features"
        private const val PUSH_NOTIFICATIONS = "push_notifications_enabled"
        private var instance: AnalyticsTracker? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): AnalyticsTracker =
            instance ?: AnalyticsTracker(context.applicationContext).also { instance = it }
    }
}
