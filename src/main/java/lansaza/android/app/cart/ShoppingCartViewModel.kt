package lansaza.android.app.cart

import android.os.Bundle
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.shopify.buy3.Storefront
import ecommerce.plobalapps.shopify.buy3.model.Checkout
import ecommerce.plobalapps.shopify.buy3.model.Discount
import ecommerce.plobalapps.shopify.common.CartService
import ecommerce.plobalapps.shopify.common.SDKUtility
import ecommerce.plobalapps.shopify.model.CartUpdate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import lansaza.android.app.R
import org.json.JSONObject
import privaza.android.baselib.model.IntegrationsModel
import privaza.android.baselib.model.LocalCart
import privaza.android.baselib.model.ProductModel
import privaza.android.baselib.model.ShoppingCartItem
import privaza.android.baselib.model.integrations.CartLocalDeliveryModel
import privaza.android.baselib.prefs.AppConfig

/**
 * The cart screen's state. Each request runs through CartService off the main thread, against the
 * storefront cart, and its result is posted to the LiveData the screen observes: the cart after a
 * load or sync ([getCart]) or after a line change ([cartState]), the lines to show
 * ([getCartItems]), the coupon results, and what blocks the checkout ([getCartErrors]).
 */
class ShoppingCartViewModel(private val cartService: CartService) : ViewModel() {

    /**
     * Work runs on the IO dispatcher, which is why results are posted with postValue; the scope is
     * cancelled in onCleared.
     */
    private val scope = CoroutineScope(Dispatchers.IO)
    private val context = cartService.context
    private val cart = MutableLiveData<Resource<Any>>()
    private val state = MutableLiveData<Resource<Any>>()
    private val lineChanges = MutableLiveData<Resource<*>>()
    private val items = MutableLiveData<Resource<List<ShoppingCartItem>>>()
    private val itemsState = MutableLiveData<Resource<*>>()
    private val userErrors = MutableLiveData<Resource<*>>()
    private val cartSync = MutableLiveData<Resource<ArrayList<ShoppingCartItem>>>()
    private val cartLoad = MutableLiveData<Resource<ArrayList<ShoppingCartItem>>>()
    private val couponResult = MutableLiveData<Resource<Any>>()
    private val discountResult = MutableLiveData<Resource<*>>()
    private val cartErrors = MutableLiveData<Resource<CartError>>()
    /**
     * The lines to check out, posted when place order finds nothing blocking.
     */
    private val checkout = MutableLiveData<Any>()
    private val deliveryTimes = MutableLiveData<Resource<ArrayList<String>>>()
    val footerProducts = MutableLiveData<Resource<ArrayList<Pair<ArrayList<ProductModel>, IntegrationsModel>>>>()
    val products = MutableLiveData<Resource<ArrayList<ProductModel>>>()

    fun getCart(): LiveData<Resource<Any>> = cart
    fun cartState(): LiveData<Resource<Any>> = state
    fun getLineChanges(): LiveData<Resource<*>> = lineChanges
    fun getCartItems(): LiveData<Resource<List<ShoppingCartItem>>> = items
    fun getCartItemsState(): LiveData<Resource<*>> = itemsState
    fun getUserErrors(): LiveData<Resource<*>> = userErrors
    fun getCartSync(): LiveData<Resource<ArrayList<ShoppingCartItem>>> = cartSync
    fun getCartLoad(): LiveData<Resource<ArrayList<ShoppingCartItem>>> = cartLoad
    fun getCouponResult(): LiveData<Resource<Any>> = couponResult
    fun getDiscountResult(): LiveData<Resource<*>> = discountResult
    fun getCartErrors(): LiveData<Resource<CartError>> = cartErrors
    fun utilityLiveData(): LiveData<*> = checkout
    fun getDeliveryTimes(): LiveData<Resource<ArrayList<String>>> = deliveryTimes

    private fun cartId() = LocalCart.getInstance().cartID

    /**
     * An exception gives its message; any other value, such as a Checkout the storefront judged
     * not applicable, gives its text; null gives null.
     */
    private fun failure(e: Any?) = (e as? Exception)?.message ?: e?.toString()

