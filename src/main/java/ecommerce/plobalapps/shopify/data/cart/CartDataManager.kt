/*
 * Both functions run synchronously on the caller's thread and pass their result straight to
 * onTaskCompleted, so the callback runs before the call returns.
 */
package ecommerce.plobalapps.shopify.data.cart

import android.content.Context
import ecommerce.plobalapps.shopify.R
import ecommerce.plobalapps.shopify.common.CartService
import ecommerce.plobalapps.shopify.common.GetConfigHandler
import org.json.JSONObject
import privaza.android.baselib.callbacks.TaskCallback

/** The cart's lines and the cart screen's configuration, for screens that ask for them. */
object CartDataManager {

    @JvmStatic
    fun fetchCartDetails(context: Context, callback: TaskCallback) = callback.onTaskCompleted(CartService(context).getShoppingCartItems())

    /**
     * The cart feature is looked up by the text of R.string.cart. That text must equal the
     * feature_name in the stored configuration.
     */
    @JvmStatic
    fun fetchCartSettings(context: Context, callback: TaskCallback) =
        callback.onTaskCompleted(GetConfigHandler(context, context.getString(R.string.cart), JSONObject()).config)
}
