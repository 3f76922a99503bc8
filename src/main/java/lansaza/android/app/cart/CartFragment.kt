package lansaza.android.app.cart

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.os.Messenger
import android.view.View
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.ViewModelProvider
import lansaza.android.app.R
import lansaza.android.app.core.AppConfig
import lansaza.android.app.core.CartSettings
import lansaza.android.app.databinding.CartFooterBinding
import lansaza.android.app.databinding.FragmentCartBinding
import lansaza.android.app.databinding.IntegrationViewBinding
import lansaza.android.app.fragments.BaseAppFragment
import com.google.gson.Gson
import com.shopify.buy3.Storefront
import ecommerce.privaza.shopify.buy3.model.Cart
import ecommerce.privaza.shopify.common.CartService
import ecommerce.privaza.shopify.common.SDKUtility
import ecommerce.privaza.shopify.common.Utility
import java.util.ArrayList
import java.util.HashMap
import org.json.JSONObject
import privaza.android.baselib.model.ImageConfigModel
import privaza.android.baselib.model.IntegrationsModel
import privaza.android.baselib.model.LocalCart
import privaza.android.baselib.model.OrderDetailsItemModel
import privaza.android.baselib.model.ShoppingCartItem
import privaza.android.baselib.model.UserErrors
import privaza.android.baselib.utils.CartUtils
import privaza.android.baselib.utils.Constants

class CartFragment : BaseAppFragment, View.OnClickListener, CartActionListener {

