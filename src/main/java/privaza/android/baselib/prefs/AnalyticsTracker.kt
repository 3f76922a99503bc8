package privaza.android.baselib.prefs

import android.app.Activity
import android.content.Context
import android.util.Patterns
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import privaza.android.baselib.R
import java.math.BigDecimal
import java.util.Locale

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

    /**
     * The amount to two decimals in the shop's money format (the configuration's "money_format",
     * "{{amount}}" standing for the amount); [formatKey] names the price shown ("product.price",
     * "cart.total", ...), all in the one format. Empty for no amount.
     */
    fun formatPrice(amount: String?, formatKey: String): String {
        if (amount.isNullOrEmpty()) return ""
        val format = prefs.getString2(MONEY_FORMAT, null) ?: "{{amount}}"
        return format.replace("{{amount}}", String.format(Locale.US, "%.2f", amount.toDouble()))
    }

    /** A number as shown on a range: without trailing zeros ("10.0" is "10", "10.50" is "10.5"). */
    fun formatValue(value: String): String = BigDecimal(value).stripTrailingZeros().toPlainString()

    /** The platform backend's base URL, ending in "/". */
    fun baseUrl(context: Context): String = AppConfig.ServerConfig.baseUrl

    fun isValidEmail(email: String): Boolean = Patterns.EMAIL_ADDRESS.matcher(email).matches()

    /**
     * The stored JSON of one app feature (the shop configuration's "app_features", by feature id);
     * throws when the feature is not there.
     */
    fun getAppFeatureJson(appFeatureId: String): JSONObject =
        feature(appFeatureId) ?: throw JSONException("no app feature $appFeatureId")

    /** Logs the event and sends it with its parameters to the platform backend's event log. */
    fun trackEvent(name: String, params: Map<String, *>) {
        send(JSONObject().put("event", name).put("params", JSONObject(params)))
    }

    /** An event whose name (and category) meta holds, with its properties. */
    fun track(properties: HashMap<String, Any>, meta: JSONObject) {
        val name = meta.optString(context.getString(R.string.tag_analytics_event_name))
        send(JSONObject().put("event", name).put("meta", meta).put("params", JSONObject(properties as Map<*, *>)))
    }

    internal fun send(event: JSONObject) {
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
        private const val APP_FEATURES = "app_features"
        private const val MONEY_FORMAT = "money_format"
        private const val PUSH_NOTIFICATIONS = "push_notifications_enabled"
        private var instance: AnalyticsTracker? = null
        private val client = OkHttpClient()

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): AnalyticsTracker =
            instance?.takeIf { it.context === context.applicationContext }
                ?: AnalyticsTracker(context.applicationContext).also { instance = it }

        @JvmStatic
        fun getInstanceOfPlobalFunctions(context: Context?): AnalyticsTracker = getInstance(context!!)
    }
}
