package lansaza.android.app.cart

import android.content.Intent
import android.os.Messenger
import android.text.TextUtils
import android.view.View
import androidx.activity.result.ActivityResultLauncher
import lansaza.android.app.R
import lansaza.android.app.adapter.AppConfig
import lansaza.android.app.databinding.CartCheckoutBinding
import lansaza.android.app.databinding.CartFooterBinding
import lansaza.android.app.databinding.FragmentCartBinding
import lansaza.android.app.fragments.BaseAppFragment
import ecommerce.privaza.shopify.buy3.model.Cart
import org.json.JSONObject
import privaza.android.baselib.model.LocalCart
import privaza.android.baselib.model.ShoppingCartItem
import privaza.android.baselib.utils.AppSession
import privaza.android.baselib.prefs.CartItemHelper

class CartFragment : BaseAppFragment() , View.OnClickListener, CartActionListener {

    private lateinit var fragmentCartBinding: FragmentCartBinding
    private lateinit var appConfig: AppConfig
    private lateinit var checkoutBinding: CartCheckoutBinding
    private var localCart : LocalCart? = null
    private var integrationJson: JSONObject? = null

    private lateinit var footerBinding: CartFooterBinding
    private lateinit var shoppingCartPageViewModel: ShoppingCartViewModel

    private var cartItems = arrayListOf<ShoppingCartItem>()
    private val cartEventBus = CartEventBus(this)


    private var messenger: Messenger? = null
    private var lastClickTime: Long = 0
    
    private var pagePosition: Int = -1
    private var cartLauncher: ActivityResultLauncher<Intent>? = null
    private var checkoutLauncher: ActivityResultLauncher<Intent>? = null

    /**
     * These flags live on the companion object, so every CartFragment instance shares one copy and
     * the values outlive a single fragment.
     */
    companion object {
        var shouldReloadCart: Boolean = false
        var cartId: String = ""
        var isCartUpdated: Boolean = false
    }

    inner class OnLoadRunnable: Runnable{
        override fun run() {
            setOnLoad("onload", null)
        }
    }

    /**
     * Applies to user errors from the view model. On failure the sync state is reset and every
     * local item is pushed again in one batch.
     */
    private fun observe2() {
        shoppingCartPageViewModel.getUserErrors().observe(viewLifecycleOwner) { result ->
            when (result.status) {
                ResourceStatus.ERROR -> {
                    CartItemHelper.resetSyncState(localCart)
                    val it = arrayListOf<ShoppingCartItem>()
                    CartItemHelper.getFailedItems(localCart)
                    // Unsynced items go in first and synced ones after, so the retried list holds
                    // the whole local cart, not just what failed.
                    if (localCart!=null && localCart!!.notSyncedCartItems != null) {
                        for (item in localCart!!.notSyncedCartItems.values) {
                            it.addAll(item)
                        }
                    }
                    if (localCart!=null && localCart!!.syncedCartItems != null) {
                        for (item in localCart!!.syncedCartItems.values) {
                            it.addAll(item)
                        }
                    }
                    // The list may be empty when localCart or both maps are null; it is still
                    // passed on.
                    shoppingCartPageViewModel.syncCartItems(it)
                }
                else -> {

                }
            }
        }
    }

     private fun observe1() {
        shoppingCartPageViewModel.getCartItemsState().observe(viewLifecycleOwner) { result ->
            when (result.status) {
                ResourceStatus.SUCCESS -> {
                }
                ResourceStatus.LOADING -> {
                    showLoading()
                }
                ResourceStatus.ERROR -> {
                    fragmentCartBinding.errorLayout.visibility = View.VISIBLE
                }
                else -> {
                    showMessage(result.message)
                }
            }
        }
    }

