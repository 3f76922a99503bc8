/*
 * Runs the shopping cart screen. It inflates the cart layout and reads the cart config (flags,
 * integration lists, review settings), then registers view model LiveData observers that switch
 * the screen between loading, empty, error and item states. The cartItems list, orderAttributes
 * and customAttributes are single instances shared by reference with the item adapter and each
 * CartJsBridge, so they are cleared and refilled in place. Integrations from the config become
 * webviews, server hooks, recommendation rows or form fields, and their answers feed back into
 * flags, cartParams and variantErrors. Placing an order validates the cart, then goes through web
 * checkout, native checkout, login, guest login or a host messenger call, and each launcher's
 * result continues that chain.
 */
package lansaza.android.app.cart

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.Parcelable
import android.os.SystemClock
import android.text.Editable
import android.text.Html
import android.text.TextUtils
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.view.HapticFeedbackConstants
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.CompoundButton
import android.widget.DatePicker
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import lansaza.android.app.MainMenuTypeThree
import lansaza.android.app.MyApplication
import lansaza.android.app.R
import lansaza.android.app.activities.BaseActivity
import lansaza.android.app.activities.GuestLoginActivity
import lansaza.android.app.activities.LoginActivity
import lansaza.android.app.activities.MainActivityContainer
import lansaza.android.app.activities.OnePageCheckoutActivity
import lansaza.android.app.adapter.ActivityCallback
import lansaza.android.app.adapter.AnalyticsTracker
import lansaza.android.app.adapter.CartChangeDetector
import lansaza.android.app.adapter.CheckoutSynchronizer
import lansaza.android.app.adapter.ImageLoader
import lansaza.android.app.adapters.ProductListAdapter
import lansaza.android.app.background.HostService
import lansaza.android.app.core.CartSettings
import lansaza.android.app.databinding.CartFooterBinding
import lansaza.android.app.databinding.CartLocalDeliveryBinding
import lansaza.android.app.databinding.CartWebViewBinding
import lansaza.android.app.databinding.FragmentCartBinding
import lansaza.android.app.databinding.IntegrationFooterBinding
import lansaza.android.app.databinding.IntegrationViewBinding
import lansaza.android.app.fragments.BaseAppFragment
import lansaza.android.app.fragments.CheckoutDialogFragment
import com.google.gson.Gson
import com.shopify.buy3.GraphError
import com.shopify.buy3.Storefront
import ecommerce.plobalapps.shopify.api.CartApiTask
import ecommerce.plobalapps.shopify.api.CartTotalsTask
import ecommerce.plobalapps.shopify.api.CheckoutTask
import ecommerce.plobalapps.shopify.api.IntegrationService
import ecommerce.plobalapps.shopify.buy3.model.Checkout
import ecommerce.plobalapps.shopify.cart.sync.CartSyncManager
import ecommerce.plobalapps.shopify.common.CartService
import ecommerce.plobalapps.shopify.common.GetConfigHandler
import ecommerce.plobalapps.shopify.common.SDKUtility
import ecommerce.plobalapps.shopify.common.Utility
import ecommerce.plobalapps.shopify.data.cart.CartDataManager
import ecommerce.plobalapps.shopify.model.CartUpdate
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.HashMap
import java.util.Locale
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import privaza.android.baselib.callbacks.TaskCallback
import privaza.android.baselib.customView.DotProgressBar
import privaza.android.baselib.customView.PAGridLayoutManager
import privaza.android.baselib.listeners.OnTaskCompletedListener
import privaza.android.baselib.model.ClientBasicInfo
import privaza.android.baselib.model.ImageConfigModel
import privaza.android.baselib.model.IntegrationsModel
import privaza.android.baselib.model.LocalCart
import privaza.android.baselib.model.ObserverModel
import privaza.android.baselib.model.OrderDetailsItemModel
import privaza.android.baselib.model.PaymentOptionsModel
import privaza.android.baselib.model.ProductListingConfigModel
import privaza.android.baselib.model.ProductModel
import privaza.android.baselib.model.ShoppingCartItem
import privaza.android.baselib.model.UserErrors
import privaza.android.baselib.model.integrations.CartLocalDeliveryModel
import privaza.android.baselib.prefs.AppConfig
import privaza.android.baselib.prefs.BaseLibConfig
import privaza.android.baselib.prefs.CartItemHelper
import privaza.android.baselib.prefs.ErrorReportConstants
import privaza.android.baselib.prefs.ErrorReporter
import privaza.android.baselib.prefs.LocalStorage
import privaza.android.baselib.prefs.Logger
import privaza.android.baselib.utils.AppSession
import privaza.android.ui.bindings.CheckItemBinding
import privaza.android.ui.bindings.InputFieldBinding

/**
 * Fragment for the cart page; it also acts as the CartActionListener that the item adapter and the
 * JavaScript bridges call back into for quantity changes, coupons, footer binding and messages.
 */
class CartFragment : BaseAppFragment, View.OnClickListener, CartActionListener {

