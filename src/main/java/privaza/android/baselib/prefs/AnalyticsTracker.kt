package privaza.android.baselib.prefs

import android.app.Activity
import android.content.Context
import privaza.android.baselib.R
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * The app's analytics and shop-settings helper: screen views, events (logged and sent to the
 * platform backend) and the user's settings.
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
     * The stored JSON of one app feature (the shop configuration's "app_features", by feature id);
     * throws when the feature is not there.
     */
    fun getAppFeatureJson(appFeatureId: String): JSONObject =
        JSONObject(prefs.getString2("app_features", null) ?: "{}").getJSONObject(appFeatureId)

    /** Logs the event and sends it with its parameters to the platform backend's event log. */
    fun trackEvent(name: String, params: Map<String, *>) {
        send(JSONObject().put("event", name).put("params", JSONObject(params)))
    }

    /** An event whose name (and category) meta holds, with its properties. */
    fun track(properties: HashMap<String, Any>, meta: JSONObject) {
        val name = meta.optString(context.getString(R.string.tag_analytics_event_name))
        send(JSONObject().put("event", name).put("meta", meta).put("params", JSONObject(properties as Map<*, *>)))
    }

    private fun send(event: JSONObject) {
        event.put("package", context.packageName)
        Logger.log(TAG, event.toString())
        val url = AppConfig.ServerConfig.baseUrl
        if (url.isEmpty()) return
        Thread {
            try {
                val request = Request.Builder().url(url + "api/mobile/events")
                    .post(event.toString().toRequestBody("application/json".toMediaTypeOrNull())).build()
                client.newCall(request).execute().close()
            } catch (e: Exception) {
                Logger.log(TAG, "event not sent: " + e.message)
            }
        }.start()
    }

    companion object {
        private const val TAG = "AnalyticsTracker"
        private const val PUSH_NOTIFICATIONS = "push_notifications_enabled"
        private var instance: AnalyticsTracker? = null
        private val client = OkHttpClient()

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): AnalyticsTracker =
            instance ?: AnalyticsTracker(context.applicationContext).also { instance = it }

        @JvmStatic
        fun getInstanceOfPlobalFunctions(context: Context?): AnalyticsTracker = getInstance(context!!)
    }
}
