package ecommerce.plobalapps.shopify.cart.sync

import android.content.Context
import ecommerce.plobalapps.shopify.api.JsonPostRequest
import ecommerce.plobalapps.shopify.db.CartDataHelper
import org.json.JSONArray
import org.json.JSONObject
import privaza.android.baselib.callbacks.TaskCallback
import privaza.android.baselib.prefs.AppConfig
import privaza.android.baselib.prefs.SecurePrefs

/**
 * Keeps the shop's copy of the buyer's cart (the platform backend's cart sync) up to date: sends the
 * cart database's items as the next version of the cart.
 */
object CartSyncManager {

    /**
     * In the background; the callback gets the backend's answer, or the error (also when the backend
     * holds a newer version than this one).
     */
    @JvmStatic
    fun syncCart(context: Context, callback: TaskCallback?) {
        Thread {
            try {
                val prefs = SecurePrefs(context, context.packageName)
                val version = prefs.getInt2("cart_syncversion", 0) + 1
                val items = JSONArray()
                for (item in CartDataHelper.getInstance(context).items()) {
                    items.put(JSONObject().put("product_id", item.product?.product_id).put("variant_id", item.variant_id).put("quantity", item.quantity))
                }
                val body = JSONObject().put("version", version).put("to_update", items)
                val url = AppConfig.ServerConfig.baseUrl + "api/mobile/update_metafields"
                val answer = JSONObject(JsonPostRequest(context, body, url).postJson().blockingFirst())
                if (answer.getInt("error") != 0) throw IllegalStateException("the shop holds cart version " + answer.optInt("latest_version"))
                prefs.putInt("cart_syncversion", version)
                callback?.onTaskCompleted(answer)
            } catch (e: Exception) {
                callback?.onTaskFailed(e)
            }
        }.start()
    }
}
