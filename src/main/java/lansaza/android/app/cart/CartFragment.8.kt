package lansaza.android.app.cart

import android.app.AlertDialog
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils
import android.view.HapticFeedbackConstants
import android.view.View
import androidx.activity.result.ActivityResultLauncher
import androidx.core.content.ContextCompat
import lansaza.android.app.R
import lansaza.android.app.activities.LoginActivity
import lansaza.android.app.activities.MainActivityContainer
import lansaza.android.app.adapter.AnalyticsTracker
import lansaza.android.app.databinding.CartFooterBinding
import lansaza.android.app.databinding.FragmentCartBinding
import lansaza.android.app.fragments.BaseAppFragment
import ecommerce.privaza.shopify.api.CartResponse
import ecommerce.privaza.shopify.buy3.model.Checkout
import ecommerce.privaza.shopify.common.SDKUtility
import ecommerce.privaza.shopify.common.Utility
import org.json.JSONObject
import privaza.android.baselib.model.IntegrationsModel
import privaza.android.baselib.model.LocalCart
import privaza.android.baselib.model.PaymentOptionsModel
import privaza.android.baselib.model.ShoppingCartItem
import privaza.android.baselib.utils.AppConfig
import privaza.android.baselib.prefs.CartItemHelper
import privaza.android.baselib.prefs.LocalStorage
import kotlin.math.roundToInt

class CartFragment : BaseAppFragment(), View.OnClickListener, CartActionListener {


    private var paymentAmount: Float = 0f
    private var sdkUtility: SDKUtility? = null
    private var hasSellingPlan = false
    private var hasGiftCard = false
    private lateinit var fragmentCartBinding: FragmentCartBinding
    private lateinit var webViewRequest: ActivityResultLauncher<Intent>
    private lateinit var loginFavRequest: ActivityResultLauncher<Intent>
    private var actionPending = false
    private var pendingItem: ShoppingCartItem? = null
    private val cartEventBus = CartEventBus(this)
    private var integrations: ArrayList<IntegrationsModel>? = null
    private var utility: Utility? = null
    private var localCart: LocalCart? = null
    private lateinit var shoppingCartPageViewModel: ShoppingCartPageViewModel
    private var mShoppingCartItems = ArrayList<ShoppingCartItem>()

    inner class OnLoadRunnable : Runnable {
        override fun run() {
            notifyObservers("onload", null)
        }
    }

