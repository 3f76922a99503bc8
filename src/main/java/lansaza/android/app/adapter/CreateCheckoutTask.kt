package lansaza.android.app.adapter

import android.content.Context
import ecommerce.plobalapps.shopify.api.CheckoutTask
import ecommerce.plobalapps.shopify.common.SDKUtility
import privaza.android.baselib.callbacks.TaskCallback
import privaza.android.baselib.model.AddressModel
import privaza.android.baselib.model.IntegrationsModel

/** Creates the checkout of the cart, with the address and the order attributes. */
class CreateCheckoutTask {
    fun execute(sdkUtility: SDKUtility, context: Context, integrations: ArrayList<IntegrationsModel>?, attributes: HashMap<String, String>?,
                address: AddressModel?, callback: TaskCallback) {
        CheckoutTask(-1, null, context, address, "", integrations, attributes, "", "", callback).execute()
    }
}
