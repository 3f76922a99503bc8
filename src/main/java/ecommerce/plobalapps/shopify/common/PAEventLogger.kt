/*
 * Each public method builds a JSONObject whose "event" field names the action, adds that event's
 * fields, and passes it to send. send hands the object to the AnalyticsTracker obtained from the
 * caller's context. One instance is created when the companion loads, and every caller shares it.
 */
package ecommerce.plobalapps.shopify.common

import android.content.Context
import android.os.Bundle
import org.json.JSONArray
import org.json.JSONObject
import privaza.android.baselib.model.PaymentOptionsModel
import privaza.android.baselib.prefs.AnalyticsTracker

/**
 * The app's user events, logged and sent to the platform backend's event log.
 */
class PAEventLogger private constructor() {

    fun sendInAppUpdateClickedEvent(context: Context, source: String, code: Long) {
        // code is stored as a JSON number, not as text.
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

    /**
     * A paid order under [action]: the checkout's answer (order id, title, ...), how it was paid and
     * each line's analytics bundle, in line order.
     */
    fun sendPaymentSuccessAnalytics(context: Context, response: JSONObject, model: PaymentOptionsModel, action: String, lineItems: LinkedHashMap<Int, Bundle>?) {
        val items = JSONArray()
        // Each bundle becomes a flat JSON object of its keys. The items follow the LinkedHashMap's
        // insertion order, and a null map gives an empty "items" array.
        lineItems?.values?.forEach { bundle -> items.put(JSONObject().apply { bundle.keySet().forEach { put(it, bundle.get(it)) } }) }
        // The checkout's response is nested whole under "order".
        send(context, JSONObject().put("event", action).put("order", response).put("payment", payment(model)).put("items", items))
    }

    fun sendPaymentFailAnalytics(context: Context, amount: String, model: PaymentOptionsModel?) {
        // When model is null, payment() returns null. org.json's put then leaves "payment" out of
        // the event.
        send(context, JSONObject().put("event", "payment_fail").put("amount", amount).put("payment", payment(model)))
    }

    /**
     * Only the payment option's id and name are reported.
     */
    private fun payment(model: PaymentOptionsModel?) = model?.let { JSONObject().put("id", it.id).put("name", it.name) }

    private fun send(context: Context, event: JSONObject) {
        AnalyticsTracker.getInstance(context).send(event)
    }

    companion object {
        /**
         * getInstance returns this single object and does not read the context it is given.
         */
        private val instance = PAEventLogger()

        @JvmStatic
        fun getInstance(context: Context): PAEventLogger = instance
    }
}
