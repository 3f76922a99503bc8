/*
 * Declares what the cart's rows, bridge and sheets can ask of the cart screen. The implementer
 * provides the core methods. Each on* method has a default that forwards to its core method with
 * the same arguments, so a row calling onRemoveItem ends up in removeCartItem. An implementer only
 * needs to override the on* methods to change that routing.
 */
package lansaza.android.app.cart

import android.view.View
import ecommerce.plobalapps.shopify.model.CartUpdate
import lansaza.android.app.databinding.CartFooterBinding
import lansaza.android.app.databinding.IntegrationViewBinding
import org.json.JSONObject
import privaza.android.baselib.listeners.OnTaskCompletedListener
import privaza.android.baselib.model.ShoppingCartItem

/**
 * What the cart's rows, its web views' bridge and its sheets ask of the cart screen. The on* names
 * are the rows' words for the same requests.
 */
interface CartActionListener {
    fun openCheckout(checkoutUrl: String)
    /**
     * When left out, quantity defaults to 0, fromUserAction to an empty string and isFromUpdate to
     * false.
     */
    fun showCartActionDialog(message: String, action: String, shoppingCartItem: ShoppingCartItem, quantity: Int = 0, fromUserAction: String = "", isFromUpdate: Boolean = false)
    /**
     * Unless isError is passed, the feedback is the non-error kind.
     */
    fun playHapticFeedback(view: View?, isError: Boolean = false)
    fun bindFooter(totalAmount: Float, viewFooterBinding: CartFooterBinding)
    fun removeCartItem(shoppingCartItem: ShoppingCartItem)
    fun addCartItemWithAttributes(cartItemVariantId: String, customAttributes: LinkedHashMap<String, String>, quantityValue: Int, productType: String, treatAsOffer: Boolean)
    fun updateCartItem(shoppingCartItem: ShoppingCartItem, quantity: Int, fromUserAction: String, isFromUpdate: Boolean)
    fun moveToFavorites(cartItem: ShoppingCartItem)
    fun openFavoritesPage(paymentAmount: Float)
    fun showCouponSheet()
    fun showRemoveCouponWarning(message: String)
    fun applyCoupon(couponCode: String)
    fun refreshCart(showProgressBar: Boolean)
    fun applyCartResponse(cartResponse: CartUpdate?, showProgressBar: Boolean)
    fun logCartEvent()
    fun renderBodyIntegrations(cartBodyBinding: IntegrationViewBinding)
    fun notifyObservers(nativeObserverName: String, updateAnyObserver: OnTaskCompletedListener?)
    fun handleCartUpdate(action: String, details: JSONObject, message: String)
    fun openWebDialog(url: String)
    fun openFeatureActivity(details: JSONObject)
    fun onPlaceOrder()
    fun showMessage(message: String?)
    fun onCheckoutClicked(total: Float)
    fun onCouponStatusChanged(applied: Boolean)

    /**
     * Passes the same isError flag through to the haptic feedback.
     */
    fun onViewClicked(view: View, isError: Boolean = false) = playHapticFeedback(view, isError)
    fun onRemoveItem(item: ShoppingCartItem) = removeCartItem(item)
    /**
     * Forwards all four values unchanged, so the update sees the same user-action tag and update
     * flag the row sent.
     */
    fun onUpdateQuantity(item: ShoppingCartItem, quantity: Int, fromUserAction: String, isFromUpdate: Boolean) =
        updateCartItem(item, quantity, fromUserAction, isFromUpdate)
    /**
     * Hands the dialog the item, the quantity and the flags of the update that could not be sent,
     * so it has everything that update carried.
     */
    fun onNetworkUnavailable(message: String, action: String, item: ShoppingCartItem, quantity: Int, fromUserAction: String, isFromUpdate: Boolean) =
        showCartActionDialog(message, action, item, quantity, fromUserAction, isFromUpdate)
    fun onSaveForLater(item: ShoppingCartItem) = moveToFavorites(item)
    /**
     * The total and the footer binding go to bindFooter in the same order.
     */
    fun onOrderTotalCalculated(total: Float, footer: CartFooterBinding) = bindFooter(total, footer)
    fun onRemoveCouponClicked(message: String) = showRemoveCouponWarning(message)
    fun onIntegrationViewBound(binding: IntegrationViewBinding) = renderBodyIntegrations(binding)
    /**
     * Only opens the coupon sheet; the code the user enters arrives later through applyCoupon.
     */
    fun onApplyCouponClicked() = showCouponSheet()
}
