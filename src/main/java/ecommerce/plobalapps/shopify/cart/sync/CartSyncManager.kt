package ecommerce.plobalapps.shopify.cart.sync

import android.content.Context
import ecommerce.plobalapps.shopify.api.cart.CartMetafieldsUpdater
import ecommerce.plobalapps.shopify.db.CartDataHelper
import privaza.android.baselib.callbacks.TaskCallback

/**
 * Keeps the shop's copy of the buyer's cart (the platform backend's cart sync) up to date: sends the
 * cart database's items as the next version of the cart (CartMetafieldsUpdater).
 */
object CartSyncManager {

    /**
     * In the background; the callback gets the backend's answer (the backend's cart, rebuilt here,
     * when it holds a newer version than this one), or the error.
     */
    @JvmStatic
    fun syncCart(context: Context, callback: TaskCallback?) {
        Thread {
            try {
                val answer = CartMetafieldsUpdater(context, CartDataHelper.getInstance(context).items()).updateMetafields().blockingFirst()
                callback?.onTaskCompleted(answer)
            } catch (e: Exception) {
                callback?.onTaskFailed(e)
            }
        }.start()
    }
}