    /**
     * This method is used to open payment activity
     */
    private fun openCheckout(isFromBuyNow: Boolean) {
        try {
            val paymentOptionsModel = PaymentOptionsModel().apply {
                name = "Other"
                id = "other"
            }
            // The payment option is saved against the checkout id only for a normal cart checkout
            // that already has a checkout.
            if (!isFromBuyNow && sdkUtility!!.getCheckoutNew() != null) {
                AppConfig.isCheckoutUpdated = false
                settings.savePaymentOption(sdkUtility!!.getCheckoutNew().id,
                    paymentOptionsModel
                )
            }
            val screenObj = JSONObject().apply {
                put("feature_name", fragmentActivity.getString(R.string.title_checkout))
                put("container_id", "1")
            }

            val elementJson = JSONObject().apply {
                put(
                    "webview_url",
                    sdkUtility?.getCart()?.webUrl
                )
            }
            // The cart web URL is attached only for buy-now or selling-plan checkouts; other
            // checkouts open without a preset URL.
            if (isFromBuyNow || hasSellingPlan) {
                screenObj.put("elements_json", elementJson)
            }

            val intent = Intent(requireActivity().applicationContext, MainActivityContainer::class.java)
                .apply {
                    putExtra("feature_details", screenObj.toString())
                    putExtra("payment_amount", paymentAmount)
                    putExtra("orderId", "0")
                    putExtra(
                        fragmentActivity.getString(R.string.tag_payment_model),
                        paymentOptionsModel as Parcelable
                    )
                    // The buy-now flag passed on is always false, whatever isFromBuyNow is.
                    putExtra(fragmentActivity.getString(R.string.tag_is_from_buy_now),
                    false)
                }
            // The container is started through the result launcher so the fragment is told when
            // checkout returns.
            webViewRequest.launch(intent)
            fragmentActivity.overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun openCheckout(checkoutUrl: String) {
        openCheckoutUrl(checkoutUrl)
    }

    /**
     * Shows a dialog that lets the user retry a failed cart action
     */
    override fun showCartActionDialog(
        message: String,
        actionButton: String,
        shoppingCartItem: ShoppingCartItem,
        action: Int,
        fromUserAction: String,
        isFromUpdate: Boolean
    ) {
        try {
            performHaptic(view, HapticFeedbackConstants.CONTEXT_CLICK)
            AnalyticsTracker.logEvent("CarPg-showNoInternetPopup")
            val alertDialog = AlertDialog.Builder(fragmentActivity)
            alertDialog.setTitle(fragmentActivity.getString(R.string.dialog_update_cart_alert))
            // The dialog cannot be dismissed by tapping outside, so the user must pick Retry or
            // OK.
            alertDialog.setCancelable(false)
            alertDialog.setMessage(message)
            alertDialog.setPositiveButton(fragmentActivity.getString(R.string.btn_retry)
            ) { dialog, which ->
                when (actionButton) {
                    "update" -> updateCartItem(shoppingCartItem, action, fromUserAction, isFromUpdate)
                    "remove" -> editCartItem(shoppingCartItem)
                    "move to favorites" -> moveToFavorites(shoppingCartItem)
                    else -> {}
                }
                dialog.dismiss()
            }
            alertDialog.setNegativeButton(fragmentActivity.getString(R.string.Ok)
            ) { dialog, which -> dialog.dismiss() }
            alertDialog.create().show()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Plays haptic feedback for the given state
     */
    override fun updateViewVisibility(view: View?, enable: Boolean) {
        if (!enable)
            performHaptic(view, HapticFeedbackConstants.CONTEXT_CLICK)
        else{
            // The reject haptic exists only from Android R, so on older versions enabling plays no
            // feedback.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                performHaptic(view, HapticFeedbackConstants.REJECT)
            }
        }
    }

    /**
     * method to bind footer view
     */
    override fun bindFooter(totalAmount: Float, viewFooterBinding: CartFooterBinding) {
        // The flag is reset before scanning so that removing the last subscription item clears it
        // on the next bind.
        hasSellingPlan = false
        paymentAmount = totalAmount
        for (cartItem in mShoppingCartItems) {
            cartItem.quantity
            val selling_plan_id = cartItem.selling_plan_id
            // Any item with a non-empty selling plan id marks the whole cart as having a selling
            // plan.
            if ((selling_plan_id != null) && (selling_plan_id.isNotEmpty())) {
                hasSellingPlan = true
            }
        }
        // Gift cards are hidden whenever a selling plan is present; otherwise they are shown only
        // when gift cards are enabled, and visibility is left as it was when neither holds.
        if (hasSellingPlan) {
            viewFooterBinding.giftCardLayout.visibility = View.GONE
            viewFooterBinding.giftCardDivider.visibility = View.GONE
        } else if (hasGiftCard) {
            viewFooterBinding.giftCardLayout.visibility = View.VISIBLE
            viewFooterBinding.giftCardDivider.visibility = View.VISIBLE
        }

        updateCartSummary(totalAmount)
        viewFooterBinding.footerLayout.visibility = View.VISIBLE
    }

    /**
     * Shows the cart's item count and total
     */
    private fun updateCartSummary(totalAmount: Float) {
        var total = totalAmount
        // A total of zero or below is treated as not yet known and is recalculated from the items
        // instead of being shown as zero.
        if (total <= 0) {
            total = calculateTotal(mShoppingCartItems)
        }
        fragmentCartBinding.apply {
            cartSummaryLayout.visibility = View.VISIBLE
            txtItemsCount.text = String.format(
                fragmentActivity.getString(R.string.msg_items_count),
                CartItemHelper.getCartSize(localCart))

            txtTotal.text = String.format(
                fragmentActivity.getString(R.string.msg_total_tems_count),
                settings.formatPrice(total.toString(), "cart.total"))
        }

        fragmentCartBinding.apply {
            bottomLayout.setBackgroundColor(ContextCompat.getColor(fragmentActivity,
                R.color.solid_style_background_color
            ))
            checkoutLayout.visibility = View.VISIBLE
            totalLayout.visibility = View.VISIBLE
            dividerView.visibility = View.VISIBLE
            emptyCartLayout.visibility = View.GONE
        }
    }

    /**
     * Re-applies the saved local discount code, or refreshes the cart when one is due
     */
    private fun refreshLocalDiscount() {
        if (sdkUtility?.getCart() != null) {
            if (sdkUtility?.getLocalDiscount() != null) {
                val discount = sdkUtility?.getLocalDiscount()
                // A saved discount that is not applicable is not re-sent; the cart is only
                // refreshed when a refresh is due.
                if (discount!!.applicable) {
                    val checkoutDiscount = Checkout.appliedDiscount
                    // If the checkout already carries the same applicable code, ignoring case,
                    // nothing is re-applied, which avoids a repeat discount request on every
                    // refresh.
                    if (checkoutDiscount != null && checkoutDiscount.applicable &&
                        checkoutDiscount.code.equals(sdkUtility!!.getLocalDiscount().code,
                            ignoreCase = true)) {
                        return
                    }
                    applyCoupon(couponCode = sdkUtility!!.getLocalDiscount().code)
                } else if (AppConfig.shouldRefreshCart) {
                    refreshCart(true)
                }
            } else {
                if (AppConfig.shouldRefreshCart) {
                    refreshCart(true)
                }
            }
        }
    }

    /**
     * method to remove item from cart
     *
     * @param shoppingCartItem
     */
    override fun editCartItem(shoppingCartItem: ShoppingCartItem) {
        // These flags are set before the request so the result handler can tell which item the
        // pending action belongs to.
        cartChanged = true
        actionPending = true
        pendingItem = shoppingCartItem
        shoppingCartPageViewModel.removeCartItem(localCart?.cartID,
            shoppingCartItem,
            localCart)
    }

    /**
     * Adds an item with custom attributes to the cart
     */
    override fun addCartItemWithAttributes(
        cartItemVariantId: String, customAttributes: LinkedHashMap<String, String>,
        quantityValue: Int, productType: String, treatAsOffer: Boolean
    ) {
        cartChanged = true
        shoppingCartPageViewModel.addCartItem(
            cartItemVariantId,
            customAttributes,
            quantityValue,
            productType,
            localCart,
            treatAsOffer,
        )
    }

    /**
     * update cart item quantity
     */
    override fun updateCartItem(
        shoppingCartItem: ShoppingCartItem,
        action: Int,
        fromUserAction: String,
        isFromUpdate: Boolean
    ) {
        // The item is recorded as pending before the request starts, so a failure can offer a
        // retry for the same item.
        actionPending = true
        pendingItem = shoppingCartItem
        cartChanged = true
        shoppingCartPageViewModel.updateCartItem(localCart?.cartID,
            shoppingCartItem,
            action,
            localCart,
            isFromUpdate)
    }

    /**
     * Moves a cart item to the favourites list, asking the user to log in when required
     */
    override fun moveToFavorites(cartItem: ShoppingCartItem) {
        if (internetChecker.isConnected()) {
            if (AppConfig.Favorites.loginRequired) {
                // Both a logged-in flag and a loaded customer are needed; either one missing sends
                // the user to log in first.
                if (utility!!.IsUserLoggedIn() && SDKUtility.getCustomer() != null) {
                    addToFavorites(cartItem)
                } else {
                    val intent = Intent(requireContext(), LoginActivity::class.java).apply {
                        putExtra("is_guest_login", false)
                        putExtra("isFromPlaceOrder", true)
                        putExtra(
                            fragmentActivity.getString(R.string.tag_analytics_macro_source_screen),
                            fragmentActivity.getString(R.string.tag_analytics_cart)
                        )
                    }
                    // The launcher is used only while the fragment is attached, since launching
                    // from a detached fragment would throw.
                    if (isAdded) {
                        loginFavRequest.launch(intent)
                    }
                    requireActivity().overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out)
                }
            } else {
                addToFavorites(cartItem)
            }
        } else {
            val msg = fragmentActivity.getString(R.string.internet_unavailble)
            // Offline, the retry dialog is shown with the favourites action so Retry runs
            // moveToFavorites again.
            showCartActionDialog(msg, "move to favorites", cartItem)
        }
    }

    private fun addToFavorites(item: ShoppingCartItem) {
        // The item is removed from the cart first, even if adding it to the wishlist fails below.
        editCartItem(item)
        try {
            // A missing variant id becomes an empty string so the wishlist lookup and the
            // product's selected variant always get a non-null value.
            val variantId = if (!TextUtils.isEmpty(item.variant_id)) {
                item.variant_id
            } else {
                ""
            }

            val localStorage = LocalStorage.getInstance(requireContext())
            item.product.selectedVariantId = variantId

            val status = localStorage.getWishlistIndex(item.product, variantId)

            // Only a product not yet in the wishlist, index -1, is sent to the host, so duplicates
            // are never added.
            if (status == -1) {
                val data = android.os.Bundle().apply {
                    putString("TAG", fragmentActivity.getString(R.string.add))
                    // The variant key is left out when there is no variant id, rather than sent as
                    // an empty string.
                    if (!TextUtils.isEmpty(variantId)) {
                        putString("VARIANT", variantId)
                    }
                    putParcelable(
                        fragmentActivity.getString(R.string.wish_list), item.product
                    )
                }
                sendToHost(10, data)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun openFavoritesPage(paymentAmount: Float) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                updateViewVisibility(view)
            }
            AnalyticsTracker.logEvent("CarPg-add_more_favourite_listener-OnClickListener")
            val screenObj = JSONObject().apply {
                put("feature_name", fragmentActivity.getString(R.string.label_favorite))
                put("container_id", "6")
                put("favourite", true)
            }
            val intent = Intent(requireActivity().applicationContext, MainActivityContainer::class.java).apply {
                putExtra("payment_amount", paymentAmount)
                putExtra("feature_details", screenObj.toString())
            }
            startActivity(intent)
            requireActivity().overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out)
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Shows the cart event sheet unless it is already added
     */
    override fun checkForUpdate() {
        // The sheet is shown only when not already added, so repeated calls never stack two
        // copies.
        if (!cartEventBus.isAdded) cartEventBus.show(childFragmentManager, "CarPg-")
    }

    override fun showRemoveCouponWarning(couponCode: String) {
        try {
            AnalyticsTracker.logEvent("CarPg-showRemoveCouponWarningPopup")
            androidx.appcompat.app.AlertDialog.Builder(fragmentActivity)
                .setTitle(fragmentActivity.getString(R.string.dialog_update_cart_alert))
                .setMessage(couponCode)
                .setPositiveButton(android.R.string.ok) { dialog, which ->
                    AppConfig.showCouponWarning = false
                    refreshCart(true)
                }
                .setNegativeButton(android.R.string.cancel) { dialog, which -> dialog.dismiss() }
                .show()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private var couponSuffix: String? = ""
    private var couponInput = ""
    private var pendingCouponCode = ""

    override fun applyCoupon(couponCode: String) {
        // The code as given is kept before the suffix is added; couponInput holds the value
        // actually sent.
        pendingCouponCode = couponCode
        couponInput = couponCode

        // A suffix is appended only when the code does not already contain it, so retrying a code
        // that came back with the suffix does not double it.
        if (!TextUtils.isEmpty(couponSuffix)) {
            if (!couponInput.contains(couponSuffix!!)) {
                couponInput += couponSuffix
            }
        }
        requestCouponUpdate(couponInput)
    }

    private fun requestCouponUpdate(couponCode: String) {
        val couponCodes = ArrayList<String>()
        couponCodes.add(couponCode)
        shoppingCartPageViewModel.applyDiscountCodes(localCart?.cartID,
            localCart,
            couponCodes)
    }

    /**
     * Used to refresh cart
     */
    override fun refreshCart(showProgressBar: Boolean) {
        // An empty code list is sent on purpose: the same discount call with no codes refreshes
        // the cart without applying a coupon.
        val couponCodes = ArrayList<String>()
        // Only a refresh that shows progress clears the pending-refresh flag; a silent refresh
        // leaves it set so a later visible refresh still runs.
        if (showProgressBar) {
            AppConfig.shouldRefreshCart = false
        }
        shoppingCartPageViewModel.applyDiscountCodes(localCart?.cartID,
            localCart,
            couponCodes)
    }

    override fun applyCartResponse(
        cartResponse: CartResponse?,
        showProgressBar: Boolean
    ) {
        shoppingCartPageViewModel.updateCart(cartResponse, localCart)
    }

    override fun showInstallDialog() {
        var price: String?
        var pId = ""
        var q = 0
        for (cartItem in mShoppingCartItems) {
            val item = cartItem.product
            val quantity = cartItem.quantity
            val prCd = item.product_id
            val variant = utility!!.getVariantByVariantId(cartItem.variant_id, item.variantList)
            // A price of zero or below falls back to the original price, so the logged value is
            // never a zero sale price.
            price = if (variant.getPrice() > 0) {
                variant.getPrice().toString()
            } else {
                variant.getOriginal_price().toString()
            }
            price = settings.formatAmount(price)
            q += quantity
            // Each item adds a segment like pId_12_p_4.99_q_2; only the first has no leading
            // underscore.
            pId = if (pId.isEmpty()) pId + "pId_" + prCd + "_p_" + price + "_q_" + quantity
            else pId + "_pId_" + prCd + "_p_" + price + "_q_" + quantity
        }
        // The event is logged only for a non-empty cart; the amount is rounded, so 19.6 is sent as
        // 20.
        if (pId.isNotEmpty())
            settings.logCartEvent(fragmentActivity, paymentAmount.roundToInt(), q, mShoppingCartItems.size)
    }

    companion object {
        /**
         * This flag is shared by all instances and survives the fragment being recreated.
         */
        var cartChanged = false
    }
}
