package ecommerce.plobalapps.shopify.api

import android.content.Context
import android.os.Messenger
import ecommerce.plobalapps.shopify.common.SDKUtility
import privaza.android.baselib.callbacks.TaskCallback
import privaza.android.baselib.model.AddressModel
import privaza.android.baselib.model.IntegrationsModel

/**
 * Creates the checkout ([checkoutId] empty) or updates it; plainest form so far: the storefront
 * cart, which carries its checkout URL, becomes the checkout.
 */
class CheckoutTask(requestCode: Int, messenger: Messenger?, private val context: Context?, address: AddressModel?, note: String,
                   integrations: ArrayList<IntegrationsModel>?, attributes: HashMap<String, String>?, checkoutId: String, status: String,
                   private val callback: TaskCallback?) {

    fun execute() {
        val sdkUtility = SDKUtility.getInstance(context)
        val cart = sdkUtility.cart
        if (cart == null) {
            callback?.onTaskFailed(IllegalStateException("no cart"))
        } else {
            sdkUtility.checkoutNew = cart
            callback?.onTaskCompleted(cart)
        }
    }
}