     /**
      * Chooses the next remote step after local items have synced.
      */
     private fun observeSync() {
        shoppingCartPageViewModel.getCartSync().observe(viewLifecycleOwner) { result ->
            when (result.status) {
                ResourceStatus.LOADING ->{
                    showLoading()
                }
                ResourceStatus.SUCCESS -> {
                    val currentCartId = localCart?.cartID
                    // A null cart ID does nothing here. An empty ID means no remote cart exists
                    // yet, and any other ID means the existing cart is updated.
                    if (currentCartId != null) {
                        if (currentCartId.isNotEmpty()) {
                            shoppingCartPageViewModel.updateCart(result.data!!, localCart?.cartID)
                        } else {
                            // A cart is created only when there is something to put in it; with no
                            // items the UI is just redrawn.
                            if (result.data!!.isNotEmpty()) {
                                shoppingCartPageViewModel.createCart(result.data)
                            }else{
                                refreshUi()
                            }
                        }
                    }
                }
                ResourceStatus.ERROR -> {
                    hideProgress()
                }
                else -> {
                    showMessage(result.message)
                }
            }
        }
    }

    private fun observeCartLoad() {
        shoppingCartPageViewModel.getCartLoad().observe(viewLifecycleOwner) { result ->
            when (result.status) {
                // A failed load falls back to syncing the items carried in the result, so data
                // must be non-null on ERROR.
                ResourceStatus.ERROR -> {
                        shoppingCartPageViewModel.syncCartItems(result.data!!)
                }
                else -> {
                }
            }
        }
    }

    private fun observe() {
        shoppingCartPageViewModel.getCart().observe(viewLifecycleOwner) { result ->
            when (result.status) {
                ResourceStatus.SUCCESS -> {
                    // The !! throws if no SDK utility is available, so a cart SUCCESS needs one
                    // present.
                    val discountAmount =
                        getSdkUtility()?.calculateDiscountAmount(result.data as Cart)!!
                    hideProgress()
                    refreshSummary()
                    refreshUi()
                    if (AppSession.Debug.enabled) {
                        setDebugLogging()
                    }
                }
                ResourceStatus.LOADING -> {
                    showLoading()
                }
                ResourceStatus.ERROR -> {
                    hideProgress()
                    refreshUi()
                    handleResult(result)
                }
                else -> {
                    hideProgress()
                }
            }
        }
    }

    private fun observe5() {
        shoppingCartPageViewModel.getCartItems().observe(viewLifecycleOwner) { result ->
            cartItems.clear()
            when (result.status) {
                ResourceStatus.SUCCESS -> {
                    hideProgress()

                    refreshSummary()
                    result.data?.let {
                        cartItems.addAll(it)
                        mCartItemListAdapter.notifyDataSetChanged()
                        // This runs after the adapter is notified and can trigger further updates
                        // from the list just shown.
                        applyRequiredQuantities()
                    }
                    if (isRefreshing()) {
                        // Marks the cart as changed only when this load came from a refresh.
                        isCartUpdated = true
                    }
                    setupSummary()

                }
                ResourceStatus.EMPTY -> {
                    hideProgress()
                    if (isAdded) {
                        showEmptyState(
                            fragmentActivity.getString(R.string.shopping_cart_is_empty),
                            fragmentActivity.getString(R.string.continue_shopping)
                        )
                    }
                }
                ResourceStatus.ERROR -> {
                    hideProgress()
                    if (isAdded) {
                        showEmptyState(
                            fragmentActivity.getString(R.string.shopping_cart_is_empty),
                            fragmentActivity.getString(R.string.continue_shopping)
                        )
                    }
                }
                else -> {
                }
            }
        }
    }

    // Puts items that carry a required quantity attribute back to that quantity.
    private fun applyRequiredQuantities() {
        for (item in cartItems) {
            val requiredQty =
                item.customAttributes?.get("_pb_required_quantity")?.toIntOrNull()
            if (requiredQty != null && item.quantity != requiredQty) {
                updateCartItem(item, requiredQty, "FROM_CODE", false)
            }
        }
    }