    /**
     * Host activity cast in onCreateView; used only for navigateToTab when the empty-state button
     * leads back to the home tab.
     */
    private var cartActivity: ActivityCallback? = null
    private lateinit var fragmentCartBinding: FragmentCartBinding
    private lateinit var footerBinding: CartFooterBinding
    private lateinit var checkoutBinding: IntegrationViewBinding
    /**
     * Created in setupCartAdapter; refreshUi checks isInitialized before using it, because
     * observers can fire before the adapter exists.
     */
    private lateinit var cartItemAdapter: ShoppingCartItemListAdapter
    /**
     * Body integrations (config object2); rendered by renderBodyIntegrations and forwarded to
     * every checkout path under the integrations key.
     */
    private var integrationsList: ArrayList<IntegrationsModel>? = null
    /**
     * Banner integrations (config object4); only their webview entries get a view, placed by
     * position in renderTopIntegrations.
     */
    private var bannerIntegrations: ArrayList<IntegrationsModel>? = null
    /**
     * Footer integrations (config object1): hooks, webviews and product recommendation rows built
     * by renderFooterIntegrations.
     */
    private var footerIntegrations: ArrayList<IntegrationsModel>? = null
    private var imageConfig: ImageConfigModel? = null
    private var cartType: String? = null
    private var localCart: LocalCart? = null
    /**
     * Per-variant messages keyed by variant id, each value a JSON string with "message" and
     * optional "color"; written by handleCartUpdate and read by the adapter, which gets this same
     * map.
     */
    private var variantErrors: HashMap<String, String>? = null
    /**
     * Holds at most the "setCheckoutBehaviourWithAddress" entry, whose value is the params JSON
     * from a hook response; every checkout path checks for that key before passing the map as
     * "hooks".
     */
    private var cartParams: HashMap<String, String>? = null
    /**
     * A non-empty value tells the login result handler that the web checkout path was taken, so it
     * reapplies the discount instead of starting the checkout again from the top.
     */
    private var checkoutUrl = ""
    /**
     * The cart total most recently given by bindFooter or onCheckoutClicked; sent as
     * "payment_amount" with each checkout intent and rounded for the cart event log.
     */
    private var paymentAmount = 0f
    private var appConfig: lansaza.android.app.adapter.AppConfig? = null
    private var loginLauncher: androidx.activity.result.ActivityResultLauncher<Intent>? = null
    private var cartLauncher: androidx.activity.result.ActivityResultLauncher<Intent>? = null
    private var checkoutLauncher: androidx.activity.result.ActivityResultLauncher<Intent>? = null
    private var layoutId: String? = null
    /**
     * Integration id to visibility, filled only for restricted integrations; updateCheckoutButton
     * shows checkout only when every entry is true.
     */
    private var flags: HashMap<String, Boolean>? = null
    private var pagePosition: Int = -1
    /**
     * Restricted action ids from the "restricted_action_ids" config; an integration in this list
     * gates the checkout button through flags.
     */
    private var integrationIds: ArrayList<String> = arrayListOf()
    /**
     * Message text and color for below the items, set by handleCartUpdate with position "bottom";
     * the adapter and each bridge receive the string values current when they are constructed.
     */
    private var bottomMessage = ""
    private var bottomMessageColor = ""
    private var showPercentOff = true
    private var showCompareAtPrice = true
    /**
     * Integrations whose observers notifyObservers runs; a webview or hook integration is added
     * only when it has at least one observer, and contains checks keep it from being listed twice.
     */
    private var appliedObservers: ArrayList<IntegrationsModel>? = null
    private var utility: Utility? = null
    /**
     * Elapsed-realtime stamp of the last accepted place-order tap, used by the one-second
     * double-tap guard in onClick.
     */
    private var lastClickTime: Long = 0
    private lateinit var shoppingCartPageViewModel: ShoppingCartViewModel
    /**
     * One list instance shared with the adapter and the JavaScript bridges; observeCartItems
     * clears and refills it rather than replacing it, so those references keep seeing the current
     * lines.
     */
    private var cartItems: ArrayList<ShoppingCartItem> = arrayListOf()
    private var sdkUtility: SDKUtility? = null
    private var cartUpdated = false
    private var integrationTitle: String = ""
    private var cartEmptyFlag = false
    private var isShopifyCurrency = false
    private var messenger: Messenger? = null
    private var orderItems: ArrayList<OrderDetailsItemModel>? = null
    /**
     * Set when an inapplicable coupon leads to a retry or an error, and cleared when a coupon
     * removal comes back.
     */
    var shouldRefresh = false
    private var cartLoaded = false
    private var cartSettings: CartSettings? = null
    private var metafieldIds: ArrayList<Storefront.HasMetafieldsIdentifier> = arrayListOf()
    /**
     * Recomputed in bindFooter from the lines' selling plan ids; when true the gift card row is
     * hidden and openCheckout passes the cart web URL in elements_json.
     */
    private var hasSellingPlan = false
    private var hasGiftCard = false
    private var hasDiscountCoupon = false
    /**
     * The runnable and main-looper handler are created lazily on the first finished page and
     * reused, so removeCallbacks can cancel an earlier pending onload round.
     */
    private var onLoadRunnable: OnLoadRunnable? = null
    private var uiHandler: Handler? = null
    /**
     * Suffix read from preferences under tag_mobile_discount; applyCoupon appends it to a typed
     * code that does not already contain it.
     */
    private var couponSuffix: String? = ""
    private var reviewSettings: JSONObject? = null
    /**
     * From the "is_MainActivityContainer" argument; when true the empty-state button finishes the
     * activity instead of switching to the home tab.
     */
    private var finishOnBack = false
    /**
     * Set by clearCartViews and reset in onPause; while true, renderTopIntegrations does nothing
     * and cart-state successes skip refreshUi.
     */
    private var cartCleared = false
    /**
     * The code last sent to the server, usually typed code plus suffix; compared with the typed
     * code to decide on the single retry without the suffix.
     */
    private var couponInput = ""
    /**
     * Set after a failed coupon or discount; shouldNotifyCart returns it, which stops the suffix
     * retry, and a successful cart state clears it when cartCleared is false.
     */
    private var isRefreshing = false
    /**
     * Shared with each CartJsBridge; validateCustomAttributes treats every non-empty value in it
     * as a validation message that blocks placing the order.
     */
    private var customAttributes: HashMap<String, String> = hashMapOf()
    /**
     * Integration id to value for delivery slots and checkboxes; sent with checkout intents,
     * bundles and cart JSON.
     */
    private var orderAttributes: HashMap<String, String> = hashMapOf()
    private val couponSheet = CouponSheet(this)
    /**
     * The coupon code exactly as typed, kept for the retry without suffix.
     */
    private var pendingCouponCode: String = ""
    /**
     * Set by updateCartItem and removeCartItem; the next successful cart state copies the server
     * quantity into pendingItem and clears actionPending.
     */
    private var actionPending = false
    private var pendingItem: ShoppingCartItem? = null
    /**
     * Registered as a field initializer so it exists before the fragment is created; every result,
     * including a cancel, continues to createOrder.
     */
    private val checkoutLoginLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            handleCheckoutUrlResult(result)
        }
    private var integrationJson: JSONObject? = null
    private var isFragmentVisible = false
    private var showPrice = true
    /**
     * Cleared in onDestroyView so no cached view outlives the fragment's view.
     */
    var viewCache: MutableMap<Int, View?> = HashMap()
    /**
     * RecyclerView layout state saved in onPause and refreshCartView, restored when the adapter is
     * set up again.
     */
    private var saveInstance: Bundle? = null
    private var isOnLoadApplied = false
    private var isCartAvailable: Boolean = true

    constructor() : super()

    /**
     * A layout id given here stops setupCartAdapter from reading it from the shop cart config.
     */
    constructor(layoutId: String) : this() {
        this.layoutId = layoutId
    }

    /**
     * Runs inside onCreateView after parseCartConfig and before readArguments, so the "primary"
     * cart type set here is replaced by a "typeOfCart" argument when one exists.
     */
    private fun initCart() {
        localCart = LocalCart.getInstance()
        utility = Utility.getInstance(fragmentActivity.applicationContext)
        sdkUtility = SDKUtility.getInstance(fragmentActivity.applicationContext)
        appConfig = lansaza.android.app.adapter.AppConfig.getInstance()
        flags = hashMapOf()
        variantErrors = hashMapOf()
        cartParams = hashMapOf()
        orderItems = arrayListOf()
        orderAttributes = hashMapOf()
        customAttributes = hashMapOf()
        appliedObservers = arrayListOf()
        cartType = "primary"
        isShopifyCurrency = prefs.getBoolean(
            fragmentActivity.getString(R.string.tag_shopify_currency), false
        )
        // Replies from the host service arrive at CartHandler through this messenger, which
        // sendToHost passes along with each request.
        messenger = Messenger(CartHandler())
        cartLauncher = createWebViewLauncher()
        checkoutLauncher =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { }
        // Only a result whose data has a "login" extra equal to 10 continues; a cancel without
        // data or any other value does nothing.
        loginLauncher =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
                if (result.data != null && result.data?.getIntExtra("login", 0) == 10) {
                    if (internetChecker.isConnected()) {
                        // With a web checkout URL already taken, the saved discount is reapplied
                        // and checkout continues; otherwise the whole checkout decision starts
                        // again with the current utility.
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
        couponSuffix = prefs.getString(fragmentActivity.getString(R.string.tag_mobile_discount), "")
    }

    private fun setupCheckoutButton() {
        fragmentCartBinding.checkoutButton.root.setOnClickListener { v -> onInstallButtonClicked(v) }
    }

    /**
     * The observers are bound to viewLifecycleOwner, so they stop with the view and are added
     * again when onCreateView runs for a new view.
     */
    private fun setupViewModel() {
        shoppingCartPageViewModel = ViewModelProvider(
            this,
            ShoppingCartViewModel.Factory(
                CartService(
                    requireContext()
                )
            )
        )[ShoppingCartViewModel::class.java]
        observeCartState()
        observeCart()
        observeUserErrors()
        observeSync()
        observeCartLoad()
        observeCouponResult()
        observeCartErrors()
        observeUtility()
        observeDiscountResult()
        observeCartItems()
        observeCartItemsState()
        observeLineChanges()
    }

    /**
     * Reacts to add, update and remove results. Success redraws the summary and integrations,
     * resynchronises the pending item's quantity and triggers the platform cart sync; loading
     * shows the overlay; an error saves the local cart, shows the no-internet view and logs the
     * failure by type.
     */
    private fun observeCartState() {
        shoppingCartPageViewModel.cartState().observe(viewLifecycleOwner) { resource ->
            when (resource.status) {
                ResourceStatus.SUCCESS -> {
                    // The amount is only computed here; a null result fails as in the rest of the cart flow
                    val discountAmount = sdkUtility?.calculateDiscountAmount(resource.data as Checkout)!!
                    refreshCartView()
                    if (cartChanged) {
                        showCustomToast(cartId)
                        cartChanged = false
                    }
                    // When clearCartViews has just emptied the banner containers, the list is not
                    // redrawn and the refreshing flag stays as it is.
                    if (!cartCleared) {
                        isRefreshing = false
                        refreshUi()
                    }

                    // Only an update or remove started here sets actionPending, so items added
                    // through addCartItemWithAttributes never reach this quantity copy.
                    if (actionPending && pendingItem !== null) {
                        actionPending = false

                        val cart = resource.data as Checkout

                        // Lines are matched on cartLineItemId; for example, a pending item sent
                        // with quantity 3 that the server capped at 2 ends up holding 2.
                        for (lineItem in cart.lineItems) {
                            if (lineItem.id == pendingItem?.cartLineItemId) {
                                pendingItem?.setQuantity(lineItem.quantity)
                            }
                        }

                        // With cart sync on, the changed item is saved as JSON under
                        // LAST_CART_ITEM_QTY_CHANGE (removed again in onDestroy) and the cart is
                        // rebuilt from the local copy.
                        if (AppConfig.CartState.isCartSyncEnabled) {
                            prefs.putString(
                                AppConfig.CartState.LAST_CART_ITEM_QTY_CHANGE,
                                Gson().toJson(pendingItem)
                            )
                            loadLocalCart()
                        }
                    } else {
                        if (AppConfig.CartState.isCartSyncEnabled) fetchCartData()
                    }

                }
                ResourceStatus.LOADING -> {
                    showLoadingView()
                }

                ResourceStatus.ERROR -> {
                    // Cleared so that a later success does not copy quantities into an item whose
                    // change failed.
                    actionPending = false
                    // The match on "Notify" is case-sensitive; only such messages redraw the
                    // summary before the error view appears.
                    if (resource.message?.contains("Notify", ignoreCase = false) == true)
                        refreshCartView()
                    // The local cart is persisted even on failure, so the items are still there on
                    // the next load.
                    CartItemHelper.saveLocalCart(localCart)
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
     * Logs a failed cart call under a tag picked from the type of its data; requires localCart and
     * its cartID to be non-null.
     */
    private fun showErrorsIfAny(it: Resource<Any>) {
        when {
            it.data is GraphError -> {
                val errorTag: String
                val msg: String
                val responseCode: Int
                // Only the HttpError subtype carries its own response code; any other GraphError is logged
                // with 500.
                if (it.data is GraphError.HttpError) {
                    errorTag = fragmentActivity.getString(R.string.network_Failure)
                    msg = it.data.message!!
                    responseCode = it.data.statusCode
                } else {
                    errorTag = fragmentActivity.getString(R.string.network_Failure)
                    msg = it.data.message!!
                    responseCode = 500
                }
                shoppingCartPageViewModel.logCartError(
                    errorTag, localCart?.cartID!!, "", "",
                    responseCode, msg
                )
            }
            // The logged path is the first entry of field, so field must hold at least one entry;
            // the response code string comes from the error code and the HTTP code is logged as
            // 200.
            it.data is UserErrors -> {
                val errorTag = fragmentActivity.getString(R.string.user_errors)
                val responseCode: String = it.data.code.toString()
                val msg: String? = it.data.message
                val path = it.data.field[0]
                shoppingCartPageViewModel.logCartError(
                    errorTag, localCart?.cartID!!, responseCode, path,
                    200, msg
                )
            }
            // Exceptions are logged with code "0" and HTTP code 0, so they can be told apart from
            // user errors and HTTP failures.
            it.data is Exception -> {
                val errorTag = fragmentActivity.getString(R.string.exceptions)
                val msg = it.data.message.toString()
                shoppingCartPageViewModel.logCartError(
                    errorTag, localCart?.cartID!!, "0", "", 0,
                    msg
                )
            }
            else -> {
                // Any other payload is logged through its toString under the unknown-error tag.
                val errorTag = fragmentActivity.getString(R.string.unknown_error)
                shoppingCartPageViewModel.logCartError(
                    errorTag, localCart?.cartID!!, "", "", 200,
                    it.data.toString()
                )
            }
        }
    }

    /**
     * A successful line change sets cartUpdated, runs the webview observers hooked on
     * "cart_update" and clears the companion reloadPending flag.
     */
    private fun observeLineChanges() {
        shoppingCartPageViewModel.getLineChanges().observe(viewLifecycleOwner) {
            when (it.status) {
                ResourceStatus.SUCCESS -> {
                    cartUpdated = true
                    notifyObservers("cart_update", null)
                    reloadPending = false
                }
                else -> {}
            }
        }
    }

    /**
     * When the server rejects lines, the sync state is reset, failed items are marked, and every
     * local item (not-synced ones first, then synced) is sent to sync again.
     */
    private fun observeUserErrors() {
        shoppingCartPageViewModel.getUserErrors().observe(viewLifecycleOwner) { result ->
            when (result.status) {
                ResourceStatus.ERROR -> {
                    CartItemHelper.resetSyncState(localCart)
                    val allItems = arrayListOf<ShoppingCartItem>()
                    CartItemHelper.getFailedItems(localCart)
                    if (localCart!=null && localCart!!.notSyncedCartItems != null) {
                        for (item in localCart!!.notSyncedCartItems!!.values) {
                            allItems.addAll(item)
                        }
                    }
                    if (localCart!=null && localCart!!.syncedCartItems != null) {
                        for (item in localCart!!.syncedCartItems!!.values) {
                            allItems.addAll(item)
                        }
                    }
                    shoppingCartPageViewModel.syncCartItems(allItems)
                }
                else -> {

                }
            }
        }
    }

     /**
      * Success needs no action here; loading shows the overlay, an error shows the error layout,
      * and any other status shows its message as a toast.
      */
     private fun observeCartItemsState() {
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
      * After items sync, a cart with a non-empty id is updated with the synced items; with an
      * empty id a cart is created only when items exist, otherwise the list is simply shown. A
      * null cart id leaves everything as it is.
      */
     private fun observeSync() {
        shoppingCartPageViewModel.getCartSync().observe(viewLifecycleOwner) { result ->
            when (result.status) {
                ResourceStatus.LOADING ->{
                    showLoading()
                }
                ResourceStatus.SUCCESS -> {
                    val currentCartId = localCart?.cartID
                    if (currentCartId != null) {
                        if (currentCartId.isNotEmpty()) {
                            shoppingCartPageViewModel.updateCart(result.data!!, localCart?.cartID)
                        } else {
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

    /**
     * A failed cart load sends the items carried in its data through sync again; data must be
     * non-null for an error.
     */
    private fun observeCartLoad() {
        shoppingCartPageViewModel.getCartLoad().observe(viewLifecycleOwner) { result ->
            when (result.status) {
                ResourceStatus.ERROR -> {
                        shoppingCartPageViewModel.syncCartItems(result.data!!)
                }
                else -> {
                }
            }
        }
    }

    /**
     * A fetched cart redraws the summary from localCart.cartTotal and shows the list; an error
     * still shows the list and then the error message.
     */
    private fun observeCart() {
        shoppingCartPageViewModel.getCart().observe(viewLifecycleOwner) { result ->
            when (result.status) {
                ResourceStatus.SUCCESS -> {
                    val discountAmount =
                        getSdkUtility()?.calculateDiscountAmount(result.data as Checkout)!!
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

    /**
     * Replaces the shown lines. The shared list is cleared for every status, so an EMPTY or ERROR
     * result leaves the list with no lines while the empty screen is shown.
     */
    private fun observeCartItems() {
        shoppingCartPageViewModel.getCartItems().observe(viewLifecycleOwner) { result ->
            cartItems.clear()
            when (result.status) {
                ResourceStatus.SUCCESS -> {
                    hideProgress()

                    refreshSummary()
                    result.data?.let {
                        cartItems.addAll(it)
                        cartItemAdapter.notifyDataSetChanged()
                        // Runs after the adapter has the new lines, since it reads them to find
                        // quantities that must be corrected.
                        applyRequiredQuantities()
                    }
                    if (isRefreshing) {
                        isCartUpdated = true
                    }
                    // paymentAmount is the footer total; when it is 0 or less, updateCartSummary
                    // works the total out from the lines instead.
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
        // Example: an item with "_pb_required_quantity" = "2" and quantity 3 is sent back to 2
        // through updateCartItem; a non-numeric value gives null from toIntOrNull and the item is
        // skipped.
        for (item in cartItems) {
            val requiredQty =
                item.customAttributes?.get("_pb_required_quantity")?.toIntOrNull()
            if (requiredQty != null && item.quantity != requiredQty) {
                updateCartItem(item, requiredQty, "FROM_CODE", false)
            }
        }
    }

     /**
      * Handles a coupon apply or remove. A "removed" message clears every stored discount and
      * re-records the previous coupon as not applied. Otherwise the first discount code decides:
      * applicable with a positive amount completes the sheet, applicable with no amount is applied
      * again by code, and an inapplicable one may be retried once without the suffix.
      */
     private fun observeCouponResult() {
        shoppingCartPageViewModel.getCouponResult().observe(viewLifecycleOwner) { result ->
            hideProgress()
            when (result.status) {
                ResourceStatus.SUCCESS -> {
                    val previousCoupon = Checkout.getDiscount()
                    val discountAmount = getSdkUtility()?.calculateDiscountAmount(result.data as Checkout)!!
                    // message must be non-null on success; the word "removed" in it marks a
                    // removal rather than an apply.
                    if (result.message.contains("removed")) {
                        Checkout.setDiscount(null)
                        AppSession.discountCode = ""
                        getSdkUtility()?.setLocalDiscount(null)
                        refreshUi()
                        if (previousCoupon != null) {
                            shoppingCartPageViewModel.setDiscount(previousCoupon, false)
                        }
                        shouldRefresh = false
                    } else {
                            // A non-removal success must carry at least one discount code; only
                            // the first is read.
                            val cartDiscount = (result.data!! as Checkout).discountCodes[0]
                            if (cartDiscount.applicable) {
                                if (discountAmount > 0) {
                                    couponSheet.onCouponApplied()
                                    AppSession.discountCode = cartDiscount.code
                                    refreshUi()
                                    refreshCartItems()
                                    getSdkUtility()?.setLocalDiscount(null)
                                } else {
                                    AppSession.discountCode = cartDiscount.code
                                   shoppingCartPageViewModel.applyDiscountCode(cartDiscount.code)
                                }
                                val discount = Checkout.getDiscount()
                                shoppingCartPageViewModel.setDiscount(discount, true)
                            } else if (!shouldNotifyCart()) {
                                shouldRefresh = true
                                // For a code that is not applicable, the code as typed is tried
                                // again only when the code sent contains the typed code plus the
                                // suffix, compared without case. Otherwise the coupon is
                                // reported invalid.
                                if (!TextUtils.isEmpty(getCouponSuffix())) {
                                    if (getSentCouponCode().contains(
                                            getTypedCouponCode() + getCouponSuffix(),
                                            true
                                        )
                                    ) {
                                        // applyDiscount sets couponInput to the typed code.
                                        // Example: typed "SAVE10", suffix "-M", sent "SAVE10-M";
                                        // the retry sends "SAVE10", and if that fails too,
                                        // "SAVE10" does not contain "SAVE10-M", so the error shows
                                        // and there is no third try.
                                        applyDiscount(getTypedCouponCode())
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
                    if (AppSession.Debug.enabled) {
                        setDebugLogging()
                    }
                }
                ResourceStatus.ERROR -> {
                    couponSheet.onCouponFailed()
                    handleResult(result)
                }
                else -> {
                    couponSheet.onCouponFailed()
                    handleResult(result)

                }
            }
        }
    }

    /**
     * Marks the sheet as failed, logs the invalid-coupon failure for this cart and sets
     * isRefreshing, which blocks the suffix retry until a successful cart state clears it.
     */
    private fun showInvalidCouponError() {
        couponSheet.onCouponFailed()
        var errorMesssage=fragmentActivity.getString(R.string.invalid_coupon_code)
        shoppingCartPageViewModel.logCartError(errorMesssage,localCart?.cartID!!,"","",200, fragmentActivity.getString(R.string.msg_apply_coupon_failure))
        isRefreshing = true
    }

    /**
     * Result of applying a code that first had no amount: success records the discount as applied
     * and reloads lines; an error clears the session code and sets isRefreshing.
     */
    private fun observeDiscountResult() {
        shoppingCartPageViewModel.getDiscountResult().observe(viewLifecycleOwner) { result ->
            when (result.status) {
                ResourceStatus.SUCCESS -> {
                    couponSheet.onCouponApplied()
                    val discount = Checkout.getDiscount()
                    shoppingCartPageViewModel.setDiscount(discount, true)
                    refreshUi()
                    refreshCartItems()
                }
                ResourceStatus.ERROR -> {
                    couponSheet.onCouponFailed()
                    isRefreshing = true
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

    /**
     * Cart validation errors: unsynced, out-of-stock and zero-quantity lines show their message
     * with a reject haptic and are logged as user errors; a checkout error is only logged, and
     * only when its value is an Exception with a message.
     */
    private fun observeCartErrors() {
        shoppingCartPageViewModel.getCartErrors()
            .observe(viewLifecycleOwner) { result ->
                when (result.status) {
                    ResourceStatus.LOADING -> {
                        showLoading()
                    }
                    ResourceStatus.SUCCESS->{
                        hideProgress()
                        refreshUi()
                    }
                    ResourceStatus.ERROR -> {
                        hideProgress()
                        when(result.data?.errorType){
                            CartErrorType.UN_SYNCED_ITEM_AVAILABLE,
                            CartErrorType.OUT_OF_STOCK_ITEM_AVAILABLE,
                            CartErrorType.ZERO_QUANTITY_PRESENT -> {
                                val message = result.message!!
                                // view is the fragment's root view; it carries the haptic and must
                                // be non-null for it to play.
                                handleActionButton(message, view)
                                shoppingCartPageViewModel.logCartError(fragmentActivity.getString(R.string.user_errors),
                                    localCart?.cartID!!, "", "", 0, result.message)
                            }
                            CartErrorType.CHECKOUT_ERROR->{
                                if (result.data?.value is Exception){
                                    val errorMessage=(result.data?.value as Exception).message
                                    if (errorMessage!=null){
                                        shoppingCartPageViewModel.logCartError(fragmentActivity.getString(R.string.exceptions),
                                            localCart?.cartID!!, "", "", 0, errorMessage)
                                    }
                                }
                            }
                            else->{}
                        }
                    }
                    else -> hideProgress()
                }
            }
    }

    /**
     * Any non-null emission restarts the checkout decision with the fragment's own utility; the
     * emitted value only serves as the trigger.
     */
    private fun observeUtility() {
        shoppingCartPageViewModel.utilityLiveData()
            .observe(viewLifecycleOwner) {
                if (it != null) {
                    applyUtility(getUtility()!!)
                }
            }
    }

    /**
     * Redraws the parts around the list. The scroll state is saved first so it can be restored
     * later, and any exception is printed and swallowed so a failing part does not stop the
     * screen.
     */
    private fun refreshCartView() {
        try {
            saveScrollState()
            if (localCart?.cartTotal != null)
                updateCartSummary(localCart?.cartTotal!!.toFloat())
            // The "cart_update" observers run once per change, and the flag is cleared right after
            // so the next refresh does not run them again.
            if (cartChanged) {
                notifyObservers("cart_update", null)
                cartChanged = false
            }
            // A screen opened with a product_id argument confirms the add with a toast.
            if (arguments != null && requireArguments().containsKey("product_id"))
                showCustomToast(fragmentActivity.getString(R.string.added_to_your_bag))
            else if (arguments != null && requireArguments().containsKey(
                    "product_id"
                )
            )
                showCustomToast(
                    fragmentActivity.getString(R.string.no_quantity)
                )
            // Footer integrations are rendered only when the list holds at least one entry;
            // otherwise the footer area is left as it was.
            if (footerIntegrations != null) {
                if (footerIntegrations!!.size > 0) {
                    footerBinding.layoutIntegrations.visibility=View.VISIBLE
                    renderFooterIntegrations(footerBinding)
                }
            }
            if (bannerIntegrations != null) {
                if (bannerIntegrations!!.size > 0) {
                    fragmentCartBinding.bannerContainer.visibility = View.VISIBLE
                    renderTopIntegrations(footerBinding)
                } else {
                    fragmentCartBinding.bannerContainer.visibility = View.GONE
                }
            } else {
                fragmentCartBinding.bannerContainer.visibility = View.GONE
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * A one-column grid lists the items; the overlay is raised so it draws above the list, and the
     * place-order button goes to onClick.
     */
    private fun setupRecyclerView() {
        fragmentCartBinding.cartItemsList.layoutManager =
            PAGridLayoutManager(fragmentActivity, 1)
        fragmentCartBinding.overlayView.bringToFront()

        fragmentCartBinding.btnPlaceOrder.setOnClickListener(this)
    }

    /**
     * Reads the optional arguments typeOfCart, page_position and is_MainActivityContainer; any
     * missing key keeps the value set in initCart or at the field.
     */
    private fun readArguments() {
        val args = arguments
        if (args != null) {
            if (args.containsKey("typeOfCart")) {
                cartType = args.getString("typeOfCart")
            }
            Logger.log("oCreate", "onFragmentVisible....$cartType...$isFragmentVisible")
            if (args.containsKey("page_position")) {
                pagePosition = args.getInt("page_position")
            }
            if (args.containsKey("is_MainActivityContainer")) {
                finishOnBack = args.getBoolean("is_MainActivityContainer", false)
            }
        }
    }

    // Reads which price parts to show; a missing "show" flag means shown
    private fun loadDisplayConfig() {
        try {
            val clientBasicInfo: ClientBasicInfo? = AppConfig.clientBasicInfo
            clientBasicInfo?.imageConfigModel?.let {
                imageConfig = it
            }
            val listingConfig: ProductListingConfigModel? = AppConfig.productListingConfig
            if (listingConfig != null) {
                listingConfig.percentageConfigJsonObject?.let {
                    // isNull is true both for a missing key and for a JSON null, so in either case
                    // the part stays shown.
                    showPercentOff = if (!it.isNull("show")) it.getBoolean("show") else true
                }
                listingConfig.originalPriceConfigJsonObject?.let {
                    showCompareAtPrice = if (!it.isNull("show")) it.getBoolean("show") else true
                }
                listingConfig.priceConfigJsonObject?.let {
                    showPrice = if (!it.isNull("show")) it.getBoolean("show") else true
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /***************************** Cart View Update and Network Request ***************/
    private fun trackCartScreen() {
        settings.trackScreen(fragmentActivity.getString(R.string.tag_analytics_cart), activity)
    }


    /**
     * Offline, an empty state with a try-again button appears, and its click runs loadCart again.
     * A logged-in user with platform login has the cart synced with the storefront first; everyone
     * else loads from the local copy.
     */
    private fun loadCart() {
        if (internetChecker.isConnected()) {
            if (utility!!.IsUserLoggedIn()) {
                if (AppConfig.SessionConfig.isShopifyLogin) {
                    syncCartWithShopify()
                } else {
                    loadLocalCart()
                }
            } else {
                loadLocalCart()
            }
        } else {
            if (isAdded)
                showEmptyState(fragmentActivity.getString(R.string.internet_unavailble),
                    fragmentActivity.getString(R.string.try_again))
        }
    }


    /**
     * Goes on when the local cart has not-synced items, synced items or a non-empty cart id. With
     * no cart id yet, platform-login users and carts with unsynced items go to updateCart, and
     * others are saved locally only; with an id, unsynced items go to updateCart and otherwise the
     * items are saved under that id.
     */
    private fun loadLocalCart() {
        if (localCart?.notSyncedCartItems?.size!!>0||
            localCart?.syncedCartItems?.size!!>0||
            localCart?.cartID?.length!!>0){
            // A null cart id skips the whole block, so nothing is loaded and no empty state is
            // shown.
            localCart?.cartID?.let {cartID->
                val cartItems = ArrayList<ShoppingCartItem>()
                localCart?.notSyncedCartItems?.values?.forEach {
                    cartItems.addAll(it)
                }
                localCart?.syncedCartItems?.values?.forEach {
                    cartItems.addAll(it)
                }
                if (cartID.isEmpty()){
                    if (AppConfig.SessionConfig.isShopifyLogin){
                        shoppingCartPageViewModel.updateCart(cartItems)
                    }else{
                        if (shoppingCartPageViewModel.hasUnsyncedItems(cartItems)){
                            shoppingCartPageViewModel.updateCart(cartItems)
                        }else{
                            shoppingCartPageViewModel.saveLocalItems(cartItems)
                        }
                    }
                }else{
                    if (shoppingCartPageViewModel.hasUnsyncedItems(cartItems)){
                        shoppingCartPageViewModel.updateCart(cartItems)
                    }else{
                        shoppingCartPageViewModel.saveItems(cartItems, localCart?.cartID)
                    }
                }
            }
        }else{
            if (isAdded)
                showEmptyState(fragmentActivity.getString(R.string.shopping_cart_is_empty),
                    fragmentActivity.getString(R.string.continue_shopping))
        }
    }


    /**
     * Both outcomes rebuild the screen from the local cart, so a failed sync still shows the items
     * kept on the device.
     */
    private fun syncCartWithShopify(){
        fragmentCartBinding.noInternet.visibility = View.GONE
        showLoadingView()
        CartSyncManager.syncCart(fragmentActivity.applicationContext, object: TaskCallback {
            override fun onTaskCompleted(response: Any) {
                hideProgress()
                refreshCartState()
            }

            override fun onTaskFailed(errorObj: Any) {
                hideProgress()
                refreshCartState()
            }
        })
    }


    private fun requestCartDetails() {
        CartDataManager.fetchCartDetails(fragmentActivity.applicationContext, CartDetailsCallback())
    }

    private fun requestCartSettings() {
        CartDataManager.fetchCartSettings(fragmentActivity.applicationContext, CartSettingsCallback())
    }


    /**
     * The order matters: the bindings must exist before parseCartConfig touches the banner
     * container, and the config, display flags, utilities and view model must all be ready before
     * setupCartAdapter passes them to the adapter.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        AnalyticsTracker.log("")
        // The host activity must implement ActivityCallback; otherwise this cast throws.
        cartActivity = activity as ActivityCallback
        fragmentCartBinding = DataBindingUtil.inflate(inflater, R.layout.shopping_cart_page_36, container, false)
        // The footer and checkout bindings are inflated without being attached; the adapter
        // receives them and places them in the list.
        footerBinding = CartFooterBinding.inflate(LayoutInflater.from(requireContext()), container, false)
        checkoutBinding = IntegrationViewBinding.inflate(LayoutInflater.from(requireContext()), container, false)

        parseCartConfig()
        initCart()
        setupRecyclerView()
        readArguments()
        loadDisplayConfig()
        setupViewModel()
        setupCartAdapter()
        setupCheckoutButton()
        trackCartScreen()
        return fragmentCartBinding.root
    }

    /**
     * Reads the cart config. object3 holds the settings JSON (coupon and gift card flags,
     * restricted ids, reviews, title), object2 the body integrations, object1 the footer and
     * object4 the banners. Nothing is read while the fragment is not added.
     */
    private fun parseCartConfig() {
        Logger.log("CardRelatedData", "CardRelatedData ")
        val configModel = GetConfigHandler(fragmentActivity, fragmentActivity.getString(R.string.cart), JSONObject()).config
        if (isAdded) {
            var settingsJson: JSONObject? = null
            // General config
            if (configModel?.object3 != null) {
                try {
                    settingsJson = configModel.object3 as JSONObject
                    Logger.log("CardRelatedData", "CardRelatedData $settingsJson")
                    try {
                        if (settingsJson.has(fragmentActivity.getString(R.string.has_discount_coupon))) {
                            hasDiscountCoupon = settingsJson.getBoolean(fragmentActivity.getString(R.string.has_discount_coupon))
                        }
                        if (settingsJson.has(fragmentActivity.getString(R.string.has_gift_card))) {
                            hasGiftCard = settingsJson.getBoolean(fragmentActivity.getString(R.string.has_gift_card))
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    if (settingsJson.has("restricted_action_ids")) {
                        val restrictedIds = settingsJson.getString("restricted_action_ids")
                        // "restricted_action_ids" holds a JSON array encoded as a string; an empty
                        // array leaves integrationIds as it was.
                        val array = JSONArray(restrictedIds)
                        if (array.length() > 0) {
                            this.integrationIds = ArrayList()
                            for (i in 0 until array.length()) {
                                integrationIds.add(array.getString(i))
                            }
                        }
                    }
                    if (!settingsJson.isNull("reviews")) {
                        // The review settings also give the metafield identifiers that are sent
                        // when footer products are fetched.
                        reviewSettings = settingsJson.getJSONObject("reviews")
                        reviewSettings?.let { reviewSettings ->
                            metafieldIds = ImageLoader.getMetafieldIdentifiers(arrayListOf(reviewSettings))
                        }
                    }

                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            if (configModel?.object2 != null) {
                integrationsList = configModel.object2 as ArrayList<IntegrationsModel>
                integrationsList?.let {
                    if (it.size > 0) {
                        // The title is taken only when at least one body integration exists.
                        if (settingsJson?.has(fragmentActivity.getString(R.string.title)) == true) {
                            try {
                                integrationTitle = settingsJson.getString(fragmentActivity.getString(R.string.title))
                            } catch (e: JSONException) {
                                e.printStackTrace()
                            }
                        }

                    }
                }
            }
            if (configModel?.object1 != null) {
                footerIntegrations = configModel.object1 as ArrayList<IntegrationsModel>
            }
            if (configModel?.object4 != null) {
                bannerIntegrations = configModel.object4 as ArrayList<IntegrationsModel>
                bannerIntegrations?.let {
                    if (it.size > 0)
                        fragmentCartBinding.bannerContainer.visibility = View.VISIBLE
                    else fragmentCartBinding.bannerContainer.visibility = View.GONE
                }
            } else bannerIntegrations?.let {
                it.clear()
                fragmentCartBinding.bannerContainer.visibility = View.GONE
            }
        }
    }


    private fun showCartItems() {
        fragmentCartBinding.cartItemsList.visibility = View.VISIBLE
        shoppingCartPageViewModel.fetchCartItems()
    }


    /**
     * The adapter receives the shared cartItems list and maps plus the display flags as they are
     * now, so parseCartConfig and loadDisplayConfig must run first; any exception is printed and
     * swallowed.
     */
    private fun setupCartAdapter() {
        try {
            if (layoutId == null) {
                layoutId = settings.getConfigJson(requireActivity().getString(R.string.config_shop_cart)).getString("layout_id")
            }
            cartItemAdapter = ShoppingCartItemListAdapter(cartItems, bottomMessage, bottomMessageColor,
                this, variantErrors, showCompareAtPrice, showPercentOff, hasDiscountCoupon, requireContext(), sdkUtility!!, bannerIntegrations, footerIntegrations, integrationsList, integrationTitle, footerBinding, checkoutBinding, layoutId!!)
            fragmentCartBinding.cartItemsList.adapter = cartItemAdapter
            fragmentCartBinding.cartItemsList.visibility = View.VISIBLE
            restoreScrollState()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Does nothing until a state has been saved, so the first setup starts at the top of the list.
     */
    private fun restoreScrollState() {
        saveInstance?.let {
            val recyclerState = it.getParcelable<Parcelable>("recycler_state")
            fragmentCartBinding.cartItemsList.layoutManager?.onRestoreInstanceState(recyclerState)
        }
    }

    /**
     * Each save replaces the bundle; the list's layout manager must already be set by
     * setupRecyclerView.
     */
    private fun saveScrollState() {
        saveInstance = Bundle()
        val recyclerState =
            fragmentCartBinding.cartItemsList.layoutManager?.onSaveInstanceState()!!
        saveInstance?.putParcelable("recycler_state", recyclerState)
    }


    fun trackScreen() {
        sendScreenAnalytics()
    }

    /**
     * Sends a screens event for the cart feature, with the platform macro set; failures are
     * printed and swallowed.
     */
    private fun sendScreenAnalytics() {
        try {
            val analyticsDataObject = JSONObject()
            val featureName = fragmentActivity.getString(R.string.tag_analytics_cart)
            analyticsDataObject.put(fragmentActivity.getString(R.string.tag_analytics_feature_name), featureName)
            analyticsDataObject.put(fragmentActivity.getString(R.string.tag_analytics_action), fragmentActivity.getString(R.string.tag_analytics_screens))
            val macroHashMap = HashMap<String, String>()
            macroHashMap[fragmentActivity.getString(R.string.tag_analytics_macro_platform)] =
                fragmentActivity.getString(R.string.tag_analytics_macro_value_platform)
            settings.sendAnalytics(macroHashMap, analyticsDataObject)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Called with true from onResume; each call reloads the cart, and while cartLoaded is false
     * the shared cartNeedsRefresh flag is reset.
     */
    fun onVisibilityChanged(value: Boolean) {
        Logger.log("OnResume", "onFragmentVisible...$cartType.....$value")
        if (value) {
            loadCart()
            if (!cartLoaded) {
                if (MainMenuTypeThree.cartNeedsRefresh) {
                    MainMenuTypeThree.cartNeedsRefresh = false
                }
            }
        }
    }

    /**
     * Builds the local-delivery field. The date field opens the picker with the last chosen date;
     * the time field offers the slots, or only a message when the list holds the
     * delivery_time_slots text.
     */
    private fun createDeliveryView(model: IntegrationsModel, integrationViewBinding: IntegrationViewBinding): View {
        val cartBinding = CartLocalDeliveryBinding.inflate(LayoutInflater.from(requireContext()))

        val deliveryModel = model.detailsObject as CartLocalDeliveryModel
        cartBinding.setDeliveryModel(deliveryModel)
        val dateString = deliveryModel.selected_display_date
        cartBinding.dateField.setOnClickListener {
            showDatePicker(dateString, cartBinding, deliveryModel, integrationViewBinding, model)
        }
        val timeList = deliveryModel.timeListArrayList ?: arrayListOf()
        cartBinding.timeField.setOnClickListener {
            // Preselect the slot that is already chosen, if any
            var clickedPosition = -1
            if (!TextUtils.isEmpty(deliveryModel.selected_time)) {
                for ((i, s) in timeList.withIndex()) {
                    if (deliveryModel.selected_time == s) {
                        clickedPosition = i
                        break
                    }
                }
            }
            if (timeList.contains(getString(R.string.delivery_time_slots))) showTimeSlotsMessage()
            else showTimeSlotDialog(timeList, clickedPosition, cartBinding, deliveryModel, model)
        }
        return cartBinding.root
    }


    /**
     * Choosing a different slot stores "<selected_date> between <slot>" both as the model value
     * and in orderAttributes under the integration id, and clears any error on the field; choosing
     * the same slot only closes the dialog.
     */
    private fun showTimeSlotDialog(timeList: ArrayList<String>, clickedPosition: Int, cartBinding: CartLocalDeliveryBinding, deliveryModel: CartLocalDeliveryModel, model: IntegrationsModel) {
        val items = timeList.toTypedArray<CharSequence>()
        val builder: AlertDialog.Builder = AlertDialog.Builder(
            fragmentActivity,
            android.R.style.Theme_Material_Light_Dialog_Alert
        )
        builder.setSingleChoiceItems(items, clickedPosition) { dialog, item ->
            val time = timeList[item].replace("", "")
            if (TextUtils.isEmpty(deliveryModel.selected_time) || time != deliveryModel.selected_time) {
                cartBinding.timeField.setText(time)
                deliveryModel.selected_time = time
                model.value = "${deliveryModel.selected_date} between $time"

                val id = model.id
                orderAttributes[id] = "${deliveryModel.selected_date} between $time"
                val errorText = cartBinding.textInputLayout.error
                if (!TextUtils.isEmpty(errorText)) {
                    cartBinding.textInputLayout.isErrorEnabled = false
                    cartBinding.textInputLayout.error = null
                    cartBinding.timeField.setTextColor(
                        ContextCompat.getColor(
                            fragmentActivity,
                            R.color.black
                        )
                    )
                }
            }
            dialog.dismiss()
        }
        val alert: AlertDialog = builder.create()
        alert.show()
    }

    private fun showTimeSlotsMessage() {
        val message = getString(R.string.delivery_time_slots)
        val builder = AlertDialog.Builder(fragmentActivity, android.R.style.Theme_Material_Light_Dialog_Alert)
        builder.setMessage(message)
            .setPositiveButton("") { dialog, _ -> dialog.dismiss() }
        val alert: AlertDialog = builder.create()
        alert.show()
    }



    /**
     * Opens the date picker at the last display date or today. A newly chosen date resets the
     * slot, removes the order attribute, disables the time field and fetches the times for that
     * date.
     */
    private fun showDatePicker(
        selectedDate: String,
        cartLocalDeliveryBinding: CartLocalDeliveryBinding,
        cartLocalDeliveryModel: CartLocalDeliveryModel,
        integrationViewBinding: IntegrationViewBinding,
        integrationsModel: IntegrationsModel
    ) {
        val calendar = Calendar.getInstance()
        var year = calendar.get(Calendar.YEAR)
        var month = calendar.get(Calendar.MONTH)
        var day = calendar.get(Calendar.DAY_OF_MONTH)
        if (!TextUtils.isEmpty(selectedDate)) {
            try {
                // The previous selection is stored as year/month/day
                val parts = Regex("/").split(selectedDate, 0).toTypedArray()
                if (parts.size == 3) {
                    year = parts[0].toInt()
                    // The stored month is 1-based and Calendar months are 0-based, so a stored 3
                    // opens the picker on Calendar month 2.
                    month = parts[1].toInt() - 1
                    day = parts[2].toInt()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        val datePickerDialog = DatePickerDialog(
            fragmentActivity,
            DatePickerDialog.OnDateSetListener { picker: DatePicker, selectedYear: Int, selectedMonth: Int, selectedDay: Int ->
                val pickedCalendar: Calendar = GregorianCalendar(Locale("en"))
                pickedCalendar.set(picker.year, picker.month, picker.dayOfMonth)
                val monthName = SimpleDateFormat("MMM", Locale.ENGLISH).format(pickedCalendar.time).toString()
                // The display string uses a 1-based month again, the same form the picker reads
                // back when it opens next.
                val displayDate = selectedYear.toString() + "/" + (selectedMonth + 1) + "/" + selectedDay
                if (TextUtils.isEmpty(cartLocalDeliveryModel.selected_display_date)
                    || cartLocalDeliveryModel.selected_display_date != displayDate
                ) {
                    val selectedDateText = SimpleDateFormat("EEE", Locale.ENGLISH).format(pickedCalendar.time) +
                            " " + monthName + " " + selectedDay + " " + selectedYear + " "
                    cartLocalDeliveryBinding.dateField.setText(displayDate)
                    cartLocalDeliveryModel.selected_date = selectedDateText
                    cartLocalDeliveryModel.selected_display_date = displayDate
                    // The time field stays disabled until observeDeliveryTimes rebuilds the body
                    // integrations with the fetched times.
                    observeDeliveryTimes(integrationViewBinding, cartLocalDeliveryBinding)
                    shoppingCartPageViewModel.fetchDeliveryTimes(integrationsModel)
                    cartLocalDeliveryBinding.timeField.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
                    cartLocalDeliveryBinding.timeField.setEnabled(false)
                    cartLocalDeliveryModel.selected_time = ""
                    if (orderAttributes!!.containsKey(integrationsModel.getId())) {
                        orderAttributes!!.remove(integrationsModel.getId())
                    }
                    integrationsModel.setValue("")
                    val timeListArrayList = cartLocalDeliveryModel.timeListArrayList
                    if (timeListArrayList != null && timeListArrayList.size > 0) {
                        timeListArrayList.clear()
                    }
                }
            },
            year,
            month,
            day
        )
        // Subtracting one second keeps today selectable while every earlier day is disabled.
        datePickerDialog.datePicker.minDate = System.currentTimeMillis() - 1000
        datePickerDialog.show()
    }

    /**
     * A reply with REQUEST_STATUS true shows the remove toast when ID is not -1 and the adding
     * toast when ID is -1; a false status shows nothing.
     */
    private fun handleWishlistMessage(msg: Message) {
        try {
            val data: Bundle = msg.data
            if (data.getBoolean("REQUEST_STATUS")) {
                if (data.getInt("ID") != -1) {
                    showCustomToast(resources.getString(R.string.remove_from_wishlist))
                } else {
                    showCustomToast(resources.getString(R.string.adding_to_wishlist))
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    //Bind the Views
    private fun bindCheckbox(uiCheckboxBinding: CheckItemBinding, integrationsModel: IntegrationsModel) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uiCheckboxBinding.titleText.setText(
                Html.fromHtml(
                    integrationsModel.getLabel(),
                    Html.FROM_HTML_MODE_LEGACY
                )
            )
        } else {
            uiCheckboxBinding.titleText.setText(Html.fromHtml(integrationsModel.getLabel()))
        }
        uiCheckboxBinding.titleText.setMovementMethod(LinkMovementMethod.getInstance())
        if (!TextUtils.isEmpty(integrationsModel.getValue())) {
            uiCheckboxBinding.checkBox.setChecked(true)
        }
        uiCheckboxBinding.checkBox.setOnCheckedChangeListener { buttonView: CompoundButton?, isChecked: Boolean ->
            if (isChecked) {
                if (!TextUtils.isEmpty(integrationsModel.getDefault_values())) {
                    integrationsModel.setValue(
                        integrationsModel.getDefault_values()
                    )
                    orderAttributes!![integrationsModel.getId()] =
                        integrationsModel.getDefault_values()
                } else {
                    if (orderAttributes!!.containsKey(integrationsModel.getId())) {
                        orderAttributes!!.remove(integrationsModel.getId())
                    }
                    integrationsModel.setValue("DO_NOT_TRACK")
                }
            } else {
                if (orderAttributes!!.containsKey(integrationsModel.getId())) {
                    orderAttributes!!.remove(integrationsModel.getId())
                }
                integrationsModel.setValue("")
            }
        }
        uiCheckboxBinding.titleText.setOnClickListener { v: View? ->
            val checked: Boolean = !uiCheckboxBinding.checkBox.isChecked()
            uiCheckboxBinding.checkBox.setChecked(checked)
        }
    }

    /**
     * The integration value follows the text after every edit. While the field has focus, the
     * parent is asked not to take touch events so the field scrolls on its own, and a scroll
     * action hands control back.
     */
    private fun bindTextField(uiMaterialMidTextBinding: InputFieldBinding, integrationsModel: IntegrationsModel) {
        uiMaterialMidTextBinding.editText.setHint(integrationsModel.getLabel())
        uiMaterialMidTextBinding.editText.setText(integrationsModel.getValue())
        uiMaterialMidTextBinding.editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable) {
                integrationsModel.setValue(uiMaterialMidTextBinding.editText.text.toString())
            }
        })
        uiMaterialMidTextBinding.editText.setOnTouchListener { buttonView: View, motionEvent: MotionEvent ->
            if (uiMaterialMidTextBinding.editText.hasFocus()) {
                buttonView.parent.requestDisallowInterceptTouchEvent(true)
                when (motionEvent.action and MotionEvent.ACTION_MASK) {
                    MotionEvent.ACTION_SCROLL -> {
                        buttonView.parent.requestDisallowInterceptTouchEvent(false)
                        return@setOnTouchListener true
                    }
                }
            }
            false
        }
    }

    /**
     * A text integration: the HTML label in a wrapped TextView with equal margins. detailsObject
     * must be an Int here, and a value above 0 adds a view-more popup for the label.
     */
    private fun createIntegrationView(integrationsModel: IntegrationsModel): View {
        val textView = TextView(fragmentActivity)
        val params: LinearLayout.LayoutParams =
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        params.setMargins(
            resources.getDimension(R.dimen.top_margin_10).toInt(),
            resources.getDimension(R.dimen.top_margin_10).toInt(),
            resources.getDimension(R.dimen.top_margin_10).toInt(),
            resources.getDimension(R.dimen.top_margin_10).toInt()
        )
        textView.setLayoutParams(params)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            textView.setText(Html.fromHtml(integrationsModel.getLabel(), Html.FROM_HTML_MODE_LEGACY))
        } else {
            textView.setText(Html.fromHtml(integrationsModel.getLabel()))
        }

        val detailsObject: Any? = integrationsModel.getDetailsObject()
        val disclaimerVal: Int = detailsObject as Int
        if (disclaimerVal > 0) {
            val disclaimerPopup = IntegrationInfoPopup(requireContext())
            val info: String = fragmentActivity.getString(R.string.view_more)
            disclaimerPopup.showViewMore(
                textView,
                disclaimerVal,
                info,
                integrationsModel.getLabel(),
                disclaimerVal
            )
        }
        return textView
    }

    //Lyfecycle and observation
    private fun observeDeliveryTimes(
        integrationViewBinding: IntegrationViewBinding,
        cartLocalDeliveryBinding: CartLocalDeliveryBinding
    ) {
        val data: LiveData<Resource<ArrayList<String>>> = shoppingCartPageViewModel.getDeliveryTimes()
        data.observe(viewLifecycleOwner) { resource: Resource<ArrayList<String>> ->
            when (resource.status) {
                ResourceStatus.SUCCESS -> {
                    cartLocalDeliveryBinding.progressView.setVisibility(View.GONE)
                    renderBodyIntegrations(integrationViewBinding)
                }

                ResourceStatus.LOADING -> {
                    cartLocalDeliveryBinding.progressView.setVisibility(View.VISIBLE)
                }

                ResourceStatus.ERROR -> {
                    cartLocalDeliveryBinding.progressView.setVisibility(View.GONE)
                    if (internetChecker.isConnected()) {
                        renderBodyIntegrations(integrationViewBinding)
                    } else {
                        val message = resource.message
                        if (message.length > 0) {
                            showMessage(resource.message)
                        }
                    }
                }

                else -> {}
            }
        }
    }

    /**
     * With no restricted flags only the loading view is hidden. Otherwise checkout shows only when
     * every flag is true: for example {a: true, b: false} hides the checkout layout.
     */
    private fun updateCheckoutButton() {
        if (this.flags != null) {
            if (this.flags!!.size > 0) {
                var allTrue: Boolean = true
                for ((_, value) in this.flags!!) {
                    if (!value) {
                        allTrue = false
                        break
                    }
                }
                // Enable Dissble Checkout
                hideLoadingView()
                if (allTrue) {
                    this.fragmentCartBinding.checkoutLayout.setVisibility(View.VISIBLE)
                } else {
                    this.fragmentCartBinding.checkoutLayout.setVisibility(View.GONE)
                }
                return
            }
        }
        hideLoadingView()
    }

    /**
     * --------------------
     * Hide loading view from ui
     */
    private fun hideLoadingView() {
        this.fragmentCartBinding.progressLayout.setVisibility(View.GONE)
        this.fragmentCartBinding.loadingOverlay.setVisibility(View.GONE)
    }

    /**
     * The overlay gets a transparent background so taps are covered without dimming the cart.
     */
    private fun showLoadingView() {
        this.fragmentCartBinding.progressLayout.setVisibility(View.VISIBLE)
        this.fragmentCartBinding.loadingOverlay.setBackgroundColor(Color.TRANSPARENT)
    }

    /**
     * Native checkout in version_1 form: a dialog fragment gets the order attributes, hooks,
     * integrations, amount and login mode as arguments.
     */
    private fun showCheckoutDialog(isUserLoggedIn: String) {
        val fragment: CheckoutDialogFragment = CheckoutDialogFragment()
        val bundle: Bundle = Bundle()
        if ((orderAttributes!!.size != 0)) {
            bundle.putSerializable("order_attributes", orderAttributes)
        }
        bundle.putString(
            "source_screen",
            fragmentActivity.getString(R.string.tag_analytics_cart)
        )
        if (cartParams!!.containsKey(
                "setCheckoutBehaviourWithAddress"
            )
        ) {
            bundle.putSerializable(
                "hooks",
                cartParams
            )
        }
        if (integrationsList != null && (integrationsList!!.size > 0)) {
            bundle.putSerializable(
                fragmentActivity.getString(R.string.integrations),
                integrationsList
            )
        }
        bundle.putBoolean(fragmentActivity.getString(R.string.tag_is_from_buy_now), false)
        bundle.putFloat("payment_amount", this.paymentAmount)
        bundle.putString(
            fragmentActivity.getString(R.string.is_user_loged_in),
            isUserLoggedIn
        )

        fragment.setArguments(bundle)
        fragment.show(fragmentActivity.getSupportFragmentManager(), fragment.getTag())
    }

    /**
     * Shows the empty or error screen with a message and an action button.
     */
    fun showEmptyState(message: String, actionButton: String) {
        if (!isAdded) return
        try {
            fragmentCartBinding.cartListLayout.setVisibility(View.GONE)
            fragmentCartBinding.cartTotalLayout.setVisibility(View.GONE)
            fragmentCartBinding.cartFooterLayout.setVisibility(View.GONE)
            fragmentCartBinding.cartHeaderLayout.setVisibility(View.GONE)
            fragmentCartBinding.cartBottomLayout.setVisibility(View.GONE)

            // Show empty cart screen
            fragmentCartBinding.emptyStateContainer.setVisibility(View.VISIBLE)
            fragmentCartBinding.emptyCartLayout.actionButtonView.setText(actionButton)
            fragmentCartBinding.emptyCartLayout.messageText.setText(message)

            // The continue-shopping variant means the cart is empty, so the shared list and the
            // persisted local cart are both cleared here.
            handleCartAction(actionButton)
            fragmentCartBinding.emptyCartLayout.actionButtonView.setOnClickListener(
                View.OnClickListener { v ->
                    onContinueShoppingClick(this, actionButton, v)
                }
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun handleCartAction(actionButton: String) {
        if (actionButton == fragmentActivity.getString(R.string.continue_shopping)) {
            cartItems.clear()
            CartItemHelper.clearLocalCart(localCart)
            cartItemAdapter.notifyDataSetChanged()
            if ("bag".equals("cart", ignoreCase = true)) {
                fragmentCartBinding.emptyCartLayout.emptyImage.setImageResource(R.drawable.new_error_empty_cart_1)
            } else {
                fragmentCartBinding.emptyCartLayout.emptyImage.setImageResource(R.drawable.new_error_empty_cart)
            }
        } else {
            fragmentCartBinding.emptyCartLayout.emptyImage.setImageResource(R.drawable.new_error_arrow)
        }
    }

    /**
     * On the continue-shopping button, a secondary cart switches to home passing its cart type and
     * a primary cart passes "change_tab_to_home"; when finishOnBack is set, the activity finishes
     * instead. Any other button reloads the cart.
     */
    private fun onContinueShoppingClick(fragment: CartFragment, actionButton: String, view: View?) {
        playHapticFeedback(view)
        try {
            if (actionButton == fragmentActivity.getString(R.string.continue_shopping)) {
                AnalyticsTracker.log("CarPg-shopNowButton-setOnClickListener")
                if (fragment.cartType == "secondary") {
                    if (!fragment.finishOnBack) {
                        fragment.cartActivity!!.navigateToTab(fragmentActivity.getString(R.string.config_shop_home), fragment.cartType)
                    } else {
                        fragmentActivity.finish()
                    }
                } else {
                    if (!fragment.finishOnBack) {
                        fragment.cartActivity!!.navigateToTab(fragmentActivity.getString(R.string.config_shop_home), "change_tab_to_home")
                    } else {
                        fragmentActivity.finish()
                    }
                }
            } else {
                loadCart()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Each pair holds a recommendation product list and the integration whose detailsObject is its
     * row view. Rows with products get a list adapter and, when needed, a details fetch; rows
     * without products are removed from the footer. An error removes every row, and EMPTY hides
     * the footer integrations area.
     */
    private fun observeFooterProducts(binding: CartFooterBinding) {
        shoppingCartPageViewModel.footerProducts.observe(viewLifecycleOwner) { response ->
            val fragment = this@CartFragment
            when (response.status) {
                ResourceStatus.SUCCESS -> {
                    try {
                        for (pair in response.data!!) {
                            var productListAvailable = false
                            if (pair.first != null && pair.first.size > 0) {
                                productListAvailable = true
                                val adapterView = pair.second.detailsObject as View?
                                if (adapterView != null) {
                                    val productViewRelativeLayout = adapterView.findViewById<RelativeLayout>(R.id.cart_horizontal_scroll_products_relativeLayout)
                                    productViewRelativeLayout.visibility = View.VISIBLE
                                    adapterView.findViewById<RelativeLayout>(R.id.cart_horizontal_scroll_products_progressbar_relativelayout).visibility = View.GONE
                                    val productListRecycleView = adapterView.findViewById<RecyclerView>(R.id.cart_horizontal_scroll_products_recyclerView)
                                    val productList = ArrayList<ProductModel>()
                                    productList.clear()
                                    productList.addAll(pair.first)
                                    val productListAdapter = ProductListAdapter(fragmentActivity.applicationContext, productList, pair.second.type, fragmentActivity.getString(R.string.tag_analytics_cart), reviewSettings, false)
                                    productListRecycleView.adapter = productListAdapter
                                    // The extra details fetch runs only when review metafields,
                                    // the connectivity checker's details setting or the coupon
                                    // flag call for it.
                                    if (metafieldIds.size > 0 || internetChecker.shouldFetchProductDetails() || isDiscountEnabled()) {
                                        shoppingCartPageViewModel.setProductsForCart(productList, metafieldIds)
                                    }
                                    // A fetched product fills price, variants, default variant,
                                    // inventory and compare price only into an entry whose price
                                    // is missing, matched by handle ignoring case; its rating is
                                    // always copied.
                                    shoppingCartPageViewModel.products.observe(viewLifecycleOwner) { response ->
                                        when (response.status) {
                                            ResourceStatus.SUCCESS -> {
                                                for (productModel in response.data!!) {
                                                    for (i in productList.indices) {
                                                        if (productModel.productHandle.equals(productList[i].productHandle, true)) {
                                                            if (productList[i].price.isNullOrEmpty() && !productModel.price.isNullOrEmpty()) {
                                                                productList[i].price = productModel.price
                                                                productList[i].variantList = productModel.variantList
                                                                productList[i].variants_default_selected = productModel.variants_default_selected
                                                                productList[i].inventory_available = productModel.inventory_available
                                                                productList[i].comparePrice = productModel.comparePrice
                                                            }
                                                            productList[i].rating = productModel.rating
                                                        }
                                                    }
                                                }
                                                productListAdapter.notifyDataSetChanged()
                                                // removeObservers drops every observer on products
                                                // for this owner, so the first success ends the
                                                // observers of all rows.
                                                shoppingCartPageViewModel.products.removeObservers(fragment.viewLifecycleOwner)
                                            }
                                            else -> { }
                                        }
                                    }
                                }
                            }
                            if (!productListAvailable) {
                                if (pair.second.detailsObject as View? != null) {
                                    binding.container.removeView(pair.second.detailsObject as View)
                                }
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                ResourceStatus.ERROR -> {
                    for (pair in response.data!!) {
                        if (pair.second.detailsObject as View? != null) {
                            binding.container.removeView(pair.second.detailsObject as View)
                        }
                    }
                }
                ResourceStatus.EMPTY -> {
                    hideFooterIntegrations(binding)
                }
                else -> { }
            }
        }
    }

    /**
     * Sets cartCleared, so the banners are built once until onPause resets the flag.
     */
    private fun clearCartViews(binding: CartFooterBinding) {
        binding.bottomIntegrationsContainer.removeAllViews()
        fragmentCartBinding.aboveTotalContainer.removeAllViews()
        fragmentCartBinding.aboveLineItemsContainer.removeAllViews()
        cartCleared = true
    }

    /**
     * The cache key joins "cart_webviews", the integration id and its version; an integration
     * without an id gets an empty string and its URL is loaded instead.
     */
    private fun loadCachedHtml(integrationsModel: IntegrationsModel): String {
        val version = if (TextUtils.isEmpty(integrationsModel.version)) "" else integrationsModel.version
        return if (!TextUtils.isEmpty(integrationsModel.integration_id)) {
            loadString("cart_webviews${integrationsModel.integration_id}$version", "")
        } else ""
    }

    /**
     * Sets up a cart webview with JavaScript, DOM storage and an "AndroidBridge" that shares the
     * cart lists and maps. Cached HTML is loaded with the integration URL as base, otherwise the
     * URL itself; isVisited is reset so "all_data" observers run for it again.
     */
    private fun setupWebView(binding: CartWebViewBinding, integrationsModel: IntegrationsModel) {
        integrationsModel.isVisited = false
        binding.loadingView.visibility = View.GONE
        binding.webView.settings.javaScriptEnabled = true
        binding.webView.webViewClient = WebViewClient()
        binding.webView.settings.domStorageEnabled = true
        binding.webView.addJavascriptInterface(
            CartJsBridge(
                requireContext(), customAttributes,
                bottomMessage, bottomMessageColor,
                fragmentActivity, cartItems, this, orderAttributes
            ),
            "AndroidBridge"
        )

        val html = loadCachedHtml(integrationsModel)

        if (TextUtils.isEmpty(html)) {
            binding.webView.loadUrl(integrationsModel.value)
        } else if (TextUtils.isEmpty(html)) {
            binding.webView.loadUrl(integrationsModel.value)
        } else {
            binding.webView.loadDataWithBaseURL(integrationsModel.value, html ?: "", "text/html; charset=UTF-8", null, null)
        }

        // Replaces the plain client set above with the one that reports loads and errors.
        attachWebViewClient(binding, integrationsModel)

        binding.webView.webChromeClient = WebChromeClient()
    }

    /**
     * When a page finishes, the webview is shown and the "onload" round is posted one second later
     * on the shared handler. Any round still pending is cancelled first, so three pages finishing
     * within a second run the observers once, one second after the last.
     */
    private fun attachWebViewClient(binding: CartWebViewBinding, integrationsModel: IntegrationsModel) {
        binding.webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean = false

            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean = false

            override fun onPageFinished(view: WebView, url: String) {
                binding.webView.visibility = View.VISIBLE

                if (onLoadRunnable == null) {
                    onLoadRunnable = OnLoadRunnable()
                }

                if (uiHandler == null) {
                    uiHandler = Handler(Looper.getMainLooper())
                }

                uiHandler!!.removeCallbacks(onLoadRunnable!!)
                uiHandler?.postDelayed(onLoadRunnable!!, 1000)

                updateIntegrationVisibility(true, integrationsModel)
            }

            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                // Both error and request must be non-null here; onWebError decides whether the
                // failure is reported.
                onWebError(error!!.errorCode, request!!.url!!.toString(), error.description.toString())
            }

            override fun onReceivedHttpError(
                view: WebView?,
                request: WebResourceRequest?,
                errorResponse: WebResourceResponse?
            ) {
                super.onReceivedHttpError(view, request, errorResponse)
                shoppingCartPageViewModel.reportWebError(
                    fragmentActivity.getString(R.string.webview_error),
                    request!!.url.toString(),
                    errorResponse!!.statusCode.toString(),
                    errorResponse.reasonPhrase
                )
            }

            override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
                super.onReceivedSslError(view, handler, error)
            }
        }
    }

    /**
     * Only connection and host-lookup failures are reported, and only while the device is offline.
     */
    private fun onWebError(errorCode: Int, failUrl: String, description: String) {
        if (errorCode == WebViewClient.ERROR_CONNECT || errorCode == WebViewClient.ERROR_HOST_LOOKUP) {
            if (!internetChecker.isConnected()) {
                shoppingCartPageViewModel.reportWebError(
                    fragmentActivity.getString(R.string.webview_error),
                    failUrl,
                    errorCode.toString(),
                    description
                )
            }
        }
    }

    /**
     * Places a banner view by its position, compared ignoring case: "above_total_view",
     * "above_line_items", or the bottom container for anything else. A null view is skipped.
     */
    private fun placeDetailsView(integration: IntegrationsModel, view: View?, binding: CartFooterBinding) {
        if (view == null) return

        when {
            integration.position.equals("above_total_view", true) -> {
                view.tag = integration
                fragmentCartBinding.aboveTotalContainer.visibility = View.VISIBLE
                fragmentCartBinding.aboveTotalContainer.addView(view)
            }
            integration.position.equals("above_line_items", true) -> {
                view.tag = integration
                fragmentCartBinding.aboveLineItemsContainer.visibility = View.VISIBLE
                fragmentCartBinding.aboveLineItemsContainer.addView(view)
            }
            else -> {
                view.tag = integration
                binding.bottomIntegrationsContainer.visibility = View.VISIBLE
                binding.bottomIntegrationsContainer.addView(view)
            }
        }
    }

    /**
     * Runs one observer script on the UI thread inside the integration's webview. The cart JSON
     * replaces the "jsonData" or "all_data" placeholder and the "javascript:" prefix is removed:
     * for example "javascript:update(jsonData)" becomes "update({"json_data":...})". A jsonData
     * result is passed to processResponse, and an all_data script marks the integration visited
     * and shows it.
     */
    private fun runEvaluateScript(integrationsModel: IntegrationsModel, observerModel: ObserverModel, t: OnTaskCompletedListener?) {
        fragmentActivity.runOnUiThread {
            val webView = if (integrationsModel.detailsObject is View) {
                (integrationsModel.detailsObject as View).findViewById<WebView>(R.id.webview_1_webview)
            } else null

            val json = buildCartJson(integrationsModel).toString()
            if (TextUtils.isEmpty(json)) return@runOnUiThread

            if (observerModel.action.contains("jsonData")) {
                showLoadingView()
                val script = observerModel.action.replace("jsonData", json).replace("javascript:", "")
                webView!!.evaluateJavascript(script) { response ->
                    try {
                        processResponse(integrationsModel, t, response, observerModel)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            } else if (observerModel.action.contains("all_data")) {
                integrationsModel.isVisited = true
                val script = observerModel.action.replace("all_data", json).replace("javascript:", "")
                webView!!.evaluateJavascript(script) {
                    updateIntegrationVisibility(true, integrationsModel)
                }
            }
        }
    }

    /**
     * Handles a script result. The result string "null", what evaluateJavascript gives for no
     * value, and an empty result only hide the loading view. A "wait_for_bridge" type shows the
     * overlay and passes the JSON to the listener; any other object goes to the view model, and
     * the listener then gets null.
     */
    private fun processResponse(integration: IntegrationsModel, t: OnTaskCompletedListener?, response: String, observer: ObserverModel) {
        hideLoadingView()
        updateIntegrationVisibility(true, integration)

        var handled = false

        if (!TextUtils.isEmpty(response) && response != "null") {
            var json: JSONObject? = null
            try {
                json = JSONObject(response)

                if (!json.isNull("type")) {
                    when (json.getString("type")) {
                        "wait_for_bridge" -> {
                            fragmentCartBinding.overlayView.visibility = View.VISIBLE
                            fragmentCartBinding.progressLayout.visibility = View.VISIBLE
                            fragmentCartBinding.progressLayout.setBackgroundColor(Color.TRANSPARENT)
                            handled = true
                            t?.onTaskCompleted(json)
                        }
                    }
                }
                // Any other response is passed to the view model; the listener still gets null afterwards
                if (!handled) {
                    Logger.log("CarPg-", "${integration.value}${observer.on}")
                    shoppingCartPageViewModel.handleCartJson(json)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        if (!handled && t != null) {
            t.onTaskCompleted(null)
        }
    }


    /**
     * A restricted integration records its visibility in flags before the view is updated.
     * Becoming visible also recomputes the checkout button; hiding leaves the flags as they are.
     */
    private fun updateIntegrationVisibility(
        isVisible: Boolean,
        integrationsModel: IntegrationsModel
    ) {
        if (integrationIds.size > 0 && !TextUtils.isEmpty(integrationsModel.integration_id)
            && integrationIds.contains(integrationsModel.integration_id)
        ) {
            fragmentCartBinding.integrationView.visibility = View.VISIBLE
            flags?.put(integrationsModel.integration_id, isVisible)
        }
        if (isVisible) {
            fragmentCartBinding.integrationView.visibility = View.VISIBLE
            updateCheckoutButton()
        } else {
            fragmentCartBinding.integrationView.visibility = View.GONE
        }
    }

    /**
     * Builds {"json_data": {...event fields, "screen": "cart", "event", "element_id" when the id
     * exists, "cart": lines with integrations and order attributes}}; with no app config,
     * json_data is null.
     */
    private fun buildCartJson(integrationsModel: IntegrationsModel): JSONObject {
        val intObj = JSONObject()
        // create json object
        val jsonObject = appConfig?.getEventJson(fragmentActivity.applicationContext, null)
        jsonObject?.put("screen", "cart")
        // Set events
        jsonObject?.put("event", integrationsModel.event)
        if (integrationsModel.integration_id != null && jsonObject != null) {
            jsonObject.put("element_id", integrationsModel.integration_id)
        }
        // Cart json object
        jsonObject?.put("cart", appConfig?.getCartJson(fragmentActivity.applicationContext, cartItems, integrationsList, orderAttributes))
        intObj.put("json_data", jsonObject)
        return intObj
    }

    /**
     * to show popup, when cart validation fails
     *
     * @param message
     * @param view
     */
    private fun showValidationFailedPopup(message: String?, view: View?) {
        if (isAdded) {
            AnalyticsTracker.log("CarPg-showValidationFailedPopupOK")
            val builder = AlertDialog.Builder(
                fragmentActivity
            )
            builder.setTitle(fragmentActivity.getString(R.string.dialog_update_cart_alert))
            builder.setCancelable(false)
            builder.setMessage(message)
            builder.setPositiveButton(
                fragmentActivity.getString(R.string.Ok)
            ) { di, which -> dismissDialog(di, which) }
            val dialog = builder.create()
            // perform haptic feedback
            if (view != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                performHaptic(view, HapticFeedbackConstants.REJECT)
            }
            dialog.show()
        }
    }


    /**
     * to proceed checkout, based on settings
     */
    private fun proceedToCheckout() {
        try {
            // check checkout type
            if (prefs.getBoolean(
                    requireActivity().getString(R.string.tag_isWebCheckout),
                    false
                )
            ) {
                // A web checkout with accounts set to "required" and nobody signed in must log in
                // first; the result returns through checkoutLoginLauncher, not loginLauncher.
                if (utility!!.customerAccountSettings != null && utility!!.customerAccountSettings.equals(
                        fragmentActivity.getString(R.string.required), ignoreCase = true) && SDKUtility.getCustomer() == null) {
                    // preCheckoutLogin
                    val intent = Intent(fragmentActivity, LoginActivity::class.java)
                    intent.putExtra("isFromPlaceOrder", true)
                    intent.putExtra("payment_amount", paymentAmount)
                    // analytics
                    intent.putExtra(fragmentActivity.getString(R.string.tag_analytics_macro_source_screen), fragmentActivity.getString(R.string.tag_source_screen_place_order))
                    if (cartParams!!.containsKey("setCheckoutBehaviourWithAddress")) {
                        intent.putExtra("hooks", cartParams)
                    }
                    if (orderAttributes!!.size != 0) {
                        intent.putExtra("order_attributes", orderAttributes)
                    }
                    if (integrationsList != null && integrationsList!!.size > 0) {
                        intent.putExtra(fragmentActivity.getString(R.string.integrations), integrationsList)
                    }
                    intent.putExtra("is_guest_login", false)
                    checkoutLoginLauncher.launch(intent)
                    requireActivity().overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out)
                } else {
                    showLoadingView()
                    checkoutUrl = sdkUtility?.cart?.webUrl ?: ""
                    createOrder()
                }
            } else {
                if (utility?.customerAccountSettings.isNullOrEmpty()) {
                    shoppingCartPageViewModel.requestCart()
                } else {
                    startCheckoutFlow(utility!!)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * to start checkout flow, based on customer account settings
     * @param utility
     */
    private fun startCheckoutFlow(utility: Utility) {
        try {
            if (isAdded) {
                hideLoadingView()
                if (!shoppingCartPageViewModel.hasPendingCheckout()) {
                    val isNativeCheckout = prefs.getBoolean(fragmentActivity.getString(R.string.tag_isNativeCheckout), false)
                    if (isNativeCheckout) {
                        if (!TextUtils.isEmpty(BaseLibConfig.checkoutVersion) && BaseLibConfig.checkoutVersion.equals("version_1", ignoreCase = true)) {
                            showCheckoutDialog(utility.customerAccountSettings)
                        } else {
                            if (utility.customerAccountSettings.equals(fragmentActivity.getString(R.string.optional), ignoreCase = true)
                                || utility.customerAccountSettings.equals(fragmentActivity.getString(R.string.required),ignoreCase = true)
                            ) {
                                if (utility.IsUserLoggedIn()) {
                                    val intent = Intent(fragmentActivity, OnePageCheckoutActivity::class.java)
                                    intent.putExtra("payment_amount", paymentAmount)
                                    if (cartParams!!.containsKey("setCheckoutBehaviourWithAddress")) {
                                        intent.putExtra("hooks", cartParams)
                                    }
                                    if (integrationsList != null && integrationsList!!.size > 0) {
                                        intent.putExtra(fragmentActivity.getString(R.string.integrations), integrationsList)
                                    }
                                    if (orderAttributes != null && orderAttributes!!.size != 0) {
                                        intent.putExtra("order_attributes", orderAttributes)
                                    }

                                    startActivity(intent)
                                    fragmentActivity.overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out)
                                } else {
                                    launchLogin(utility.customerAccountSettings)
                                }
                            } else {
                                launchGuestLogin()
                            }
                        }
                    } else { // fallback webcheckout
                        var isNativeLogin = prefs.getBoolean(fragmentActivity.getString(R.string.tag_isNativeLogin), false)
                        if (isNativeLogin) {
                            if (!TextUtils.isEmpty(utility.customerAccountSettings)) {
                                if (utility.customerAccountSettings.equals(fragmentActivity.getString(R.string.optional),ignoreCase = true)
                                    || utility.customerAccountSettings.equals(fragmentActivity.getString(R.string.required),ignoreCase = true)
                                ) {
                                    if (utility.IsUserLoggedIn()) {
                                        val data = Bundle()
                                        if (integrationsList != null && integrationsList!!.size > 0) {
                                            data.putSerializable(fragmentActivity.getString(R.string.integrations), integrationsList)
                                        }
                                        if(orderAttributes!!.size != 0){
                                            data.putSerializable("order_attributes", orderAttributes)
                                        }
                                        data.putSerializable("TAG", resources.getString(R.string.webview))
                                        // CartChangeDetector compares the stored checkout with the
                                        // current attributes and integrations; its result tells
                                        // the host whether a new checkout must be created.
                                        data.putBoolean("needToCreateCheckout",CartChangeDetector(sdkUtility, orderAttributes,integrationsList).hasChanges())
                                        // CHECKOUT goes to the host messenger; its order-status
                                        // answer comes back as CHECKOUT_REPLY (handleOrderStatus).
                                        sendToHost(HostService.CHECKOUT, data)
                                    } else {
                                        launchLogin(utility.customerAccountSettings)
                                    }
                                } else {
                                    launchGuestLogin()
                                }
                            }
                        } else {
                            val data = Bundle()
                            if (integrationsList != null && integrationsList!!.size > 0) {
                                data.putSerializable(fragmentActivity.getString(R.string.integrations), integrationsList)
                            }
                            if(orderAttributes!!.size != 0){
                                data.putSerializable("order_attributes", orderAttributes)
                            }
                            data.putSerializable("TAG", resources.getString(R.string.webview))
                            data.putBoolean("needToCreateCheckout", CartChangeDetector(sdkUtility, orderAttributes, integrationsList).hasChanges())

                            sendToHost(HostService.CHECKOUT, data)
                        }
                    }
                } else {
                    // clear the existing checkout
                    if (sdkUtility!!.checkoutNew != null) {
                        sdkUtility!!.clearCheckOut()
                    }
                    applyDiscountIfAny(false)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * login to proceed checkout
     * @param loginType
     */
    private fun launchLogin(loginType: String){
        // Get to Login Page
        if (!MyApplication.getInstance().isLoggedIn(requireActivity())) {
            val intent = Intent(fragmentActivity, LoginActivity::class.java)
            intent.putExtra("isFromPlaceOrder", true)
            intent.putExtra("payment_amount", paymentAmount)
            // analytics
            intent.putExtra(fragmentActivity.getString(R.string.tag_analytics_macro_source_screen), fragmentActivity.getString(R.string.tag_source_screen_place_order))
            if (cartParams!!.containsKey("setCheckoutBehaviourWithAddress")) {
                intent.putExtra("hooks", cartParams)
            }
            if (orderAttributes!!.size != 0) {
                intent.putExtra("order_attributes", orderAttributes)
            }
            if (integrationsList != null && integrationsList!!.size > 0) {
                intent.putExtra(fragmentActivity.getString(R.string.integrations), integrationsList)
            }
            if (loginType.equals(fragmentActivity.getString(R.string.optional), ignoreCase = true)) {
                intent.putExtra("is_guest_login", true)
            } else {
                intent.putExtra("is_guest_login", false)
            }
            loginLauncher!!.launch(intent)
            requireActivity().overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out)
        }
    }

    /**
     * Started without a result launcher, so nothing here continues after the guest screen closes.
     */
    private fun launchGuestLogin(){
        // Get to Guest Login Page
        val intent = Intent(fragmentActivity, GuestLoginActivity::class.java)
        intent.putExtra("isFromPlaceOrder", true)
        intent.putExtra("payment_amount", paymentAmount)
        intent.putExtra("is_guest_login", true)
        if (cartParams!!.containsKey("setCheckoutBehaviourWithAddress")) {
            intent.putExtra("hooks", cartParams)
        }
        if (integrationsList != null && integrationsList!!.size > 0) {
            intent.putExtra(fragmentActivity.getString(R.string.integrations), integrationsList)
        }
        startActivity(intent)
        requireActivity().overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out)
    }

    /**
     * to create the checkout, with the customer's address if available
     */
    private fun createOrder() {
        val customer = SDKUtility.getCustomer()
        if (customer == null || SDKUtility.getCustomer().address == null && sdkUtility!!.checkoutNew == null) {
            if (shoppingCartPageViewModel.hasPendingCheckout()) {
                // clearing the details
                if (sdkUtility!!.checkoutNew != null) {
                    sdkUtility!!.clearCheckOut()
                }
                applyDiscountIfAny(false)
            } else {
                loadCartTotals()
            }
        } else {
            if (shoppingCartPageViewModel.hasPendingCheckout()) {
                // clearing the details
                if (sdkUtility!!.checkoutNew != null) {
                    sdkUtility!!.clearCheckOut()
                }
                applyDiscountIfAny(false)
            } else {
                val createCheckoutTask = CheckoutSynchronizer()
                createCheckoutTask.execute(
                    sdkUtility!!, fragmentActivity, integrationsList, orderAttributes,
                    SDKUtility.getCustomer().address,
                    object : TaskCallback {
                        override fun onTaskCompleted(response: Any) {
                            continueCheckout(false)
                        }
                        // A failed checkout creation reloads the cart so the user sees its current
                        // state.
                        override fun onTaskFailed(response: Any) {
                            hideProgress()
                            loadCart()
                        }
                    })
            }
        }
    }

    /**
     * to load the cart totals in background
     */
    private fun loadCartTotals() {
        val cartTotalsTask = CartTotalsTask(-1, null, fragmentActivity.applicationContext,integrationsList,orderAttributes,"",
            object : TaskCallback {

                override fun onTaskCompleted(`object`: Any?) {
                    fragmentCartBinding.progressBar.visibility = View.GONE
                    continueCheckout(false)
                }

                override fun onTaskFailed(`object`: Any) {
                    fragmentCartBinding.progressBar.visibility = View.GONE
                    showMessage(`object`.toString())
                }
            })
        cartTotalsTask.execute()
    }

    /**
     * to apply the saved discount code, if any, before continuing
     *
     * @param flag
     */
    private fun applyDiscountIfAny(flag: Boolean) {
        if (shoppingCartPageViewModel.hasPendingCheckout()) {
            sdkUtility!!.clearCheckOut()
        }
        // check and initiate with discount codes
        var code = ""
        if (Checkout.getDiscount() != null) {
            code = Checkout.getDiscount().code
        }

        if (code.isNotEmpty()) {
            applyDiscountCode(code, flag)
        } else {
            continueCheckout(flag)
        }
    }

    /**
     * to apply discount to cart in background
     *
     * @param code
     * @param islogin
     */
    private fun applyDiscountCode(code: String?, islogin: Boolean) {
        val bundle = Bundle()
        bundle.putSerializable("TAG", fragmentActivity.getString(R.string.tag_apply))
        bundle.putString(fragmentActivity.getString(R.string.tag_code), code)
        val applyCouponTask = CartApiTask(
            -1,
            null,
            fragmentActivity.applicationContext,
            bundle,
            object : TaskCallback {
                override fun onTaskCompleted(response: Any) {
                    continueCheckout(islogin)
                }

                override fun onTaskFailed(response: Any) {
                    continueCheckout(islogin)
                }
            })
        applyCouponTask.execute()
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
                        paymentOptionsModel
                    )
                    putExtra(fragmentActivity.getString(R.string.tag_is_from_buy_now),
                    false)
                }
            cartLauncher!!.launch(intent)
            fragmentActivity.overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Called by the adapter or a bridge with a checkout URL, which openCheckoutUrl stores globally
     * before opening.
     */
    override fun openCheckout(checkoutUrl: String) {
        openCheckoutUrl(checkoutUrl)
    }

    /**
     * Shows a dialog that lets the user retry a failed cart action
     */
    override fun showCartActionDialog(
        message: String,
        action: String,
        shoppingCartItem: ShoppingCartItem,
        quantity: Int,
        fromUserAction: String,
        isFromUpdate: Boolean
    ) {
        try {
            performHaptic(view, HapticFeedbackConstants.CONTEXT_CLICK)
            AnalyticsTracker.log("CarPg-showNoInternetPopup")
            val alertDialog = AlertDialog.Builder(fragmentActivity)
            alertDialog.setTitle(fragmentActivity.getString(R.string.dialog_update_cart_alert))
            alertDialog.setCancelable(false)
            alertDialog.setMessage(message)
            alertDialog.setPositiveButton(fragmentActivity.getString(R.string.btn_retry)
            ) { dialog, which ->
                when (action) {
                    "update" -> updateCartItem(shoppingCartItem, quantity, fromUserAction, isFromUpdate)
                    "remove" -> removeCartItem(shoppingCartItem)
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
    override fun playHapticFeedback(view: View?, isError: Boolean) {
        if (!isError)
            performHaptic(view, HapticFeedbackConstants.CONTEXT_CLICK)
        else{
            // The reject haptic exists only from Android R, so on older versions an error plays no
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
        hasSellingPlan = false
        paymentAmount = totalAmount
        for (cartItem in cartItems) {
            cartItem.quantity
            val selling_plan_id = cartItem.selling_plan_id
            if ((selling_plan_id != null) && (selling_plan_id.isNotEmpty())) {
                hasSellingPlan = true
            }
        }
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
        if (total <= 0) {
            total = calculateTotal(cartItems)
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
            emptyCartLayout.root.visibility = View.GONE
        }
    }

    /**
     * Re-applies the saved local discount code, or refreshes the cart when one is due
     */
    private fun refreshLocalDiscount() {
        if (sdkUtility?.getCart() != null) {
            if (sdkUtility?.getLocalDiscount() != null) {
                val discount = sdkUtility?.getLocalDiscount()
                if (discount!!.applicable) {
                    val checkoutDiscount = Checkout.getDiscount()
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
    override fun removeCartItem(shoppingCartItem: ShoppingCartItem) {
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
        quantity: Int,
        fromUserAction: String,
        isFromUpdate: Boolean
    ) {
        actionPending = true
        pendingItem = shoppingCartItem
        cartChanged = true
        shoppingCartPageViewModel.updateCartItem(localCart?.cartID,
            shoppingCartItem,
            quantity,
            localCart,
            isFromUpdate)
    }

    /**
     * Moves a cart item to the favourites list, asking the user to log in when required
     */
    override fun moveToFavorites(cartItem: ShoppingCartItem) {
        if (internetChecker.isConnected()) {
            if (AppConfig.Favorites.loginRequired) {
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
                    if (isAdded) {
                        checkoutLauncher!!.launch(intent)
                    }
                    requireActivity().overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out)
                }
            } else {
                addToFavorites(cartItem)
            }
        } else {
            val msg = fragmentActivity.getString(R.string.internet_unavailble)
            showCartActionDialog(msg, "move to favorites", cartItem)
        }
    }

    /**
     * The item leaves the cart first. The host is then asked to add it to the wishlist only when
     * it is not there yet (index -1), with the variant when one is known, and the reply arrives as
     * WISHLIST_REPLY.
     */
    private fun addToFavorites(item: ShoppingCartItem) {
        removeCartItem(item)
        try {
            val variantId = if (!TextUtils.isEmpty(item.variant_id)) {
                item.variant_id
            } else {
                ""
            }

            val localStorage = LocalStorage.getInstance(requireContext())
            item.product.selectedVariantId = variantId

            val status = localStorage.getWishlistIndex(item.product, variantId)

            if (status == -1) {
                val data = android.os.Bundle().apply {
                    putString("TAG", fragmentActivity.getString(R.string.add))
                    if (!TextUtils.isEmpty(variantId)) {
                        putString("VARIANT", variantId)
                    }
                    putParcelable(
                        fragmentActivity.getString(R.string.wish_list), item.product
                    )
                }
                sendToHost(HostService.WISHLIST_ADD, data)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Opens the favourites feature in the container activity, passing the cart total along.
     */
    override fun openFavoritesPage(paymentAmount: Float) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                playHapticFeedback(view)
            }
            AnalyticsTracker.log("CarPg-add_more_favourite_listener-OnClickListener")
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
     * Shows the coupon sheet unless it is already added
     */
    override fun showCouponSheet() {
        if (!couponSheet.isAdded) couponSheet.show(childFragmentManager, "CarPg-")
    }

    /**
     * OK turns off further coupon warnings and refreshes the cart with an empty code list; Cancel
     * only closes the dialog.
     */
    override fun showRemoveCouponWarning(message: String) {
        try {
            AnalyticsTracker.log("CarPg-showRemoveCouponWarningPopup")
            androidx.appcompat.app.AlertDialog.Builder(fragmentActivity)
                .setTitle(fragmentActivity.getString(R.string.dialog_update_cart_alert))
                .setMessage(message)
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


    /**
     * Example: typed "SAVE10" with suffix "-M" sends "SAVE10-M"; typed "SAVE10-M" is sent as is.
     * The contains check is case-sensitive.
     */
    override fun applyCoupon(couponCode: String) {
        pendingCouponCode = couponCode
        couponInput = couponCode

        if (!TextUtils.isEmpty(couponSuffix)) {
            if (!couponInput.contains(couponSuffix!!)) {
                couponInput += couponSuffix
            }
        }
        requestCouponUpdate(couponInput)
    }

    /**
     * Sends a list holding just this code, so the cart ends up with this code alone.
     */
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
        val couponCodes = ArrayList<String>()
        if (showProgressBar) {
            AppConfig.shouldRefreshCart = false
        }
        shoppingCartPageViewModel.applyDiscountCodes(localCart?.cartID,
            localCart,
            couponCodes)
    }

    override fun applyCartResponse(
        cartResponse: CartUpdate?,
        showProgressBar: Boolean
    ) {
        shoppingCartPageViewModel.updateCart(cartResponse, localCart)
    }

    /**
     * Logs the cart event with the rounded total, total quantity and line count; for example a
     * total of 12.6 is logged as 13. The pId string only decides whether anything is sent, since
     * with no lines it stays empty.
     */
    override fun logCartEvent() {
        var price: String?
        var pId = ""
        var totalQuantity = 0
        for (cartItem in cartItems) {
            val item = cartItem.product
            val quantity = cartItem.quantity
            val prCd = item.product_id
            val variant = utility!!.getVariantByVariantId(cartItem.variant_id, item.variantList)
            // A variant price above 0 is used, otherwise its original price; either is formatted
            // before being added.
            price = if (variant.getPrice() > 0) {
                variant.getPrice().toString()
            } else {
                variant.getOriginal_price().toString()
            }
            price = settings.formatAmount(price)
            totalQuantity += quantity
            pId = if (pId.isEmpty()) pId + "pId_" + prCd + "_p_" + price + "_q_" + quantity
            else pId + "_pId_" + prCd + "_p_" + price + "_q_" + quantity
        }
        if (pId.isNotEmpty())
            settings.logCartEvent(fragmentActivity, paymentAmount.roundToInt(), totalQuantity, cartItems.size)
    }

    /**
     * Rebuilds the body section from scratch: text, local_delivery, note and checkbox integrations
     * each get a view tagged with its model, and other types are skipped. An exception, including
     * a null integrationsList, ends the build quietly.
     */
    override fun renderBodyIntegrations(cartBodyBinding: IntegrationViewBinding){
        cartBodyBinding.sectionIntegrations.removeAllViews()
        try {
            for (integrationsModel in integrationsList!!) {
                val view: View? = when (integrationsModel.type) {
                    "text" -> createIntegrationView(integrationsModel)
                    "local_delivery" -> createDeliveryView(integrationsModel, cartBodyBinding)
                    "note" ->{
                        val view = InputFieldBinding.inflate(LayoutInflater.from(requireContext()))
                        bindTextField(view, integrationsModel)
                        view.rootView
                    }
                    "checkbox" -> {
                        val view = CheckItemBinding.inflate(LayoutInflater.from(requireContext()))
                        bindCheckbox(view, integrationsModel)
                        view.rootView
                    }
                    else -> null
                }
                view?.let {
                    it.tag = integrationsModel
                    cartBodyBinding.sectionIntegrations.addView(it)
                }
            }
        } catch (e: Exception) {
            e.message
        }
    }

    /**
     * Rebuilds the footer. Product ids of all lines are joined with commas, for example "11,12",
     * to load recommendations; a cart with no lines ends up with an empty container. Hooks run
     * their request, webviews get a view, and recommendation types get a row.
     */
    fun renderFooterIntegrations(cartFooterBinding: CartFooterBinding) {
        cartFooterBinding.container.removeAllViews()
        var productIds = ""
        if (cartItems.isNotEmpty()) {
            for (index in cartItems.indices) {
                if (!TextUtils.isEmpty(productIds)) {
                    productIds += ","
                }
                val cartItem = cartItems[index]
                productIds += cartItem.product.product_id
            }
        }
        if (!TextUtils.isEmpty(productIds)) {
            try {
                shoppingCartPageViewModel.loadFooterIntegrations(footerIntegrations, productIds)
                for (integrationsModel in footerIntegrations!!) {
                    var view: View? = null
                    when (integrationsModel.type) {
                        "hooks" -> {
                            runIntegration(integrationsModel)
                        }
                        "webview" -> {
                            val webViewBinding = CartWebViewBinding.inflate(LayoutInflater.from(requireContext()))
                            view = webViewBinding.root
                            setupWebView(webViewBinding, integrationsModel)
                            val observerModelArrayList = integrationsModel.observerModelArrayList
                            integrationsModel.detailsObject = view
                            if (observerModelArrayList != null && observerModelArrayList.size > 0) {
                                if (!appliedObservers!!.contains(integrationsModel)) {
                                    appliedObservers!!.add(integrationsModel)
                                }
                            }
                            updateIntegrationVisibility(false, integrationsModel)
                        }
                        in listOf("Upsell", "Related", "CrossSell", "nosto", "BoughtTogether") -> {
                            val productsBinding = IntegrationFooterBinding.inflate(LayoutInflater.from(requireContext()))
                            view = productsBinding.root
                            productsBinding.bind(integrationsModel)
                            productsBinding.container.visibility = View.VISIBLE
                            productsBinding.recyclerView.setHasFixedSize(true)
                            if ("nosto" == integrationsModel.type) {
                                integrationsModel.detailsObject = view
                            } else {
                                var refreshCart = false
                                // A stored token is used while the current time is before
                                // LIMESPOTEXPIRE_DATE; an expired or missing token starts one
                                // refresh.
                                if (AppConfig.limespot.isEnabled) {
                                    val dateMS = System.currentTimeMillis()
                                    val validity = prefs.getLong("LIMESPOTEXPIRE_DATE", 0L)
                                    if (!TextUtils.isEmpty(AppConfig.limespot.token)) {
                                        if (dateMS < validity) {
                                            integrationsModel.detailsObject = view
                                        } else {
                                            refreshCart = true
                                        }
                                    } else {
                                        refreshCart = true
                                    }
                                    if (refreshCart) {
                                        val limespotConfig = AppConfig.limespot
                                        // Only one refresh at a time; the remaining footer views are skipped
                                        if (!limespotConfig.isFetching) {
                                            limespotConfig.isFetching = true
                                            shoppingCartPageViewModel.refreshLimespotConfig()
                                            // Leaves the loop, so footer integrations after this
                                            // one get no view until the next render;
                                            // observeFooterProducts still runs below.
                                            break
                                        }
                                    }
                                }
                            }
                        }
                    }
                    view?.let {
                        it.tag = integrationsModel
                        cartFooterBinding.container.addView(it)
                    }
                }
                observeFooterProducts(cartFooterBinding)
            } catch (e: Exception) {
                e.message
            }
        }
    }

    /**
     * Builds the banner webviews once per cleared state. Only webview entries get a view; every
     * other type reaches placeDetailsView with null and is skipped.
     */
    fun renderTopIntegrations(cartFooterBinding: CartFooterBinding) {
        try {
            if (cartCleared || bannerIntegrations == null) {
                return
            }
            if (bannerIntegrations!!.size <= 0) {
                return
            }

            clearCartViews(cartFooterBinding)
            for (integrationsModel in bannerIntegrations!!) {
                var view: View? = null
                val observerModelArrayList: ArrayList<ObserverModel>?
                if (integrationsModel.type == "webview") {
                    val webViewBinding = CartWebViewBinding.inflate(LayoutInflater.from(requireContext()))
                    view = webViewBinding.root
                    setupWebView(webViewBinding, integrationsModel)
                    observerModelArrayList = integrationsModel.observerModelArrayList
                    integrationsModel.detailsObject = view
                    if (observerModelArrayList != null && observerModelArrayList.size > 0) {
                        if (!appliedObservers!!.contains(integrationsModel)) {
                            appliedObservers!!.add(integrationsModel)
                        }
                    }
                    updateIntegrationVisibility(false, integrationsModel)
                }
                placeDetailsView(integrationsModel, view, cartFooterBinding)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * A hook runs when its "on" name matches, ignoring case, and the integration has not been
     * visited yet; while cartChanged is set, every hook of every webview integration runs. Only
     * webview integrations are evaluated.
     */
    override fun notifyObservers(nativeObserverName: String, updateAnyObserver: OnTaskCompletedListener?) {
        try {
            if (appliedObservers!!.size > 0) {
                for (model in appliedObservers!!) {
                    val hookArray = model.observerModelArrayList
                    for (hook in hookArray) {
                        if ((nativeObserverName.equals(hook.on, ignoreCase = true)
                                && !model.isVisited) || cartChanged
                        ) {
                            if (model.type != "webview") {
                                continue
                            }
                            runEvaluateScript(model, hook, updateAnyObserver)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    /**
     * A "line_item" action stores the message and optional color for the first line whose unique
     * id matches, then redraws on the UI thread. A "cart" action sets the top message and its
     * color, or stores the bottom message; an empty message hides the top one or clears the bottom
     * one.
     */
    override fun handleCartUpdate(action: String, details: JSONObject, message: String) {
        try {
            if (action == "line_item") {
                val lineItemId = details.getString("line_item_id")
                if (!TextUtils.isEmpty(lineItemId)) {
                    fragmentActivity.runOnUiThread(Runnable {
                        if (cartItems.size > 0) {
                            for (index in cartItems.indices) {
                                val cartItem = cartItems[index]
                                val item_unique_id = cartItem.line_item_unique_id
                                if (item_unique_id == lineItemId) {
                                    val jsonObject = JSONObject()
                                    jsonObject.put("message", message)
                                    if (!details.isNull("color")) {
                                        val color = details.getString("color")
                                        if (!TextUtils.isEmpty(color)) {
                                            jsonObject.put("color", color)
                                        }
                                    }
                                    if (variantErrors != null) {
                                        variantErrors!![cartItem.variant_id] = jsonObject.toString()
                                    }
                                    cartItemAdapter.notifyDataSetChanged()
                                    return@Runnable
                                }
                            }
                        }
                    })
                }
            } else if (action == "cart") {
                val cartPositon = details.getString("position")
                if (cartPositon == "top") {
                    if (!TextUtils.isEmpty(message)) {
                        if (!details.isNull("color")) {
                            val colorString = details.getString("color")
                            if (!TextUtils.isEmpty(colorString)) {
                                // An invalid color string makes parseColor throw, which the outer
                                // catch swallows before the message is shown.
                                fragmentCartBinding.messageText.setTextColor(Color.parseColor(colorString))
                            }
                        }
                        fragmentCartBinding.messageContainer.visibility = View.VISIBLE
                        fragmentCartBinding.messageText.text = message
                    } else {
                        fragmentCartBinding.messageContainer.visibility = View.GONE
                    }
                } else if (cartPositon == "bottom") {
                    if (!TextUtils.isEmpty(message)) {
                        if (!details.isNull("color")) {
                            val colorString = details.getString("color")
                            if (!TextUtils.isEmpty(colorString)) {
                                bottomMessageColor = colorString
                            }
                        }
                        bottomMessage = message
                    } else {
                        bottomMessage = ""
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Opens a URL in a dialog webview with its own bridge, which also gets the dialog so it can
     * close it.
     */
    override fun openWebDialog(url: String) {
        val dialog = Dialog(fragmentActivity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.webview_integrations)
        dialog.setCancelable(true)
        val webView = dialog.findViewById<WebView>(R.id.webview_1_webview)
        val progressBar = dialog.findViewById<DotProgressBar>(R.id.webview_1_progressBar)
        progressBar.visibility = View.GONE
        webView.visibility = View.VISIBLE
        webView.webViewClient = WebViewClient()
        webView.loadUrl(url)
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.addJavascriptInterface(
            CartJsBridge(requireContext(), customAttributes, bottomMessage, bottomMessageColor, fragmentActivity, cartItems, this, orderAttributes, dialog),
            "AndroidBridge"
        )
        dialog.show()
    }

    override fun openFeatureActivity(details: JSONObject) {
        val intent = Intent(fragmentActivity, MainActivityContainer::class.java)
        intent.putExtra("feature_details", details.toString())
        startActivity(intent)
    }

    /**
     * cartCleared is reset so the banners are built again the next time the cart is shown.
     */
    override fun onPause() {
        super.onPause()
        AnalyticsTracker.log("CarPg-onPause")
        saveScrollState()
        cartCleared = false
    }


    /**
     * Runs only while the fragment is visible. A primary cart always reloads; a secondary cart
     * reloads only with storefront currency on and when its buyer country matches the selected
     * currency's country, ignoring case.
     */
    override fun onResume() {
        super.onResume()
        if (!isVisible) {
            return
        }
        val bundle = Bundle()
        bundle.putString(fragmentActivity.getString(R.string.tag_analytics_cart_id), localCart?.cartID)
        if (::shoppingCartPageViewModel.isInitialized) {
            shoppingCartPageViewModel.trackCartView(bundle)
        }
        AnalyticsTracker.log("CarPg-onResume")
        if (MainMenuTypeThree.hasPendingFeature && MainMenuTypeThree.pendingFeature.equals(requireActivity().resources.getString(R.string.config_shop_cart), true)) {
            MainMenuTypeThree.pendingFeature = ""
        }
        Logger.log("onResume","onFragmentVisible...1." + cartType + "..." + cartCleared)
        if (cartType.equals("secondary")) {
            if (!isShopifyCurrency) return
            val cartCountryCode = localCart?.buyerIdentityCountryCode
            val isSwitchedToShopifyCurrency =
                cartCountryCode?.equals(((AppConfig.clientBasicInfo)?.selectedCurrency?.countryCode ?: ""), true) == true

            if (isSwitchedToShopifyCurrency) {
                onVisibilityChanged(true)
            }
        } else {
            onVisibilityChanged(true)
        }
    }



    /**
     * Joins the non-empty values with "<br/>" in key order: for example {a: "Err1", b: "Err2"}
     * shows "Err1<br/>Err2" and blocks the order. Empty values add nothing, so a map of empty
     * values passes.
     */
    private fun validateCustomAttributes(): Boolean {
        if(customAttributes.size > 0) {
            var customAttributeErrors = ""
            for(customAttr in customAttributes.keys) {
                if(!TextUtils.isEmpty(customAttributeErrors)) {
                    customAttributeErrors += "<br/>"
                }
                customAttributeErrors = customAttributeErrors + customAttributes.get(customAttr)
            }
            if(!TextUtils.isEmpty(customAttributeErrors)) {
                showValidationFailedPopup(
                    customAttributeErrors,
                    view
                )
                return false
            }
        }
        return true
    }


    /**
     * Example: accepted taps at 5000 ms and 5600 ms of elapsed time, the second is ignored because
     * it comes within 1000 ms. A tap goes on only when online, attributes pass, every product is
     * available and integrations validate; a failed integration check scrolls to the bottom where
     * the fields are.
     */
    override fun onClick(view: View?) {
        val id = view?.id

        if (id == R.id.btn_place_order) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                performHaptic(view, HapticFeedbackConstants.CONFIRM)
            }

            // Double-tap protection using SystemClock.elapsedRealtime()
            if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
                return
            }
            lastClickTime = SystemClock.elapsedRealtime()
            if (internetChecker.isConnected()) {
                if (validateCustomAttributes()) {
                    if(!shoppingCartPageViewModel.hasUnavailableProducts()){
                        var canPlaceOrder = true
                        if(integrationsList != null && integrationsList!!.size > 0){
                            canPlaceOrder = cartItemAdapter.validateIntegrations()
                            if (!canPlaceOrder) {
                                fragmentCartBinding.cartItemsList.scrollToPosition(cartItems.size + 1)
                                fragmentCartBinding.nestedScrollView.scrollTo(0, fragmentCartBinding.nestedScrollView.bottom)
                            }
                        }

                        if (canPlaceOrder) {
                            shoppingCartPageViewModel.onPlaceOrder()
                            logCartEvent()
                        }
                    }else{
                        showMessage(
                            "One or more products in your cart are not available at the moment. Please remove them to continue. ",
                            view
                        )
                    }
                }
            } else {
                showMessage(fragmentActivity.getString(R.string.internet_unavailble), view)
            }
        }

    }

    /**
     * Whatever the login screen returned, the cart's web URL is taken and createOrder runs;
     * sdkUtility and its cart must be non-null.
     */
    private fun handleCheckoutUrlResult(result: ActivityResult) {
        showLoadingView()
        checkoutUrl = sdkUtility!!.cart.webUrl
        createOrder()
    }

    private fun createWebViewLauncher(): ActivityResultLauncher<Intent> {
        return registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            handleWebViewResult(result)
        }
    }

    /**
     * A result without data does nothing. An order id other than empty or "0" opens the one-page
     * checkout with the returned payment model or "Other"; a "url" extra opens the webview
     * checkout. Otherwise, while checkout is not complete, a return from the previous menu with a
     * stored checkout updates it with "Y", and any other case creates a new checkout.
     */
    private fun handleWebViewResult(result: ActivityResult) {
        if (result.data != null) {
            cartEmptyFlag = true
            val intent = result.data!!
            val orderId = if (intent.hasExtra("orderId")) intent.getStringExtra("orderId") else ""
            if (!TextUtils.isEmpty(orderId) && orderId != "0") {

                val bundle = Bundle()
                if (intent.hasExtra(fragmentActivity.getString(R.string.tag_payment_model))) {
                    val data = intent.extras?.getParcelable<PaymentOptionsModel>(fragmentActivity.getString(R.string.tag_payment_model))
                    bundle.putParcelable(fragmentActivity.getString(R.string.tag_payment_model), data!!)

                } else {
                    val pomodel = PaymentOptionsModel()
                    pomodel.setName("Other")
                    pomodel.setId("other")
                    bundle.putParcelable(fragmentActivity.getString(R.string.tag_payment_model), pomodel)
                }
                bundle.putBoolean(fragmentActivity.getString(R.string.tag_is_from_buy_now), false)
                bundle.putString("orderId", orderId)

                val i = Intent(fragmentActivity.applicationContext, OnePageCheckoutActivity::class.java)
                i.putExtra("payment_amount", paymentAmount)
                if (integrationsList != null && integrationsList!!.size > 0) {
                    i.putExtra(fragmentActivity.getString(R.string.integrations), integrationsList)
                }
                i.putExtra(fragmentActivity.getString(R.string.type), "checkout_type_webview")
                i.putExtra("EXTRA", bundle)
                startActivity(i)
                requireActivity().overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out)
            } else if (intent.hasExtra("url")) {
                val i = Intent(fragmentActivity, OnePageCheckoutActivity::class.java)
                i.putExtra("payment_amount", paymentAmount)
                if (integrationsList != null && integrationsList!!.size > 0) {
                    i.putExtra(fragmentActivity.getString(R.string.integrations), integrationsList)
                }

                if (orderAttributes != null && orderAttributes!!.size != 0) {
                    i.putExtra("order_attributes", orderAttributes)
                }
                val bundle = Bundle()
                val pomodel = PaymentOptionsModel()
                pomodel.setName("Other")
                pomodel.setId("other")
                bundle.putParcelable(fragmentActivity.getString(R.string.tag_payment_model), pomodel)
                bundle.putBoolean(fragmentActivity.getString(R.string.tag_is_from_buy_now), false)
                i.putExtra(fragmentActivity.getString(R.string.type), "checkout_type_webview")
                i.putExtra("EXTRA", bundle)
                startActivity(i)
            } else {

                if (!shoppingCartPageViewModel.isCheckoutCompleted()) {
                    if (intent.getBooleanExtra("isFromPreviousMenu", false) && sdkUtility!!.getCheckoutNew() != null) {
                        CheckoutTask(
                            -1,
                            null,
                            fragmentActivity,
                            SDKUtility.getCustomer().address,
                            "",
                            integrationsList,
                            orderAttributes,
                            sdkUtility!!.getCheckoutNew().id,
                            "Y",
                            CheckoutUpdateCallback()
                        ).execute()
                    } else {

                            ecommerce.plobalapps.shopify.api.CreateCheckoutTask(
                                -1,
                                null,
                                fragmentActivity.applicationContext,
                                null,
                                false,
                                "",
                                CheckoutCreateCallback(this)
                            ).execute()
                    }
                }
            }
        }
    }

    /**
     * The host activity must be a BaseActivity; the messenger is passed so the reply returns to
     * CartHandler. With no activity attached, the message is dropped.
     */
    fun sendToHost(what: Int, bundle: Bundle?) {
        if (activity != null) {
            (activity as BaseActivity).sendToHost(
                what,
                bundle,
                messenger
            )
        }
    }


    /**
     * Only acts while the fragment is added. A successful order status opens the checkout
     * container with the "Other" payment option; a failure shows the message from the bundle when
     * one exists.
     */
    private fun handleOrderStatus(msg: Message) {
        if (isAdded) {
            val bundle = msg.data
            val success = bundle.getBoolean("REQUEST_STATUS")
            hideLoadingView()
            if (success) {
                try {

                    val pomodel = PaymentOptionsModel()
                    pomodel.setName("Other")
                    pomodel.setId("other")

                    val feature = JSONObject()
                    feature.put("feature_name", fragmentActivity.getString(R.string.title_checkout))
                    feature.put("container_id", "1")
                    val acIntent = Intent(
                        requireActivity().applicationContext,
                        MainActivityContainer::class.java
                    )
                    acIntent.putExtra("feature_details", feature.toString())
                    acIntent.putExtra("payment_amount", paymentAmount)
                    acIntent.putExtra("orderId", "0")
                    acIntent.putExtra(
                        fragmentActivity.getString(R.string.tag_payment_model),
                        pomodel
                    )
                    acIntent.putExtra(fragmentActivity.getString(R.string.tag_is_from_buy_now), false)
                    // The result of this launch is handled by handleWebViewResult through the
                    // cartLauncher.
                    cartLauncher!!.launch(acIntent)
                    fragmentActivity.overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out)


                } catch (e: Exception) {
                   ErrorReporter(
                        activity,
                        e,
                        ErrorReportConstants.CATEGORY,
                        ErrorReportConstants.SUBCATEGORY,
                       javaClass.simpleName
                    ).execute()
                }

            } else {
                if (bundle.containsKey(fragmentActivity.getString(R.string.message))) {
                    val message = bundle.getString(fragmentActivity.getString(R.string.message))!!
                    showMessage(message, view)
                }
            }
        }

    }

    /**
     * The saved quantity change only has meaning while this screen lives, so it is removed when
     * the fragment is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (AppConfig.CartState.isCartSyncEnabled) {
            prefs.remove(AppConfig.CartState.LAST_CART_ITEM_QTY_CHANGE)
        }
    }

    /**
     * Builds the cart event payload and hides the integration until it answers. Only an "onload"
     * event whose id is "POST" sends a request, and its response arrives on the main thread.
     */
    private fun runIntegration(integrationsModel: IntegrationsModel) {
        try {
            val jsonObjectPass = appConfig!!.getEventJson(fragmentActivity.applicationContext, null)
            try {
                jsonObjectPass.put("screen", "cart")
                jsonObjectPass.put("event", integrationsModel.event)
                jsonObjectPass.put("cart", appConfig!!.getCartJson(fragmentActivity.applicationContext, cartItems, integrationsList, orderAttributes))

            } catch (e: Exception) {
                e.printStackTrace()
            }

            updateIntegrationVisibility(false, integrationsModel)
            if (!TextUtils.isEmpty(integrationsModel.event) && integrationsModel.event.equals("onload", ignoreCase = true) && integrationsModel.id == "POST") {
                val value = integrationsModel.value
                val request = IntegrationService.PostRequest(value, jsonObjectPass)
                // Response is delivered on the main thread
                request.asObservable().observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribe(object : Observer<JSONObject> {
                    override fun onSubscribe(d: Disposable) {

                    }

                    override fun onNext(jsonObject: JSONObject) {
                        var paramsSet = false
                        // Any answer makes the integration visible, even one with no usable
                        // action.
                        updateIntegrationVisibility(true, integrationsModel)
                        try {
                            val actions = jsonObject.getJSONArray("actions")
                            if (actions.length() > 0) {
                                val jObject = actions.getJSONObject(0)
                                val call = jObject.getString("call")
                                if (call.equals("setCheckoutBehaviourWithAddress", ignoreCase = true)) {
                                    val paramsJsonObject = jObject.getJSONObject("params")
                                    // A checkout behaviour is stored only when its params have a
                                    // non-empty url. Its integration is added to
                                    // appliedObservers only when it has observers.
                                    if (!TextUtils.isEmpty(paramsJsonObject.getString("url"))) {
                                        paramsSet = true
                                        cartParams!![call] = paramsJsonObject.toString()
                                        val observerModelArrayList: ArrayList<ObserverModel>? = integrationsModel.observerModelArrayList
                                        if (observerModelArrayList != null && observerModelArrayList.size > 0) {
                                            appliedObservers!!.add(integrationsModel)
                                        }

                                    }
                                }
                            }
                            // An answer without a usable checkout behaviour removes any stored one
                            // and drops this integration from the observers.
                            if (!paramsSet) {
                                if (cartParams!!.containsKey("setCheckoutBehaviourWithAddress")) {
                                    cartParams!!.remove("setCheckoutBehaviourWithAddress")
                                    appliedObservers!!.remove(integrationsModel)
                                }
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }

                    }

                    // For a restricted, non-required integration the integration error view shows;
                    // other cases show the connection message only when offline. In both, any
                    // stored checkout behaviour is removed.
                    override fun onError(e: Throwable) {
                        if (integrationIds.size > 0 && !TextUtils.isEmpty(integrationsModel.integration_id)) {
                            if (integrationIds.contains(integrationsModel.integration_id) && !integrationsModel.isRequired) {
                                fragmentCartBinding.integrationErrorView.setVisibility(View.VISIBLE)
                            } else {
                                if (!internetChecker.isConnected()) {
                                    showError(fragmentActivity.getString(R.string.check_internet))
                                }

                            }
                        }
                        if (cartParams!!.containsKey("setCheckoutBehaviourWithAddress")) {
                            cartParams!!.remove("setCheckoutBehaviourWithAddress")
                            appliedObservers!!.remove(integrationsModel)
                        }
                    }

                    override fun onComplete() {

                    }
                })


            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Adds each order line marked isAdd and subtracts the others: for example 50 added and 5 not
     * added give 45. An empty list gives 0.
     */
    fun calculateTotal(listItems: ArrayList<ShoppingCartItem>?): Float {
        val orderDetailsItemList = CartService(requireContext()).handleOrderDetailRequest(listItems)
        var total = 0.0f
        if (orderDetailsItemList.size > 0) {
            for (i in orderDetailsItemList.indices) {
                val orderItem = orderDetailsItemList[i]
                if (orderItem.isAdd) {
                    total += orderItem.amount
                } else {
                    total -= orderItem.amount
                }
            }
        }
        return total
    }

    private fun onInstallButtonClicked(view: View) {
    }

    private fun onInstallStub(result: ActivityResult) {
    }

    /**
     * Drops every cached view so no view outlives the fragment's view.
     */
    fun clearViewCache() {
        viewCache.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }
    fun getSdkUtility(): SDKUtility? = sdkUtility

    private fun getUtility(): Utility? = utility

    /** Starts the checkout with the given utility (after place order, or after a login). */
    private fun applyUtility(utility: Utility) {
        this.utility = utility
        proceedToCheckout()
    }

    private fun showLoading() = showLoadingView()

    fun hideProgress() = hideLoadingView()

    /**
     * Shows a toast only while the fragment is added and the message is not null or empty.
     */
    override fun showMessage(message: String?) {
        if (isAdded && !TextUtils.isEmpty(message)) showCustomToast(message)
    }

    /** Shows the message, with the reject haptic on the view that was tapped. */
    private fun showMessage(message: String, view: View?) {
        // The reject haptic exists only from Android R, so on older versions only the toast
        // appears.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) performHaptic(view, HapticFeedbackConstants.REJECT)
        showMessage(message)
    }

    private fun showError(message: String) = showMessage(message)

    private fun handleActionButton(message: String, view: View?) = showMessage(message, view)

    private fun handleResult(result: Resource<*>) = showMessage(result.message)

    /** Shows the cart's list and totals (after an empty or error state) and redraws the rows. */
    private fun refreshUi() {
        if (!isAdded) return
        fragmentCartBinding.emptyStateContainer.visibility = View.GONE
        fragmentCartBinding.noInternet.visibility = View.GONE
        fragmentCartBinding.errorLayout.visibility = View.GONE
        for (layout in listOf(fragmentCartBinding.cartListLayout, fragmentCartBinding.cartHeaderLayout, fragmentCartBinding.cartTotalLayout,
            fragmentCartBinding.cartFooterLayout, fragmentCartBinding.cartBottomLayout)) layout.visibility = View.VISIBLE
        if (::cartItemAdapter.isInitialized) cartItemAdapter.notifyDataSetChanged()
    }

    /** The count and total as the storefront cart last gave them. */
    private fun refreshSummary() = updateCartSummary(localCart?.cartTotal?.toFloat() ?: 0f)

    /** The count and total of the lines just shown (the footer's total, else worked out from them). */
    private fun setupSummary() = updateCartSummary(paymentAmount)

    /**
     * Fetches the lines again; the result arrives in observeCartItems.
     */
    private fun refreshCartItems() = shoppingCartPageViewModel.fetchCartItems()

    /**
     * Both platform sync outcomes end here, rebuilding the screen from the local cart.
     */
    private fun refreshCartState() = loadLocalCart()

    /** Sends the cart to the platform's cart sync. */
    private fun fetchCartData() = CartSyncManager.syncCart(fragmentActivity.applicationContext, null)

    /**
     * Writes the cart id, line count and current discount code to the log for debugging.
     */
    private fun setDebugLogging() = Logger.log("CarPg-", "cart ${localCart?.cartID} ${cartItems.size} lines, discount ${Checkout.getDiscount()?.code}")

    /**
     * Recommendation product details are also fetched when the cart offers discount coupons.
     */
    private fun isDiscountEnabled() = hasDiscountCoupon

    /** No recommendations for the cart's products: the footer's integrations area goes. */
    private fun hideFooterIntegrations(binding: CartFooterBinding) {
        binding.layoutIntegrations.visibility = View.GONE
    }

    /*
     * A code typed in is sent with the shop's mobile-discount suffix (couponSuffix); when that
     * one is not applicable, the code as typed is tried once more.
     */
    private fun shouldNotifyCart() = isRefreshing

    private fun getCouponSuffix(): String? = couponSuffix

    private fun getSentCouponCode(): String = couponInput

    private fun getTypedCouponCode(): String = pendingCouponCode

    /**
     * Sends the code without the suffix; setting couponInput first makes a second failure skip any
     * further retry.
     */
    private fun applyDiscount(code: String) {
        couponInput = code
        requestCouponUpdate(code)
    }

    /** Goes on to the checkout once the discount, totals or checkout are settled. */
    private fun continueCheckout(isLogin: Boolean) = openCheckout(false)

    /**
     * Stores the URL in AppConfig.checkoutUrl before opening the checkout container, which reads
     * it from there.
     */
    private fun openCheckoutUrl(checkoutUrl: String) {
        AppConfig.checkoutUrl = checkoutUrl
        openCheckout(false)
    }

    /**
     * Takes the adapter's total and then runs the same checks as a tap on the place-order button,
     * including the double-tap guard.
     */
    override fun onCheckoutClicked(total: Float) {
        paymentAmount = total
        onClick(fragmentCartBinding.btnPlaceOrder)
    }

    override fun onPlaceOrder() = onClick(fragmentCartBinding.btnPlaceOrder)

    /**
     * Records the current discount on the view model as applied or not applied.
     */
    override fun onCouponStatusChanged(applied: Boolean) = shoppingCartPageViewModel.setDiscount(Checkout.getDiscount(), applied)

    /**
     * These fields live in the companion object, so every instance shares them and they keep their
     * values when the fragment is recreated.
     */
    companion object {
        var cartChanged = false

        var cartId = ""

        var reloadPending = false
        var isCartUpdated: Boolean = false
        var appliedCoupon: String = ""
        var isCouponApplied: Boolean = false

        /**
         * to dismiss the dialog
         *
         * @param di
         * @param which
         */
        private fun dismissDialog(di: DialogInterface, which: Int) {
            di.dismiss()
        }

        // Lets other screens mark the cart as changed, so the next refresh runs every webview
        // observer.
        fun notifyThatCartChanged() {
            cartChanged = true
        }

        /** Forgets the coupon the cart had, after a change of its lines ([reason]). */
        fun removeAllPromoTags(reason: String) {
            // Resets only the companion coupon fields; the discount stored on the checkout is left
            // as it was.
            AnalyticsTracker.log("CarPg-removeAllPromoTags-$reason")
            appliedCoupon = ""
            isCouponApplied = false
        }
    }

    /**
     * Message codes: CHECKOUT_REPLY is routed to handleOrderStatus and WISHLIST_REPLY to
     * handleWishlistMessage; any other what value is dropped.
     */
    inner class CartHandler : Handler() {
        /**
         * The no-argument Handler uses the looper of the thread that created it, here the main
         * thread since initCart runs in onCreateView, so the routed methods may touch views.
         */
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                HostService.CHECKOUT_REPLY -> handleOrderStatus(msg)
                HostService.WISHLIST_REPLY -> handleWishlistMessage(msg)
            }
        }
    }

    inner class OnLoadRunnable : Runnable {
        /**
         * Runs the observers hooked on "onload" for every listed webview integration that has not
         * been visited.
         */
        override fun run() {
            notifyObservers("onload", null)
        }
    }
}
