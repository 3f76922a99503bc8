package ecommerce.plobalapps.shopify.cart.sync

import android.content.Context
import ecommerce.plobalapps.shopify.api.cart.CartMetafieldsUpdater
import ecommerce.plobalapps.shopify.api.cart.CartSyncFetcher
import ecommerce.plobalapps.shopify.buy3.executors.AppExecutors
import ecommerce.plobalapps.shopify.db.CartDataHelper
import privaza.android.baselib.callbacks.TaskCallback

/**
 * Keeps the buyer's cart and the shop's copy of it (the platform backend's cart sync) alike: where
 * the platform holds another version of the cart, the local cart is rebuilt from it
 * (CartSyncFetcher); else the cart database's items are sent as the next version of the cart
 * (CartMetafieldsUpdater).
 */
object CartSyncManager {

    /**
     * In the background; the callback, on the main thread, gets the backend's answer (the backend's
     * cart, rebuilt here, when it holds another version than this one), or the error.
     */
    @JvmStatic
    fun syncCart(context: Context, callback: TaskCallback?) {
        val executors = AppExecutors.getInstance()
        // blockingFirst waits on the network, so both calls run on the network executor and never
        // on the main thread.
        executors.networkIO().execute {
            try {
                // The fetch answers only a cart of another version; the same version fails it.
                val fetched = try { CartSyncFetcher(context, "cart").fetchMetafields().blockingFirst() } catch (e: Exception) { null }
                // The update runs only when the fetch gave nothing. Its failure reaches
                // onTaskFailed through the outer catch.
                val answer = fetched ?: CartMetafieldsUpdater(context, CartDataHelper.getInstance(context).items()).updateMetafields().blockingFirst()
                // Both outcomes are posted to the main thread, and a null callback is allowed.
                executors.mainThread().execute { callback?.onTaskCompleted(answer) }
            } catch (e: Exception) {
                executors.mainThread().execute { callback?.onTaskFailed(e) }
            }
        }
    }
}
