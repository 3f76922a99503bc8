package lansaza.android.app.cart

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.os.Messenger
import android.os.Parcelable
import android.os.SystemClock
import android.text.TextUtils
import android.view.HapticFeedbackConstants
import android.view.View
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import lansaza.android.app.R
import lansaza.android.app.activities.BaseActivity
import lansaza.android.app.activities.MainActivityContainer
import lansaza.android.app.activities.OnePageCheckoutActivity
import lansaza.android.app.databinding.FragmentCartBinding
import lansaza.android.app.fragments.BaseAppFragment
import lansaza.android.app.helpers.AppConfig
import ecommerce.privaza.shopify.common.CartService
import ecommerce.privaza.shopify.common.SDKUtility
import ecommerce.privaza.shopify.api.CreateCheckoutTask
import ecommerce.privaza.shopify.api.IntegrationService
import ecommerce.privaza.shopify.api.UpdateCheckoutTask
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import org.json.JSONException
import org.json.JSONObject
import privaza.android.baselib.common.ErrorConstants
import privaza.android.baselib.common.ExceptionHandler
import privaza.android.baselib.common.PrefKeys
import privaza.android.baselib.model.IntegrationsModel
import privaza.android.baselib.model.ObserverModel
import privaza.android.baselib.model.OrderDetailsItemModel
import privaza.android.baselib.model.PaymentOptionsModel
import privaza.android.baselib.model.ShoppingCartItem
import java.io.Serializable

class CartFragment : BaseAppFragment(), View.OnClickListener, CartActionListener {

