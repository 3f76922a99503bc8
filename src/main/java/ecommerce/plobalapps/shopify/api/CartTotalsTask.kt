/*
 * Builds the order summary from the local shopping-cart items on a new thread. It hands the result
 * to the callback on the main thread.
 */
package ecommerce.plobalapps.shopify.api

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.Messenger
import ecommerce.plobalapps.shopify.common.CartService
import privaza.android.baselib.callbacks.TaskCallback
import privaza.android.baselib.model.IntegrationsModel

/** Works out the cart's order summary in the background; the callback gets its rows. */
class CartTotalsTask(requestCode: Int, messenger: Messenger?, private val context: Context, integrations: ArrayList<IntegrationsModel>?,
                     attributes: HashMap<String, String>?, note: String, private val callback: TaskCallback) {

    fun execute() {
        Thread {
            // The try is an expression: result holds either the summary or the caught exception,
            // so a single post to the main looper reports both outcomes.
            val result = try {
                val service = CartService(context)
                service.handleOrderDetailRequest(service.getShoppingCartItems())
            } catch (e: Exception) {
                e
            }
            Handler(Looper.getMainLooper()).post { if (result is Exception) callback.onTaskFailed(result) else callback.onTaskCompleted(result) }
        }.start()
    }
}
