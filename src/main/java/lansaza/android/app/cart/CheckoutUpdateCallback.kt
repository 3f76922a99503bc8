package lansaza.android.app.cart

import privaza.android.baselib.callbacks.TaskCallback
import privaza.android.baselib.prefs.Logger

/** The outcome of updating the checkout on the return from the web checkout (logged). */
class CheckoutUpdateCallback : TaskCallback {
    /**
     * Only logged: either outcome leaves the screen as it is.
     */
    override fun onTaskCompleted(response: Any?) = Logger.log("CarPg-", "checkout updated")
    override fun onTaskFailed(response: Any?) = Logger.log("CarPg-", "checkout not updated: $response")
}
