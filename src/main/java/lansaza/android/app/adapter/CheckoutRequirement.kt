package lansaza.android.app.adapter

import ecommerce.plobalapps.shopify.common.SDKUtility
import privaza.android.baselib.model.IntegrationsModel

/** Whether a checkout must be created before the web checkout opens: while there is none. */
class CheckoutRequirement(private val sdkUtility: SDKUtility?, attributes: HashMap<String, String>?, integrations: ArrayList<IntegrationsModel>?) {
    fun check(): Boolean = sdkUtility?.checkoutNew == null
}