    /** The cart's lines as the local cart now holds them (EMPTY for none). */
    private fun postItems() {
        val list = cartService.getShoppingCartItems()
        items.postValue(if (list.isEmpty()) Resource.empty() else Resource.success(list))
    }

    /**
     * Sends the lines to the storefront cart (creating it when there is no cart id yet) and posts
     * the cart to [target], then the lines (with no lines and no cart, only the lines). When an
     * existing cart cannot be updated, it is forgotten and its lines go to [getCartLoad], to be
     * synced into a new one.
     */
    private suspend fun send(target: MutableLiveData<Resource<Any>>, cartId: String?, list: List<ShoppingCartItem>): Boolean {
        val result = try {
            // With no cart id and no lines, nothing is sent: the result is null and only the lines
            // are posted.
            if (cartId.isNullOrEmpty()) (if (list.isEmpty()) null else cartService.executeCreateCart(list))
            else cartService.executeAddUpdateCart(list, cartId)
        } catch (e: Exception) {
            e
        }
        // Anything but a Checkout or null counts as a failure: a caught exception or some other
        // answer.
        if (result !is Checkout && result != null) {
            target.postValue(Resource.error(result, failure(result)))
            // Only an exception on an existing cart drops its id; any other failed answer keeps
            // it.
            if (!cartId.isNullOrEmpty() && result is Exception) {
                // The empty id makes the next send create a new cart.
                LocalCart.getInstance().cartID = ""
                cartLoad.postValue(Resource.error(ArrayList(list), failure(result)))
            }
            return false
        }
        if (result != null) target.postValue(Resource.success(result))
        postItems()
        val error = LocalCart.getInstance().userError
        // A user error is reported only for an existing cart, and it is cleared every time so it
        // is never reported twice.
        if (error != null && !cartId.isNullOrEmpty()) userErrors.postValue(Resource.error(error, error.message))
        LocalCart.getInstance().userError = null
        return true
    }

    fun updateCart(items: ArrayList<ShoppingCartItem>, cartId: String?) {
        // Loading is posted before the request starts, so the screen sees it ahead of the result.
        cart.postValue(Resource.loading())
        scope.launch { send(cart, cartId, items) }
    }

    fun updateCart(items: ArrayList<ShoppingCartItem>) = updateCart(items, cartId())

    /**
     * The empty id always makes a new cart.
     */
    fun createCart(items: ArrayList<ShoppingCartItem>) = updateCart(items, "")

    /** Re-sends every line of the cart. */
    fun requestCart() = updateCart(cartService.getShoppingCartItems())

    /** Changes the local lines with [edit], then brings the storefront cart in line with them. */
    private fun change(cartId: String?, edit: suspend () -> Unit) {
        state.postValue(Resource.loading())
        scope.launch {
            // The edit finishes before the lines are read, so the send carries the change.
            edit()
            // lineChanges hears only of changes that reached the storefront, and carries the cart
            // id they used.
            if (send(state, cartId, cartService.getShoppingCartItems())) lineChanges.postValue(Resource.success(cartId))
        }
    }

    fun updateCartItem(cartId: String?, item: ShoppingCartItem, quantity: Int, localCart: LocalCart?, isFromUpdate: Boolean) =
        change(cartId) { cartService.updateCartItem(item, quantity, false) }

    /**
     * Removing a line is setting its quantity to 0.
     */
    fun removeCartItem(cartId: String?, item: ShoppingCartItem, localCart: LocalCart?) = updateCartItem(cartId, item, 0, localCart, false)

    /**
     * When no product is found for the variant, nothing is added, but the cart is still sent.
     */
    fun addCartItem(variantId: String, attributes: LinkedHashMap<String, String>, quantity: Int, productType: String, localCart: LocalCart?, treatAsOffer: Boolean) =
        change(localCart?.cartID) { cartService.fetchProductByVariantId(variantId, attributes, quantity, productType)?.let { cartService.addItem(it, false) } }

    /** The lines a web view added, changed and removed. */
    fun updateCart(update: CartUpdate?, localCart: LocalCart?) =
        change(localCart?.cartID) { cartService.webViewComplexCartUpdate(update?.addItems, update?.updateItems, update?.deleteItems) }

