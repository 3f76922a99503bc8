package lansaza.android.app.adapter

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import privaza.android.baselib.model.IntegrationsModel
import privaza.android.baselib.model.ShoppingCartItem

/**
 * The app-side details that the app's requests and feature screens carry.
 */
class AppConfig {

    /**
     * The app itself: its package and version.
     */
    fun getAppDetails(context: Context): JSONObject {
        // Reads this app's own package. A null versionName leaves "version_name" out, because
        // org.json drops keys put with null.
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        return JSONObject().put("package_name", context.packageName).put("version_name", info.versionName)
    }

    /** The base of an integration hook's payload: the app's details. */
    fun getEventJson(context: Context, extra: Any?): JSONObject = JSONObject().put("app_details", getAppDetails(context))

    /** The cart as integration hooks get it: its lines, its order attributes and integration values. */
    fun getCartJson(context: Context, items: ArrayList<ShoppingCartItem>, integrations: ArrayList<IntegrationsModel>?, attributes: HashMap<String, String>?): JSONObject {
        val lines = JSONArray()
        for (item in items) {
            // A line without a product omits "product_id", and null custom attributes give an
            // empty object.
            lines.put(JSONObject().put("variant_id", item.variant_id).put("product_id", item.product?.product_id).put("quantity", item.quantity)
                .put("line_item_id", item.line_item_unique_id).put("attributes", JSONObject(item.customAttributes.orEmpty() as Map<*, *>)))
        }
        val values = JSONObject()
        // Integrations without an id are skipped. If an id repeats, its last value wins.
        integrations?.forEach { if (it.id != null) values.put(it.id, it.value) }
        return JSONObject().put("items", lines).put("attributes", JSONObject(attributes.orEmpty() as Map<*, *>)).put("integrations", values)
    }

    companion object {
        /**
         * One shared instance; it holds no state.
         */
        private val instance = AppConfig()

        @JvmStatic
        fun getInstance(): AppConfig = instance
    }
}