    private lateinit var mCartItemListAdapter: CartItemListAdapter
    private var paymentAmount: Float = 0f
    private var orderItems: ArrayList<OrderDetailsItemModel>? = null
    private var integrationsList: ArrayList<IntegrationsModel>? = null
    private var cartParams: HashMap<String, String>? = null
    private var flags: HashMap<String, Boolean>? = null
    private var fieldValues: HashMap<String, String>? = null
    private var appConfig: AppConfig? = null
    private var isOnLoadApplied = false
    private var cartJson: JSONObject? = null
    private var sdkUtility: SDKUtility? = null
    private var cartEmptyFlag = false
    private lateinit var webViewRequest: ActivityResultLauncher<Intent>
    private lateinit var checkoutLauncher: ActivityResultLauncher<Intent>
    private lateinit var shoppingCartPageViewModel: ShoppingCartPageViewModel
    private var messenger: Messenger? = null
    private var lastClickTime: Long = 0
    private lateinit var fragmentCartBinding: FragmentCartBinding
    var viewCache: MutableMap<Int, View?> = HashMap()
    private var checkoutUrl: String = ""
    private var cartItems = ArrayList<ShoppingCartItem>()
    private var bottomMessage: String = ""
    private var bottomMessageColor: String = ""
    private var isCartAvailable: Boolean = true
    private var orderAttributes: HashMap<String, String>? = HashMap()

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
            // The timestamp is taken only after the debounce check passes, so a burst of rapid
            // taps is measured from the first accepted tap rather than being extended by each
            // rejected one.
            lastClickTime = SystemClock.elapsedRealtime()
            if (connectionDetector.isConnected()) {
                if (showErrorsIfAny()) {
                    // Unavailable products block checkout before any integration validation runs,
                    // and the user is told to remove them instead.
                    if(!shoppingCartPageViewModel.hasUnavailableProducts()){
                        var canPlaceOrder = true
                        // Integration validation runs only when integrations are configured; with
                        // a null or empty list, canPlaceOrder stays true.
                        if(integrationsList != null && integrationsList!!.size > 0){
                            canPlaceOrder = mCartItemListAdapter.validateIntegrations()
                            if (!canPlaceOrder) {
                                // The integration section sits after the cart rows, at position
                                // cartItems.size + 1, so the view is moved there and the scroll
                                // view is pushed to its bottom to reveal the failing field.
                                fragmentCartBinding.rvCartItems.c(cartItems.size + 1)
                                fragmentCartBinding.nestedScrollView.scrollTo(0, fragmentCartBinding.nestedScrollView.bottom)
                            }
                        }

                        if (canPlaceOrder) {
                            shoppingCartPageViewModel.onPlaceOrder()
                            showInstallDialog()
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
     * The result payload is ignored; the checkout URL is read back from the SDK cart state, so
     * that state must already be updated when this callback runs.
     */
    private fun handleCheckoutUrlResult(result: ActivityResult) {
        showLoadingView()
        checkoutUrl = sdkUtility!!.cart.checkOutUrl
        createOrder()
    }

    private fun createWebViewLauncher(): ActivityResultLauncher<Intent> {
        return registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            handleWebViewResult(result)
        }
    }

    private fun handleWebViewResult(result: ActivityResult) {
        // A null result (for example back-press without data) leaves the cart untouched. Any
        // non-null result sets cartEmptyFlag before the branches below run.
        if (result.data != null) {
            cartEmptyFlag = true
            val intent = result.data!!
            // A missing orderId and an orderId of "0" both count as "no order", so the flow falls
            // through to the url or checkout-refresh branches.
            val orderId = if (intent.hasExtra("orderId")) intent.getStringExtra("orderId") else ""
            if (!TextUtils.isEmpty(orderId) && orderId != "0") {

                val bundle = Bundle()
                if (intent.hasExtra(fragmentActivity.getString(R.string.tag_payment_model))) {
                    val data = intent.extras?.getParcelable<PaymentOptionsModel>(fragmentActivity.getString(R.string.tag_payment_model))
                    bundle.putParcelable(fragmentActivity.getString(R.string.tag_payment_model), data!!)

                } else {
                    // Without a payment model from the web view, a generic "other" model is sent
                    // so the next screen always receives one under the same key.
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
                    i.putExtra(fragmentActivity.getString(R.string.integrations), integrationsList as Serializable?)
                }
                i.putExtra(fragmentActivity.getString(R.string.type), "checkout_type_webview")
                i.putExtra("EXTRA", bundle)
                startActivity(i)
                requireActivity().overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out)
            } else if (intent.hasExtra("url")) {
                val i = Intent(fragmentActivity, OnePageCheckoutActivity::class.java)
                i.putExtra("payment_amount", paymentAmount)
                if (integrationsList != null && integrationsList!!.size > 0) {
                    i.putExtra(fragmentActivity.getString(R.string.integrations), integrationsList as Serializable?)
                }

                if (orderAttributes != null && orderAttributes!!.size != 0) {
                    i.putExtra("order_attributes", orderAttributes as Serializable?)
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

                // Neither an order id nor a url came back, so the checkout is refreshed only when
                // it has not already completed.
                if (!shoppingCartPageViewModel.isCheckoutCompleted()) {
                    // An existing checkout is updated in place when returning from a previous
                    // menu; otherwise a new checkout is created.
                    if (intent.getBooleanExtra("isFromPreviousMenu", false) && sdkUtility!!.getCheckoutNew() != null) {
                        UpdateCheckoutTask(
                            -1,
                            null,
                            fragmentActivity,
                            SDKUtility.getCustomer().defaultAddress,
                            "",
                            integrationsList,
                            orderAttributes,
                            sdkUtility!!.getCheckoutNew().checkoutId,
                            "Y",
                            CheckoutUpdateCallback()
                        ).execute()
                    } else {

                            CreateCheckoutTask(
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
     * These flags are shared process-wide through the companion object and outlive any single
     * fragment instance.
     */
    companion object {
        var isCartUpdated: Boolean = false
        var appliedCoupon: String = ""
        var isCouponApplied: Boolean = false
    }

    fun sendToHost(what: Int, bundle: Bundle?) {
        // No message is sent once the fragment is detached, because the host activity is needed to
        // relay it.
        if (activity != null) {
            (activity as BaseActivity).sendToHost(
                what,
                bundle,
                messenger
            )
        }
    }

    /**
     * Message codes: 10 carries an order-status reply and 43 a wishlist reply. Any other code is
     * ignored.
     */
    inner class CartHandler : Handler() {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                10 -> handleOrderStatus(msg)
                43 -> handleWishlistResponse(msg)

            }

        }
    }


    private fun handleOrderStatus(msg: Message) {
        // Replies that arrive after the fragment is detached are dropped, since the code below
        // needs fragmentActivity and view.
        if (isAdded) {
            val bundle = msg.data
            val success = bundle.getBoolean("REQUEST_STATUS")
            // The loading view is hidden on both success and failure.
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
                    // The orderId is set to "0" on purpose. When the result comes back,
                    // handleWebViewResult treats "0" as no order yet and looks for a url or
                    // refreshes the checkout.
                    acIntent.putExtra("orderId", "0")
                    acIntent.putExtra(
                        fragmentActivity.getString(R.string.tag_payment_model),
                        pomodel as Parcelable
                    )
                    acIntent.putExtra(fragmentActivity.getString(R.string.tag_is_from_buy_now), false)
                    // The result of this launch is handled by handleWebViewResult through the
                    // webViewRequest launcher.
                    webViewRequest.launch(acIntent)
                    fragmentActivity.overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out)


                } catch (e: Exception) {
                   ExceptionHandler(
                        activity,
                        e,
                        ErrorConstants.CATEGORY,
                        ErrorConstants.TYPE,
                       javaClass.simpleName
                    )
                }

            } else {
                // A failure without a message key is silent apart from hiding the loading view.
                if (bundle.containsKey(fragmentActivity.getString(R.string.message))) {
                    val message = bundle.getString(fragmentActivity.getString(R.string.message))!!
                    showMessage(message, view)
                }
            }
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        // The stored last quantity change is cleared only when a quantity was changed, so it does
        // not carry over to the next cart screen.
        if (PrefKeys.Cart.isQuantityChanged) {
            prefs.removeKey(PrefKeys.Cart.LAST_CART_ITEM_QTY_CHANGE)
        }
    }

    inner class OnLoadRunnable : Runnable {
        override fun run() {
            notifyObservers("onload", null)
        }
    }

    private fun runIntegration(integrationsModel: IntegrationsModel) {
        try {
            val jsonObjectPass = appConfig!!.getBasePayload(fragmentActivity.applicationContext, null)
            try {
                jsonObjectPass.put("screen", "cart")
                jsonObjectPass.put("event", integrationsModel.event)
                jsonObjectPass.put("cart", appConfig!!.getCartPayload(fragmentActivity.applicationContext, cartItems, integrationsList, orderAttributes))

            } catch (e: Exception) {
                e.printStackTrace()
            }

            // The integration is marked pending before the request. Only onNext marks it done, so
            // an error leaves it pending.
            updateIntegrationState(false, integrationsModel)
            // Only "onload" events with id "POST" are sent. Any other integration is marked
            // pending and never requested.
            if (!TextUtils.isEmpty(integrationsModel.event) && integrationsModel.event.equals("onload", ignoreCase = true) && integrationsModel.id == "POST") {
                val value = integrationsModel.value
                val request = IntegrationService.PostRequest(value, jsonObjectPass)
                // Response is delivered on the main thread
                request.asObservable().a(AndroidSchedulers.mainThread()).b(Schedulers.c()).a(object : Observer<JSONObject> {
                    override fun onSubscribe(d: Disposable) {

                    }

                    override fun onNext(jsonObject: JSONObject) {
                        var paramsSet = false
                        updateIntegrationState(true, integrationsModel)
                        try {
                            val actions = jsonObject.getJSONArray("actions")
                            // Only the first action in the response is inspected; any later
                            // actions are ignored.
                            if (actions.length() > 0) {
                                val jObject = actions.getJSONObject(0)
                                val call = jObject.getString("call")
                                if (call.equals("setCheckoutBehaviourWithAddress", ignoreCase = true)) {
                                    val paramsJsonObject = jObject.getJSONObject("params")
                                    // A checkout behaviour is stored only when its params have a
                                    // non-empty url. Its integration is added to
                                    // observerIntegrations only when it has observers.
                                    if (!TextUtils.isEmpty(paramsJsonObject.getString("url"))) {
                                        paramsSet = true
                                        cartParams!![call] = paramsJsonObject.toString()
                                        val observerModelArrayList: ArrayList<ObserverModel>? = integrationsModel.observerModelArrayList
                                        if (observerModelArrayList != null && observerModelArrayList.size > 0) {
                                            observerIntegrations!!.add(integrationsModel)
                                        }

                                    }
                                }
                            }
                            // A response that does not set the behaviour clears any value stored
                            // by an earlier response, so a stale checkout url is never used.
                            if (!paramsSet) {
                                if (cartParams!!.containsKey("setCheckoutBehaviourWithAddress")) {
                                    cartParams!!.remove("setCheckoutBehaviourWithAddress")
                                    observerIntegrations!!.remove(integrationsModel)
                                }
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }

                    }

                    override fun onError(e: Throwable) {
                        if (integrationIds.size > 0 && !TextUtils.isEmpty(integrationsModel.integration_id)) {
                            // An optional integration that is listed in integrationIds shows the
                            // inline error view. Otherwise a message is shown only when the device
                            // is offline.
                            if (integrationIds.contains(integrationsModel.integration_id) && !integrationsModel.isRequired) {
                                fragmentCartBinding.integrationErrorView.setVisibility(View.VISIBLE)
                            } else {
                                if (!connectionDetector.isConnected()) {
                                    showError(fragmentActivity.getString(R.string.check_internet))
                                }

                            }
                        }
                        // On failure, any stored checkout behaviour is discarded, just as for a
                        // response without params.
                        if (cartParams!!.containsKey("setCheckoutBehaviourWithAddress")) {
                            cartParams!!.remove("setCheckoutBehaviourWithAddress")
                            observerIntegrations!!.remove(integrationsModel)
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

    fun calculateTotal(listItems: ArrayList<ShoppingCartItem>?): Float {
        val orderDetailsItemList = CartService(requireContext()).handleOrderDetailRequest(listItems)
        var total = 0.0f
        // Lines flagged isAdd are added and all others are subtracted. For example, amounts 20
        // (add), 5 (add) and 3 (discount) give 22. An empty list gives 0.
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

    fun clearViewCache() {
        viewCache.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cached views belong to the destroyed view hierarchy and are cleared so they are not
        // reused or kept alive.
        clearViewCache()
    }
}