    /** A hook's answer that carries a cart: its items join the cart. */
    fun handleCartJson(json: JSONObject) = change(cartId()) { cartService.parseData(json) }

    /**
     * Only isSync 1 counts as synced; any other value makes a line unsynced.
     */
    fun hasUnsyncedItems(items: ArrayList<ShoppingCartItem>) = items.any { it.isSync != 1 }

    /** Lines that are all synced, shown as they are (no storefront cart yet). */
    fun saveLocalItems(list: ArrayList<ShoppingCartItem>) = items.postValue(if (list.isEmpty()) Resource.empty() else Resource.success(list))

    /** Lines that are all synced with the storefront cart [cartId]. */
    fun saveItems(list: ArrayList<ShoppingCartItem>, cartId: String?) {
        // The cart id is stored before the lines are posted.
        LocalCart.getInstance().cartID = cartId
        saveLocalItems(list)
    }

    fun fetchCartItems() {
        // This runs on the caller's thread; the success carries no data, and the lines come
        // through getCartItems.
        itemsState.postValue(Resource.loading<Any>())
        postItems()
        itemsState.postValue(Resource.success(null))
    }

    /** The lines that the storefront still sells, to be sent again. */
    fun syncCartItems(list: ArrayList<ShoppingCartItem>) {
        scope.launch {
            cartSync.postValue(try {
                Resource.success(cartService.sendOnlyAvailableProducts(list))
            } catch (e: Exception) {
                // The error carries the list that was handed in.
                Resource.error(list, e.message)
            })
        }
    }

    /**
     * Sets the cart's discount codes (none: the cart's codes are removed). The first code, as the
     * storefront judged it, becomes the cart's discount.
     */
    fun applyDiscountCodes(cartId: String?, localCart: LocalCart?, codes: ArrayList<String>) {
        scope.launch {
            val result = try {
                cartService.executeCartCouponUpdate(cartId, codes)
            } catch (e: Exception) {
                e
            }
            if (result is Checkout) {
                // The discount is set only when codes were sent; removing codes leaves it as it
                // was, and a cart without codes sets null.
                if (codes.isNotEmpty()) Checkout.setDiscount(result.discountCodes?.firstOrNull())
                couponResult.postValue(Resource.success(result, if (codes.isEmpty()) "Discount codes removed" else "Discount code sent"))
                postItems()
            } else {
                // The error carries the exception or the answer that was not a Checkout.
                couponResult.postValue(Resource.error(result, failure(result)))
            }
        }
    }

    /** Sends the code again; it counts once the storefront finds it applicable. */
    fun applyDiscountCode(code: String) {
        scope.launch {
            val result = try {
                cartService.executeCartCouponUpdate(cartId(), listOf(code))
            } catch (e: Exception) {
                e
            }
            val discount = (result as? Checkout)?.discountCodes?.firstOrNull()
            // A code that is missing or not applicable is posted as an error, with the Checkout as
            // its data and as its message.
            if (discount != null && discount.applicable) {
                Checkout.setDiscount(discount)
                discountResult.postValue(Resource.success(result))
                postItems()
            } else {
                discountResult.postValue(Resource.error(result, failure(result)))
            }
        }
    }

    /** Records the code the cart's footer shows as applied (none unless [applied]). */
    fun setDiscount(discount: Discount?, applied: Boolean) {
        // The code is recorded only when applied and present, and cleared otherwise; analytics go
        // out for any present discount.
        AppConfig.applied_coupon_code = if (applied && discount != null) discount.code else ""
        if (discount != null) cartService.sendCleverTapDiscountCouponAnalytics(discount, applied)
    }

    fun logCartError(tag: String, cartId: String, code: String, path: String, httpCode: Int, message: String?) =
        cartService.sendCartAPIFailed(tag, cartId, code, path, httpCode, message ?: "")

    fun reportWebError(tag: String, url: String, code: String, description: String?) =
        cartService.sendWebviewFailedToLoadAnalytics(tag, url, code, description ?: "")

