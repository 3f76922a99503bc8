package ecommerce.plobalapps.shopify.common

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import privaza.android.baselib.model.ConfigModel
import privaza.android.baselib.prefs.SecurePrefs

/**
 * A screen's configuration from the shop configuration the app keeps: the app feature named
 * [featureName]; its "settings" go to object3 (its integrations are not read yet).
 */
class GetConfigHandler(context: Context, featureName: String, extra: JSONObject) {

    val config = ConfigModel()

    init {
        val features = JSONArray(SecurePrefs(context, context.packageName).getString2("app_features", null) ?: "[]")
        val feature = (0 until features.length()).map { features.getJSONObject(it) }.firstOrNull { it.optString("feature_name") == featureName }
        config.object3 = feature?.optJSONObject("settings")
    }
}
