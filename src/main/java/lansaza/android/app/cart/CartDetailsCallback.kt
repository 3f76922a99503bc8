package lansaza.android.app.cart

import privaza.android.baselib.callbacks.TaskCallback
import privaza.android.baselib.prefs.Logger

/** Gets the cart's lines CartDataManager reads (logged; the cart screen shows them from its view model). */
class CartDetailsCallback : TaskCallback {
    /**
     * Both outcomes are only logged under CarPg-; nothing is shown or stored.
     */
    override fun onTaskCompleted(response: Any?) = Logger.log("CarPg-", "cart details: $response")
    override fun onTaskFailed(response: Any?) = Logger.log("CarPg-", "cart details failed: $response")
}
