/*
 * Clears the active checkout and the shopping cart, and reports the result through an RxJava
 * Observable. observeClear wraps clearCartAndCheckout in Observable.create, so the work runs once
 * for each subscription, on whatever scheduler the subscriber picks. The method first blanks the
 * in-memory checkout settings and the stored checkout keys. The fromPayment flag then picks a
 * path. Outside payment, the stored cart items are deleted, receivers are told and the cart may be
 * synced. After payment, only the cart item and the SDK cart are reset. Each successful path emits
 * one ConfigModel and then completes; thrown exceptions reach onError.
 */
package ecommerce.plobalapps.shopify.checkout

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import ecommerce.plobalapps.shopify.R
import ecommerce.plobalapps.shopify.buy3.model.Checkout
import ecommerce.plobalapps.shopify.cart.sync.CartSyncManager
import ecommerce.plobalapps.shopify.common.SDKUtility
import ecommerce.plobalapps.shopify.db.CartDataHelper
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import privaza.android.baselib.model.ConfigModel
import privaza.android.baselib.model.LocalCart
import privaza.android.baselib.prefs.AppConfig
import privaza.android.baselib.prefs.AppManager
import privaza.android.baselib.prefs.CartItemHelper
import privaza.android.baselib.prefs.LocalStorage
import privaza.android.baselib.prefs.SecurePrefs

/**
 * fromPayment is fixed at construction and decides, per clear, which of the two clearing paths
 * runs.
 */
class CartClearer(private val context: Context, private val fromPayment: Boolean) {
    /**
     * The suppression covers a lint check on results that are not used; the subscriber owns the
     * returned Observable.
     */
    @SuppressLint("CheckResult")
    fun observeClear(): Observable<ConfigModel> {
        return Observable.create<ConfigModel> { subscriber ->
            clearCartAndCheckout(
                this,
                subscriber
            )
        }


    }

    private fun clearCartAndCheckout(
        cartClearer: CartClearer,
        e: ObservableEmitter<ConfigModel>
    ) {
        val mContext = cartClearer.context
        try {
            val cartDataHelper = CartDataHelper.getInstance(
                mContext
            )
            val mLocalStorage = LocalStorage.getInstance(mContext)
            val mAppMgr: AppManager = AppManager.getInstance()
            // Checkout state in AppConfig and Checkout is reset before any storage call, so a
            // later exception still leaves no active checkout in memory.
            AppConfig.checkoutId = ""
            AppConfig.checkoutUrl = ""
            AppConfig.checkoutAttributes.clear()
            Checkout.resetSettings()
            val securePrefs = SecurePrefs(mContext, mContext.packageName)
            securePrefs.remove("checkout_id")
            securePrefs.remove("checkout_type")
            // Outside the payment flow the cart is only cleared once the stored cart items were deleted
            if (!cartClearer.fromPayment) {
                // Only a true result from the delete lets the cart clearing go on; false sends an
                // error instead.
                if (cartDataHelper.deleteAllCartItems()) {
                    // This broadcast goes only to local receivers in this process, and only on the
                    // path outside payment.
                    val cartClearBroadcastIntent = Intent("cart_empty_broadcast")
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(cartClearBroadcastIntent)
                    mLocalStorage.clearCartData()
                    val buyService = SDKUtility.getInstance(mContext)
                    buyService.clearCheckOut()
                    if (mLocalStorage.getShoppingCartItem() != null) {
                        mLocalStorage.setShoppingCartItem(null)
                    }
                    mAppMgr.setPreference(
                        mContext,
                        mContext.packageName,
                        mContext.resources.getString(R.string.checkout_pref_key),
                        ""
                    )
                    buyService.clearCart()
                    // Writes the LocalCart singleton back through CartItemHelper, so the saved
                    // cart matches the cleared state.
                    CartItemHelper.saveLocalCart(LocalCart.getInstance())
                    e.onNext(ConfigModel())
                    // With cart sync on, the cleared cart is synced and the stored last quantity
                    // change is dropped. isCartCleared is then set, after onNext has already
                    // fired.
                    if (AppConfig.CartState.isCartSyncEnabled) {
                        CartSyncManager.syncCart(mContext, null)
                        SecurePrefs(mContext, mContext.packageName).remove(
                            AppConfig.CartState.LAST_CART_ITEM_QTY_CHANGE
                        )
                        AppConfig.CartState.isCartCleared = true
                    }
                } else {
                    // The delete failure is reported with an empty Throwable. The polling
                    // broadcast and key removals below still run, and the emitter ignores the
                    // later onComplete.
                    e.onError(Throwable())
                }
            } else {
                // After payment there is no item delete, no cart_empty broadcast and no sync; the
                // shopping cart item is set to null unconditionally.
                mLocalStorage.setShoppingCartItem(null)
                val buyService = SDKUtility.getInstance(mContext)
                buyService.clearCheckOut()
                mAppMgr.setPreference(
                    mContext,
                    mContext.packageName,
                    mContext.resources.getString(R.string.checkout_pref_key),
                    ""
                )
                buyService.clearCart()
                e.onNext(ConfigModel())
            }

            // Sent on both paths, including after a failed delete.
            val cartClearBroadcastIntent = Intent("payment_polling_broadcast")
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(cartClearBroadcastIntent)

            // Removes the same checkout keys cleared at the start once more, after the SDK and
            // cart calls above.
            val checkoutPrefs = SecurePrefs(mContext, mContext.packageName)
            checkoutPrefs.remove("checkout_id")
            checkoutPrefs.remove("checkout_type")
            e.onComplete()

        } catch (exception: Exception) {
            exception.printStackTrace()
            // Any exception from storage, broadcast or SDK calls ends the stream with that
            // exception.
            e.onError(exception)
        }
    }
}