     private fun observe4() {
        shoppingCartPageViewModel.getCouponResult().observe(viewLifecycleOwner) { result ->
            hideProgress()
            when (result.status) {
                ResourceStatus.SUCCESS -> {
                    // The current discount is captured before it is cleared so it can be reported
                    // as no longer applied.
                    val previousCoupon = Cart.getDiscount()
                    val discountAmount = getSdkUtility()?.calculateDiscountAmount(result.data as Cart)!!
                    // Removal is recognised only by the word "removed" in the result message.
                    if (result.message.contains("removed")) {
                        Cart.setDiscount(null)
                        AppSession.discountCode = ""
                        getSdkUtility()?.setLocalDiscount(null)
                        refreshUi()
                        if (previousCoupon != null) {
                            shoppingCartPageViewModel.setDiscount(previousCoupon, false)
                        }
                        setShouldRefresh(false)
                    } else {
                            // Only the first discount code is examined, and the cart must hold at
                            // least one or indexing throws.
                            val cartDiscount = (result.data!! as Cart).discountCodes[0]
                            if (cartDiscount.applicable) {
                                // An applicable code with a zero amount is sent again through
                                // applyDiscountCode instead of being treated as applied.
                                if (discountAmount > 0) {
                                    cartEventBus.onCouponApplied()
                                    AppSession.discountCode = cartDiscount.code
                                    refreshUi()
                                    refreshCartItems()
                                    getSdkUtility()?.setLocalDiscount(null)
                                } else {
                                    AppSession.discountCode = cartDiscount.code
                                   shoppingCartPageViewModel.applyDiscountCode(cartDiscount.code)
                                }
                                val discount = Cart.getDiscount()
                                shoppingCartPageViewModel.setDiscount(discount, true)
                            } else if (!shouldNotifyCart()) {
                                setShouldRefresh(true)
                                // For a code that is not applicable, it is retried with the tax
                                // message only when the shipping message contains tax plus
                                // discount text, compared without case. Otherwise the coupon is
                                // reported invalid.
                                if (!TextUtils.isEmpty(getDiscountMessage())) {
                                    if (getShippingMessage().contains(
                                            getTaxMessage() + getDiscountMessage(),
                                            true
                                        )
                                    ) {
                                        applyDiscount(getTaxMessage())
                                    } else {
                                        showInvalidCouponError()
                                    }
                                } else {
                                    showInvalidCouponError()
                                }
                            } else {
                                showInvalidCouponError()
                            }
                    }
                    // Debug logging runs after both the removal path and the apply path.
                    if (AppSession.Debug.enabled) {
                        setDebugLogging()
                    }
                }
                ResourceStatus.ERROR -> {
                    cartEventBus.onCouponFailed()
                    handleResult(result)
                }
                else -> {
                    cartEventBus.onCouponFailed()
                    handleResult(result)

                }
            }
        }
    }

    /**
     * Reports the invalid code through the view model and turns refreshing on. The !! on cartID
     * throws if no local cart or ID exists.
     */
    private fun showInvalidCouponError() {
        cartEventBus.onCouponFailed()
        var errorMesssage=fragmentActivity.getString(R.string.invalid_coupon_code)
        shoppingCartPageViewModel.showCouponError(errorMesssage,localCart?.cartID!!,"","",200, fragmentActivity.getString(R.string.msg_apply_coupon_failure))
        setRefreshing(true)
    }

    /**
     * Result of re-applying a discount code, for example after an applicable code with a zero
     * amount.
     */
    private fun observe3() {
        shoppingCartPageViewModel.getDiscountResult().observe(viewLifecycleOwner) { result ->
            when (result.status) {
                ResourceStatus.SUCCESS -> {
                    cartEventBus.onCouponApplied()
                    val discount = Cart.getDiscount()
                    shoppingCartPageViewModel.setDiscount(discount, true)
                    refreshUi()
                    refreshCartItems()
                }
                ResourceStatus.ERROR -> {
                    cartEventBus.onCouponFailed()
                    setRefreshing(true)
                    // A failed re-apply clears the stored discount code, so later screens do not
                    // carry it.
                    AppSession.discountCode = ""
                }
                ResourceStatus.LOADING -> {

                }
                else -> {
                    hideProgress()
                }
            }
        }
    }
}
