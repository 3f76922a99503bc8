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
import java.text.NumberFormat
import java.util.Currency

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

    /**
     * The amount in the shop's currency (the configuration's "currency"), such as "$52.50"; text
     * that is no number comes back as it is ("" for null).
     */
    fun getMoneyFormat(amount: String?): String {
        val value = amount?.trim()?.toBigDecimalOrNull() ?: return amount ?: ""
        val format = NumberFormat.getCurrencyInstance()
        format.currency = Currency.getInstance(prefs.getString2(CURRENCY, null) ?: "USD")
        return format.format(value)
    }

    fun formatPrice(price: String): String = getMoneyFormat(price)

    /**
     * A card number shown by its last four digits only: "4242424242424242" becomes "**** 4242".
     */
    fun cardStringStarts(card: String): String = "**** " + card.takeLast(4)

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
        private const val CURRENCY = "currency"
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
