package lansaza.android.app.cart

import privaza.android.baselib.callbacks.TaskCallback
import privaza.android.baselib.prefs.Logger

/** Gets the cart screen's configuration CartDataManager reads (logged; the screen reads its own). */
class CartSettingsCallback : TaskCallback {
    /**
     * Both outcomes are only logged under CarPg-; nothing is shown or stored.
     */
    override fun onTaskCompleted(response: Any?) = Logger.log("CarPg-", "cart settings: $response")
    override fun onTaskFailed(response: Any?) = Logger.log("CarPg-", "cart settings failed: $response")
}
