package ecommerce.plobalapps.shopify.search

import android.content.Context
import ecommerce.plobalapps.shopify.api.JsonPostRequest
import org.json.JSONObject
import privaza.android.baselib.model.IntegrationsModel
import privaza.android.baselib.prefs.AppConfig
import privaza.android.baselib.prefs.Logger

/**
 * The local-delivery integration's time slots from the platform backend: whether the shop delivers
 * locally now, and the slots a buyer can pick.
 */
class LocalDeliveryHandler(private val context: Context, private val model: IntegrationsModel) {

    /** Blocking; (false, no slots) when the backend could not be asked. */
    fun loadSlots(): Pair<Boolean, ArrayList<String>> {
        return try {
            val body = JSONObject().put("integration_id", model.integration_id)
            val url = AppConfig.ServerConfig.baseUrl + "api/mobile/local_delivery/slots"
            // blockingFirst holds the calling thread until the backend answers, so call this off
            // the main thread.
            val answer = JSONObject(JsonPostRequest(context, body, url).postJson().blockingFirst())
            val slots = answer.getJSONArray("slots")
            // getBoolean and getString throw on a missing or mistyped field, so an incomplete
            // answer ends in the fallback below.
            Pair(answer.getBoolean("available"), (0 until slots.length()).mapTo(ArrayList()) { slots.getString(it) })
        } catch (e: Exception) {
            // Network errors, non-JSON answers and missing fields all end here.
            Logger.log("LocalDeliveryHandler", "no delivery slots: " + e.message)
            Pair(false, ArrayList())
        }
    }
}
