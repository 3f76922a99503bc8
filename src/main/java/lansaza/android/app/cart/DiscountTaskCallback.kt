/*
 * Reconciles the cart's discount with the SDK utility's local discount once a task finishes. An
 * applicable local discount is applied through applyCoupon unless checkout already holds an
 * applicable discount with the same code. An inapplicable local discount, or a non-empty checkout
 * discount with no local one, resets checkout settings and refreshes the cart.
 */
package lansaza.android.app.cart

import ecommerce.plobalapps.shopify.buy3.model.Checkout
import privaza.android.baselib.callbacks.TaskCallback

/**
 * Applies the locally stored discount to the cart, or clears it when it no longer applies.
 */
class DiscountTaskCallback(private val cartFragment: CartFragment) : TaskCallback {

    /**
     * A failure only hides the progress indicator and leaves discount state unchanged.
     */
    override fun onTaskFailed(response: Any?) {
        cartFragment.hideProgress()
    }

    override fun onTaskCompleted(response: Any?) {
        if (cartFragment.getSdkUtility()?.localDiscount != null) {
            if (cartFragment.getSdkUtility()!!.localDiscount.applicable) {
                // Codes compare ignoring case, so a local "SAVE10" matches an applicable checkout
                // "save10" and nothing is re-applied.
                if (Checkout.getDiscount() == null
                        || !(Checkout.getDiscount().applicable
                                && Checkout.getDiscount()
                                        .code
                                        .equals(
                                                cartFragment.getSdkUtility()!!.localDiscount.code,
                                                ignoreCase = true
                                        ))
                ) {
                    cartFragment.shouldRefresh = false
                    cartFragment.applyCoupon(cartFragment.getSdkUtility()!!.localDiscount.code)
                }
            } else if (!cartFragment.getSdkUtility()!!.localDiscount.applicable) {
                Checkout.resetSettings()
                cartFragment.refreshCart(true)
            }
        } else if (Checkout.getDiscount() != null
                && !Checkout.getDiscount().code.isEmpty()
        ) {
            Checkout.resetSettings()
            cartFragment.refreshCart(true)
        }
    }
}
