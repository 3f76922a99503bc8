package privaza.android.baselib.prefs

import android.app.Activity
import android.content.Context
import android.text.Html
import android.util.Patterns
import android.widget.TextView
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.math.RoundingMode
import java.text.NumberFormat
import java.util.Currency
import privaza.android.baselib.R
import java.math.BigDecimal
import java.util.Locale
import kotlin.math.roundToInt
import privaza.android.baselib.model.PaymentOptionsModel
import privaza.android.baselib.model.ProductModel
import privaza.android.baselib.model.Variant

/**
 * The app's analytics and shop-settings helper: screen views, events (logged and sent to the
 * platform backend) and the user's settings.
 */
class AnalyticsTracker private constructor(private val context: Context) {

    /**
     * Every setting lives in one SecurePrefs file named after the package.
     */
    private val prefs = SecurePrefs(context, context.packageName)

    /**
     * Returns whether push notifications are on (on until the user turns them off); with update,
     * stores value first.
     */
    fun pushNotificationSetting(update: Boolean, value: Boolean): Boolean {
        if (update) prefs.putBoolean(PUSH_NOTIFICATIONS, value)
        // A missing key reads as true, so notifications stay on until the user turns them off.
        return prefs.getBoolean(PUSH_NOTIFICATIONS, true)
    }

    fun trackScreen(screen: String, activity: Activity?) {
        Logger.log(TAG, "screen $screen" + (activity?.let { " in " + it.javaClass.simpleName } ?: ""))
    }

    /**
     * The amount in the shop's currency (the configuration's "currency"), such as "$52.50"; text
     * that is no number comes back as it is ("" for null).
     */
    fun getMoneyFormat(amount: String?): String {
        // Trimming lets " 52.5 " parse. Text that is not a number is returned unchanged, and null
        // gives "".
        val value = amount?.trim()?.toBigDecimalOrNull() ?: return amount ?: ""
        // The default locale decides the symbol placement and separators. A stored code that is
        // not ISO 4217 makes Currency.getInstance throw.
        val format = NumberFormat.getCurrencyInstance()
        format.currency = Currency.getInstance(prefs.getString(CURRENCY, null) ?: "USD")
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
        // A missing setting reads as an empty array. Malformed JSON, or an element that is not an
        // object, throws JSONException.
        val features = JSONArray(prefs.getString(APP_FEATURES, null) ?: "[]")
        // When several features share an app_feature_id, the first one wins.
        return (0 until features.length()).map { features.getJSONObject(it) }
            .firstOrNull { it.optString("app_feature_id") == appFeatureId }
    }

    /**
     * The amount to two decimals in the shop's money format (the configuration's "money_format",
     * "{{amount}}" standing for the amount); [formatKey] names the price shown ("product.price",
     * "cart.total", ...), all in the one format. Empty for no amount.
     */
    fun formatPrice(amount: String?, formatKey: String = ""): String {
        if (amount.isNullOrEmpty()) return ""
        val format = prefs.getString(MONEY_FORMAT, null) ?: "{{amount}}"
        // Locale.US keeps the decimal point a period whatever the device locale.
        return format.replace("{{amount}}", String.format(Locale.US, "%.2f", amount.toDouble()))
    }

    /** A number as shown on a range: without trailing zeros ("10.0" is "10", "10.50" is "10.5"). */
    fun formatValue(value: String): String = BigDecimal(value).stripTrailingZeros().toPlainString()

    /** The platform backend's base URL, ending in "/". */
    fun baseUrl(context: Context): String = AppConfig.ServerConfig.baseUrl

    /** The title the shop gives its feature [featureId] (a config_shop_* value), "" for none. */
    fun getFeatureTitle(featureId: String): String {
        // This matches on feature_id, not on app_feature_id as feature() does.
        val features = JSONArray(prefs.getString(APP_FEATURES, null) ?: "[]")
        return (0 until features.length()).map { features.getJSONObject(it) }
            .firstOrNull { it.optString("feature_id") == featureId }?.optString("feature_name") ?: ""
    }

    /** A price in [currency] (ISO code), e.g. "$12.50"; with none or an unknown one, "12.50". */
    fun formatPriceWithCurrency(currency: String?, price: String): String {
        // Text that is not a number is returned as it is.
        val amount = price.toBigDecimalOrNull() ?: return price
        // A null or unknown code throws inside the try, so it takes the plain path: "12.345"
        // becomes "12.35" (HALF_UP).
        val code = try { Currency.getInstance(currency) } catch (e: Exception) { null }
            ?: return amount.setScale(2, RoundingMode.HALF_UP).toPlainString()
        return NumberFormat.getCurrencyInstance().apply { this.currency = code }.format(amount)
    }

    /** A price in the shop's currency setting (the configuration's "currency"), as [formatPriceWithCurrency] shows it. */
    fun formatPriceWithShopCurrency(price: String): String = formatPriceWithCurrency(prefs.getString(CURRENCY, null), price)

    /** An order status as shown, e.g. "partially_refunded" as "Partially_refunded". */
    fun formatStatus(status: String): String = status.replaceFirstChar { it.titlecase() }

    fun translateStatus(status: String): String = formatStatus(status)

    /** Whether the order screens show the payment status (the configuration's switch, on by default). */
    fun showPaymentStatus(): Boolean = prefs.getBoolean("show_payment_status", true)

    fun showFulfillmentStatus(): Boolean = prefs.getBoolean("show_fulfillment_status", true)