    fun trackCartView(bundle: Bundle) = cartService.sendCartViewedAnalytics(bundle)

    fun hasPendingCheckout() = SDKUtility.getInstance(context).checkoutNew != null

    fun isCheckoutCompleted() = AppConfig.isCheckoutCompleted

    fun hasUnavailableProducts() = cartService.isNotAvailableProduct(cartService.getShoppingCartItems())

    /**
     * Place order: a cart with lines not yet synced, out of stock or at quantity 0 cannot go to
     * checkout ([getCartErrors]); any other goes on to checkout ([utilityLiveData]).
     */
    fun onPlaceOrder() {
        scope.launch {
            val error = when {
                // The checks run in this order and the first match wins: a cart with unsynced and
                // out-of-stock lines reports unsynced.
                cartService.isUnSyncedItemAvailable() -> CartError(CartErrorType.UN_SYNCED_ITEM_AVAILABLE) to R.string.cart_unsynced_items
                cartService.isOutOfStockItemAvailable() -> CartError(CartErrorType.OUT_OF_STOCK_ITEM_AVAILABLE) to R.string.cart_out_of_stock_items
                cartService.isQuantityZeroPresent() -> CartError(CartErrorType.ZERO_QUANTITY_PRESENT) to R.string.cart_zero_quantity_items
                else -> null
            }
            // The checkout gets the current lines.
            if (error == null) checkout.postValue(cartService.getShoppingCartItems())
            else cartErrors.postValue(Resource.error(error.first, context.getString(error.second)))
        }
    }

    fun fetchDeliveryTimes(model: IntegrationsModel) {
        deliveryTimes.postValue(Resource.loading())
        scope.launch {
            val times = cartService.localDeliveryIntegrationRequest(model)
            // A null answer or a false flag posts an error with an empty message.
            if (times != null && times.first) {
                // Set on the main thread, after the date picker's handler has cleared the old times.
                withContext(Dispatchers.Main) {
                    (model.detailsObject as? CartLocalDeliveryModel)?.timeListArrayList = times.second
                    deliveryTimes.value = Resource.success(times.second)
                }
            } else {
                deliveryTimes.postValue(Resource.error(null, ""))
            }
        }
    }

    /** The products each recommendation block of the footer shows for the cart's products. */
    fun loadFooterIntegrations(integrations: ArrayList<IntegrationsModel>?, productIds: String) {
        scope.launch {
            val rows = ArrayList<Pair<ArrayList<ProductModel>, IntegrationsModel>>()
            // Only these block types are asked for, one request at a time, in the order given.
            for (model in integrations.orEmpty().filter { it.type in listOf("Upsell", "Related", "CrossSell", "nosto", "BoughtTogether") }) {
                val found = cartService.productRecommendationIntegrationRequest(model, productIds)
                // A block that finds no products still gets a row, with an empty list.
                rows.add(Pair(found.first ?: arrayListOf(), found.second))
            }
            // EMPTY when no integration has one of these types.
            footerProducts.postValue(if (rows.isEmpty()) Resource.empty() else Resource.success(rows))
        }
    }

    /** The products' prices and metafields, from the storefront. */
    fun setProductsForCart(list: ArrayList<ProductModel>, metafields: ArrayList<Storefront.HasMetafieldsIdentifier>) {
        scope.launch {
            products.postValue(try {
                // A copy of the list is sent, and a null answer falls back to the list handed in.
                Resource.success(cartService.fetchProductsMetaFieldsAndPrice(ArrayList(list), metafields) ?: list)
            } catch (e: Exception) {
                Resource.error(list, e.message)
            })
        }
    }

    fun refreshLimespotConfig() {
        scope.launch {
            cartService.handleLimeSpotAuthenticationRequest()
            // The fetching flag is cleared once the request returns.
            AppConfig.limespot.isFetching = false
        }
    }

    override fun onCleared() {
        // Requests still running when the view model is cleared are cancelled.
        scope.cancel()
    }

    /**
     * It builds a ShoppingCartViewModel whatever class is asked for.
     */
    class Factory(private val cartService: CartService) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = ShoppingCartViewModel(cartService) as T
    }
}
