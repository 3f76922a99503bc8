package lansaza.android.app.cart

import privaza.android.baselib.callbacks.TaskCallback

/** The outcome of creating the checkout on the return from the web checkout: the cart screen shows it. */
class CheckoutCreateCallback(private val cartFragment: CartFragment) : TaskCallback {
    /**
     * Success reloads the cart without the progress bar; failure shows the response's text, or
     * null.
     */
    override fun onTaskCompleted(response: Any?) = cartFragment.refreshCart(false)
    override fun onTaskFailed(response: Any?) = cartFragment.showMessage(response?.toString())
}