    private var cartActivity: ActivityCallback? = null
    private lateinit var fragmentCartBinding: FragmentCartBinding
    private var footerBinding: CartFooterBinding? = null
    private var checkoutBinding: IntegrationViewBinding? = null
    private var integrationsList: ArrayList<IntegrationsModel>? = null
    private var bannerIntegrations: ArrayList<IntegrationsModel>? = null
    private var footerIntegrations: ArrayList<IntegrationsModel>? = null
    private var imageConfig: ImageConfigModel? = null
    private var cartType: String? = null
    private var localCart: LocalCart? = null
    private var fieldValues: HashMap<String, String>? = null
    private var cartParams: HashMap<String, String>? = null
    private var checkoutUrl = ""
    private var paymentAmount = 0f
    private var appConfig: AppConfig? = null
    private var loginLauncher: androidx.activity.result.ActivityResultLauncher<Intent>? = null
    private var cartLauncher: androidx.activity.result.ActivityResultLauncher<Intent>? = null
    private var checkoutLauncher: androidx.activity.result.ActivityResultLauncher<Intent>? = null
    private var layoutId: String? = null
    private var flags: HashMap<String, Boolean>? = null
    private var pagePosition: Int = -1
    private var savedState: Bundle? = null
    private var integrationIds: ArrayList<String> = arrayListOf()
    private var bottomMessage = ""
    private var bottomMessageColor = ""
    private var canShowSummary = true
    private var canApply = true
    private var appliedObservers: ArrayList<IntegrationsModel>? = null
    private var utility: Utility? = null
    private var lastClickTime: Long = 0
    private lateinit var shoppingCartPageViewModel: ShoppingCartViewModel
    private var cartItems: ArrayList<ShoppingCartItem> = arrayListOf()
    var sdkUtility: SDKUtility? = null
        private set
    private var cartUpdated = false
    private var cartKey: String = ""
    private var cartEmptyFlag = false
    private var isShopifyCurrency = false
    private var messenger: Messenger? = null
    private var orderItems: ArrayList<OrderDetailsItemModel>? = null
    private var shouldRefresh = false
    private var cartLoaded = false
    private var cartSettings: CartSettings? = null
    private var metafieldIds: ArrayList<Storefront.HasMetafieldsIdentifier> = arrayListOf()
    private var hasSellingPlan = false
    private var hasGiftCard = false
    private var hasDiscountCoupon = false
    private var onLoadRunnable: OnLoadRunnable? = null
    private var uiHandler: Handler? = null
    private var couponSuffix = ""
    private var cartJson: JSONObject? = null
    private var finishOnBack = true
    private var cartCleared = false
    private var couponInput = ""
    private var isRefreshing = false
    private var customAttributes: HashMap<String, String> = hashMapOf()
    private var orderAttributes: HashMap<String, String> = hashMapOf()
    private val cartEventBus = CartEventBus(this)
    private var pendingCouponCode: String = ""
    private var actionPending = false
    private var pendingItem: ShoppingCartItem? = null
    private val checkoutLoginLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            handleCheckoutResult(result)
        }

    constructor() : super()

    /**
     * Stores the layout id; the no-argument constructor leaves it null.
     */
    constructor(layoutId: String) : this() {
        this.layoutId = layoutId
    }

    /**
     * Sets the shared singletons and resets every per-cart collection, so calling it again
     * discards earlier field values, attributes and applied observers. registerForActivityResult
     * is called here, so this must run before the fragment is started.
     */
    private fun initCart() {
        localCart = LocalCart.getInstance()
        utility = Utility.getInstance(fragmentActivity.applicationContext)
        sdkUtility = SDKUtility.getInstance(fragmentActivity.applicationContext)
        appConfig = AppConfig.getInstance()
        flags = hashMapOf()
        fieldValues = hashMapOf()
        cartParams = hashMapOf()
        orderItems = arrayListOf()
        orderAttributes = hashMapOf()
        customAttributes = hashMapOf()
        appliedObservers = arrayListOf()
        // Each cart starts as the primary type.
        cartType = "primary"
        isShopifyCurrency = prefs.getBoolean(
            fragmentActivity.getString(R.string.tag_shopify_currency), false
        )
        messenger = Messenger(CartHandler())
        cartLauncher = createWebViewLauncher()
        // This launcher's result is ignored.
        checkoutLauncher =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { }
        loginLauncher =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
                if (result.data != null && result.data?.getIntExtra("login", 0) == 10) {
                    if (internetChecker.isConnected()) {
                        // With a checkout URL already known the discount is re-applied; otherwise
                        // the utility step runs, and utility must have been set above.
                        if (checkoutUrl.isNotEmpty()) {
                            applyDiscountIfAny(true)
                        } else {
                            applyUtility(utility!!)
                        }
                    } else {
                        showCustomToast(fragmentActivity.getString(R.string.check_internet))
                    }
                }
            }
        // The tag_mobile_discount preference is read into couponSuffix, falling back to "" when
        // unset.
        couponSuffix = prefs.getString(fragmentActivity.getString(R.string.tag_mobile_discount), "")
    }

    private fun setupCheckoutButton() {
        fragmentCartBinding.checkoutButton.root.setOnClickListener { v -> onInstallButtonClicked(v) }
    }

    private fun setupViewModel() {
        shoppingCartPageViewModel = ViewModelProvider(
            this,
            ShoppingCartViewModel.Factory(
                CartService(
                    requireContext()
                )
            )
        )[ShoppingCartViewModel::class.java]
        // Every observer is bound to viewLifecycleOwner, so this must run once the view exists,
        // and each one stops when the view is destroyed.
        observeCartState()
        observeCartResults()
        observeUserErrors()
        observeCartSync()
        observeCartLoadErrors()
        observeCouponResult()
        observeCouponRemoval()
        observeUtility()
        observeDiscount()
        observeCartList()
        observeCartItems()
        observeCartItems2()
    }

    private fun observeCartState() {
        shoppingCartPageViewModel.cartState().observe(viewLifecycleOwner) { resource ->
            when (resource.status) {
                ResourceStatus.SUCCESS -> {
                    // The amount is only computed here; a null result fails as in the rest of the cart flow
                    val discountAmount = sdkUtility?.calculateDiscountAmount(resource.data as Cart)!!
                    refreshCartView()
                    // cartChanged and cartId live in the companion object, so they are shared by
                    // every CartFragment instance; each branch that handles the flag resets it to
                    // false so the toast shows once per change.
                    if (cartChanged) {
                        showCustomToast(cartId)
                        cartChanged = false
                    }
                    // While cartCleared is set, isRefreshing keeps its value and refreshUi is not
                    // called; refreshCartView above still runs.
                    if (!cartCleared) {
                        isRefreshing = false
                        refreshUi()
                    }

                    // A quantity change on a single line is finished here: the pending flag is
                    // cleared before the line items are read, so a later SUCCESS without a new
                    // action falls through to the else branch.
                    if (actionPending && pendingItem !== null) {
                        actionPending = false

                        val cart = resource.data as Cart

                        // Lines are matched by cartLineItemId; if no line matches, pendingItem
                        // keeps its old quantity and is still stored below.
                        for (lineItem in cart.lineItems) {
                            if (lineItem.id == pendingItem?.cartLineItemId) {
                                pendingItem?.setQuantity(lineItem.quantity)
                            }
                        }

                        // With cart sync enabled, the changed item is saved as JSON under
                        // LAST_CART_ITEM_QTY_CHANGE before loadLocalCart runs.
                        if (Constants.CartKeys.isCartSyncEnabled) {
                            prefs.putString(
                                Constants.CartKeys.LAST_CART_ITEM_QTY_CHANGE,
                                Gson().toJson(pendingItem)
                            )
                            loadLocalCart()
                        }
                    } else {
                        if (Constants.CartKeys.isCartSyncEnabled) fetchCartData()
                    }

                }
                ResourceStatus.LOADING -> {
                    showLoadingView()
                }

                ResourceStatus.ERROR -> {
                    // Any error drops the pending quantity action, so a later SUCCESS does not
                    // apply a stale pendingItem.
                    actionPending = false
                    // The match is case-sensitive and only redraws the cart; the local cart is
                    // saved and the error view shown in every error case.
                    if (resource.message?.contains("Notify", ignoreCase = false) == true)
                        refreshCartView()
                    CartUtils.saveLocalCart(localCart)
                    hideLoadingView()
                    fragmentCartBinding.noInternet.visibility = View.VISIBLE
                    cartChanged = false
                    showErrorsIfAny(resource)
                }
                else -> {
                    showCustomToast(resource.message)
                    cartChanged = false
                }
            }
        }
    }

    /**
     * Logs one cart error per resource, picking the tag, code and path from the type of
     * resource.data. Every branch dereferences localCart.cartID with !!, so this must only run
     * after initCart has set localCart and a cart id exists.
     */
    private fun showErrorsIfAny(it: Resource<Any>) {
        when {
            it.data is com.shopify.buy3.k -> {
                val errorTag: String
                val msg: String
                val responseCode: Int
                // Only the k.b subtype carries its own response code; any other k error is logged
                // with 500.
                if (it.data is com.shopify.buy3.k.b) {
                    errorTag = fragmentActivity.getString(R.string.network_Failure)
                    msg = (it.data as com.shopify.buy3.k).message!!
                    responseCode = (it.data as com.shopify.buy3.k.b).a()
                } else {
                    errorTag = fragmentActivity.getString(R.string.network_Failure)
                    msg = (it.data as com.shopify.buy3.k).message!!
                    responseCode = 500
                }
                shoppingCartPageViewModel.logCartError(
                    errorTag, localCart?.cartID!!, "", "",
                    responseCode, msg
                )
            }
            // User errors are logged with HTTP 200 and their own code passed as a string.
            it.data is UserErrors -> {
                val errorTag = fragmentActivity.getString(R.string.user_errors)
                val responseCode: String = (it.data as UserErrors).code.toString()
                val msg: String? = (it.data as UserErrors).message
                // Only the first entry of field is logged as the path; an empty field list throws
                // here.
                val path = (it.data as UserErrors).field[0]
                shoppingCartPageViewModel.logCartError(
                    errorTag, localCart?.cartID!!, responseCode, path,
                    200, msg
                )
            }
            it.data is Exception -> {
                val errorTag = fragmentActivity.getString(R.string.exceptions)
                val msg = (it.data as Exception).message.toString()
                shoppingCartPageViewModel.logCartError(
                    errorTag, localCart?.cartID!!, "0", "", 0,
                    msg
                )
            }
            else -> {
                val errorTag = fragmentActivity.getString(R.string.unknown_error)
                shoppingCartPageViewModel.logCartError(
                    errorTag, localCart?.cartID!!, "", "", 200,
                    it.data.toString()
                )
            }
        }
    }

    private fun observeCartItems2() {
        shoppingCartPageViewModel.cartItems().observe(viewLifecycleOwner) {
            when (it.status) {
                ResourceStatus.SUCCESS -> {
                    // A successful item load marks the cart as updated, tells observers with
                    // cart_update, and clears the shared reloadPending flag.
                    cartUpdated = true
                    notifyObservers("cart_update", null)
                    reloadPending = false
                }
                else -> {}
            }
        }
    }

    companion object {
        var cartChanged = false

        var cartId = ""

        var reloadPending = false
    }

    /**
     * Message codes: 10 is routed to handleCartResponse and 43 to handleWishlistResponse; any
     * other what value is dropped.
     */
    inner class CartHandler : Handler() {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                10 -> handleCartResponse(msg)
                43 -> handleWishlistResponse(msg)
            }
        }
    }

    /**
     * Posted to notify observers with the onload event and no payload.
     */
    inner class OnLoadRunnable : Runnable {
        override fun run() {
            notifyObservers("onload", null)
        }
    }
}
