/*
 * Builds a ConfigModel for one app feature, taken from the shop configuration stored in
 * SecurePrefs under "app_features". The whole lookup runs in the init block, so config is complete
 * as soon as the constructor returns. Only the first feature whose feature_name equals featureName
 * is used. Its integrations are converted to IntegrationsModel objects and grouped by their
 * "position" value before being placed into the model.
 */
package ecommerce.plobalapps.shopify.common

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import privaza.android.baselib.model.ConfigModel
import privaza.android.baselib.model.IntegrationsModel
import privaza.android.baselib.model.integrations.CartLocalDeliveryModel
import privaza.android.baselib.prefs.SecurePrefs

/**
 * A screen's configuration from the shop configuration the app keeps: the app feature named
 * [featureName]; its "settings" go to object3 and its "integrations" by position: "body" to
 * object2, "footer" to object1, "banner" to object4.
 */
class GetConfigHandler(context: Context, featureName: String, extra: JSONObject) {

    val config = ConfigModel()

    init {
        // A missing "app_features" key falls back to "[]". The config then keeps null settings and
        // none of its integration lists is set.
        val features = JSONArray(SecurePrefs(context, context.packageName).getString("app_features", null) ?: "[]")
        // If no feature matches, feature is null. object3 then becomes null and the integrations
        // fall back to an empty array.
        val feature = (0 until features.length()).map { features.getJSONObject(it) }.firstOrNull { it.optString("feature_name") == featureName }
        config.object3 = feature?.optJSONObject("settings")
        val integrations = feature?.optJSONArray("integrations") ?: JSONArray()
        // groupBy keeps the original order inside each position. An integration without a
        // "position" is grouped under "", and no slot below reads that group.
        val byPosition = (0 until integrations.length()).map { integrations.getJSONObject(it) }.groupBy({ it.optString("position") }) { json ->
            IntegrationsModel().apply {
                integration_id = json.optString("integration_id")
                type = json.optString("type")
                id = json.optString("id")
                event = json.optString("event")
                label = json.optString("label")
                value = json.optString("value")
                position = json.optString("position")
                default_values = json.optString("default_values")
                error_message = json.optString("error_message")
                isRequired = json.optBoolean("required")
                // Only integrations of type "local_delivery" get a detailsObject, and it starts as
                // an empty CartLocalDeliveryModel.
                if (type == "local_delivery") detailsObject = CartLocalDeliveryModel()
            }
        }
        // A position with no integrations leaves its slot as ConfigModel created it, rather than
        // setting an empty list.
        byPosition["body"]?.let { config.object2 = ArrayList(it) }
        byPosition["footer"]?.let { config.object1 = ArrayList(it) }
        byPosition["banner"]?.let { config.object4 = ArrayList(it) }
    }
}