    fun isFulfillmentStatusEnabled(): Boolean = showFulfillmentStatus()

    /** Whether order lines show the product's title as the storefront has it now (off by default). */
    fun showRemoteProductTitle(): Boolean = prefs.getBoolean("show_remote_product_title", false)

    fun isValidEmail(email: String): Boolean = Patterns.EMAIL_ADDRESS.matcher(email).matches()

    /**
     * The stored JSON of one app feature (the shop configuration's "app_features", by feature id);
     * throws when the feature is not there.
     */
    fun getAppFeatureJson(appFeatureId: String): JSONObject =
        feature(appFeatureId) ?: throw JSONException("no app feature $appFeatureId")

    /** Logs the event and sends it with its parameters to the platform backend's event log. */
    fun trackEvent(name: String, params: Map<String, *>) {
        // JSONObject(params) wraps the map's values as JSON, and the keys become field names.
        send(JSONObject().put("event", name).put("params", JSONObject(params)))
    }

    /** An event whose name (and category) meta holds, with its properties. */
    fun track(properties: HashMap<String, Any>, meta: JSONObject) {
        // The event name is read from meta under a key held in a string resource. optString gives
        // "" when the key is missing.
        val name = meta.optString(context.getString(R.string.tag_analytics_event_name))
        send(JSONObject().put("event", name).put("meta", meta).put("params", JSONObject(properties)))
    }

    /** The shop's feature [featureId] (its feature_id) with its settings; empty when it has none. */
    fun getConfigJson(featureId: String): JSONObject {
        val features = JSONArray(prefs.getString(APP_FEATURES, null) ?: "[]")
        return (0 until features.length()).map { features.getJSONObject(it) }.firstOrNull { it.optString("feature_id") == featureId } ?: JSONObject()
    }

    /** A screen's analytics: what [data] says, with the [macros]. */
    fun sendAnalytics(macros: HashMap<String, String>, data: JSONObject) {
        // Copying through toString keeps the caller's data unchanged. Any "params" already in data
        // is replaced by the macros.
        send(JSONObject(data.toString()).put("params", JSONObject(macros)))
    }

    /** A cart's placed order: its amount, its quantity and its number of lines. */
    fun logCartEvent(activity: Activity, amount: Int, quantity: Int, lines: Int) {
        trackEvent("cart_checkout", mapOf("amount" to amount, "quantity" to quantity, "lines" to lines, "screen" to activity.javaClass.simpleName))
    }

    /** Keeps the way to pay chosen for the checkout. */
    fun savePaymentOption(checkoutId: String, option: PaymentOptionsModel) {
        // Each checkout has its own key. A null option id is stored as "".
        prefs.putString("payment_option_$checkoutId", option.id ?: "")
    }

    fun formatCurrency(amount: String?): String {
        // Locale.US fixes the separators. Null or non-numeric text formats as 0, e.g. "$0.00" for
        // USD.
        val format = NumberFormat.getCurrencyInstance(Locale.US)
        format.currency = Currency.getInstance(prefs.getString(CURRENCY, null) ?: "USD")
        return format.format(amount?.toDoubleOrNull() ?: 0.0)
    }

    /** An amount with two decimals, without currency (null for none). */
    fun formatAmount(amount: String?): String? = amount?.toDoubleOrNull()?.let { String.format(Locale.US, "%.2f", it) }

    /** A share in percent, rounded ("20%"). */
    fun formatPercentage(value: String): String = (value.toFloatOrNull() ?: 0f).roundToInt().toString() + "%"

    /** The product's title in [title] (HTML as text). */
    fun displayProductTitle(product: ProductModel, title: TextView, variant: Variant?, options: TextView) {
        // Tags are dropped and entities decoded. A null title gives empty text. The variant and
        // the options view are left as they are.
        title.text = Html.fromHtml(product.title ?: "", Html.FROM_HTML_MODE_LEGACY)
    }

    fun getToolbarColor(): Int = context.getColor(R.color.colorPrimary)

    internal fun send(event: JSONObject) {
        // This mutates the caller's object by adding "package" to it.
        event.put("package", context.packageName)
        Logger.log(TAG, event.toString())
        val url = AppConfig.ServerConfig.baseUrl
        // With no base URL set, the event is only logged.
        if (url.isEmpty()) return
        // execute() blocks, so each event gets its own thread. A failure is logged once and never
        // retried.
        Thread {
            try {
                val request = Request.Builder().url(url + "api/mobile/events")
                    .post(event.toString().toRequestBody("application/json".toMediaTypeOrNull())).build()
                // Closing the response releases its connection back to the shared client.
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
        private const val CURRENCY = "currency"
        private var instance: AnalyticsTracker? = null
        /**
         * One client is shared by every send, so all events share its connection pool.
         */
        private val client = OkHttpClient()

        /**
         * A different application context replaces the instance. The comparison is by identity.
         */
        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): AnalyticsTracker =
            instance?.takeIf { it.context === context.applicationContext }
                ?: AnalyticsTracker(context.applicationContext).also { instance = it }

        /** A whole number as the user's locale writes it. */
        @JvmStatic
        fun formatNumber(value: String): String = value.toLongOrNull()?.let { NumberFormat.getIntegerInstance().format(it) } ?: value

        /**
         * A null context throws NullPointerException.
         */
        @JvmStatic
        fun getInstanceOfPlobalFunctions(context: Context?): AnalyticsTracker = getInstance(context!!)
    }
}
