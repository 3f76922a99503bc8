package lansaza.android.app.cart

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.os.Messenger
import android.text.TextUtils
import android.view.HapticFeedbackConstants
import android.view.View
import androidx.activity.result.ActivityResultLauncher
import lansaza.android.app.MyApplication
import lansaza.android.app.R
import lansaza.android.app.activities.GuestLoginActivity
import lansaza.android.app.activities.LoginActivity
import lansaza.android.app.activities.OnePageCheckoutActivity
import lansaza.android.app.adapter.AnalyticsTracker
import lansaza.android.app.adapter.AppConfig
import lansaza.android.app.adapter.CheckoutRequirement
import lansaza.android.app.adapter.CreateCheckoutTask
import lansaza.android.app.databinding.FragmentCartBinding
import lansaza.android.app.fragments.BaseAppFragment
import ecommerce.privaza.shopify.api.ApplyCouponTask
import ecommerce.privaza.shopify.api.CartTotalsTask
import ecommerce.privaza.shopify.buy3.model.Checkout
import ecommerce.privaza.shopify.common.SDKUtility
import ecommerce.privaza.shopify.common.Utility
import org.json.JSONObject
import privaza.android.baselib.callbacks.TaskCallback
import privaza.android.baselib.model.IntegrationsModel
import privaza.android.baselib.model.ShoppingCartItem
import privaza.android.baselib.prefs.BaseLibConfig

class CartFragment : BaseAppFragment(), View.OnClickListener,
    CartActionListener {

    private var appConfig: AppConfig? = null
    private var cart_type: String? = null
    private var integrationsList: ArrayList<IntegrationsModel>? = null
    private var flags: HashMap<String, Boolean>? = null
    private var cartParams: HashMap<String, String>? = null
    private lateinit var shoppingCartPageViewModel: ShoppingCartViewModel

    private var integrationIds: ArrayList<String> = ArrayList()
    private var cartItems: ArrayList<ShoppingCartItem> = ArrayList()
    private var orderAttributes: HashMap<String, String>? = HashMap()
    private var paymentAmount = 0f

    private lateinit var fragmentCartBinding: FragmentCartBinding
    private var cartJson: JSONObject? = null

    private var canShowSummary = true
    private var canCheckout = true
    private var canApply = true
    private var bottomMessage: String? = ""
    private var bottomMessageColor: String? = ""
    private var checkoutUrl = ""
    private var utility: Utility? = null
    private var sdkUtility: SDKUtility? = null

    companion object {

        /**
         * to dismiss the dialog
         *
         * @param di
         * @param which
         */
        private fun dismissDialog(di: DialogInterface, which: Int) {
            di.dismiss()
        }
    }

    private fun updateIntegrationVisibility(
        isVisible: Boolean,
        integrationsModel: IntegrationsModel
    ) {
        // An integration's visibility flag is stored only if its id is one this cart tracks; the
        // view itself still follows isVisible below.
        if (integrationIds.size > 0 && !TextUtils.isEmpty(integrationsModel.integration_id)
            && integrationIds.contains(integrationsModel.integration_id)
        ) {
            fragmentCartBinding.integrationView.visibility = View.VISIBLE
            flags?.put(integrationsModel.integration_id, isVisible)
        }
        // Showing an integration refreshes the checkout button, because the flag just stored can
        // change whether checkout is allowed.
        if (isVisible) {
            fragmentCartBinding.integrationView.visibility = View.VISIBLE
            updateCheckoutButton()
        } else {
            fragmentCartBinding.integrationView.visibility = View.GONE
        }
    }

    /**
     * The event payload sits under "json_data"; if appConfig is null, the payload is null while
     * the wrapper is still returned.
     */
    private fun buildCartJson(integrationsModel: IntegrationsModel): JSONObject {
        val intObj = JSONObject()
        // create json object
        val jsonObject = appConfig?.getEventJson(fragmentActivity.applicationContext, null)
        jsonObject?.put("screen", "cart")
        // Set events
        jsonObject?.put("event", integrationsModel.event)
        // element_id is added only when there is an id, so the payload never carries a null
        // element.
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
        // A dialog is built only while the fragment is attached, since it needs the host activity.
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
            // The dialog cannot be cancelled; only the OK button, which just dismisses it, closes
            // it.
            val dialog = builder.create()
            // perform haptic feedback
            if (view != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                performHapticFeedback(view, HapticFeedbackConstants.REJECT)
            }
            dialog.show()
        }
    }

    inner class CartHandler : Handler() {
        override fun handleMessage(message: Message) {
            // Codes other than 43 and 10 are ignored.
            when (message.what) {
                43 -> dispatchMessage(this@CartFragment, message)
                10 -> handleMessageResult(this@CartFragment, message)
            }
        }
    }

    var viewCache: MutableMap<Int, View>? = null
    private var messenger: Messenger? = null
    private var cartLauncher: ActivityResultLauncher<Intent>? = null
    private var checkoutLauncher: ActivityResultLauncher<Intent>? = null
    private lateinit var loginRequest: ActivityResultLauncher<Intent>
    private lateinit var checkoutLoginLauncher: ActivityResultLauncher<Intent>

    /**
     * to proceed checkout, based on settings
     */
    private fun proceedToCheckout() {
        try {
            // check checkout type
            if (prefs.getBoolean2(
                    requireActivity().getString(R.string.tag_isWebCheckout),
                    false
                )
            ) {
                // A web checkout with accounts set to "required" and nobody signed in must log in
                // first; the result returns through checkoutLoginLauncher, not loginRequest.
                if (utility!!.customerAccountSettings != null && utility!!.customerAccountSettings.equals(
                        fragmentActivity.getString(R.string.required), ignoreCase = true) && SDKUtility.getCustomer() == null) {
                    // preCheckoutLogin
                    val intent = Intent(fragmentActivity, LoginActivity::class.java)
                    intent.putExtra("isFromPlaceOrder", true)
                    intent.putExtra("payment_amount", paymentAmount)
                    // analytics
                    intent.putExtra(fragmentActivity.getString(R.string.tag_analytics_macro_source_screen), fragmentActivity.getString(R.string.tag_source_screen_place_order))
                    // Hooks are passed only when the cart settings hold the address-behaviour key,
                    // so the next screen can tell whether to ask for the address.
                    if (cartParams!!.containsKey("setCheckoutBehaviourWithAddress")) {
                        intent.putExtra("hooks", cartParams)
                    }
                    // Order attributes are attached only when present, so the next screen can
                    // treat a missing extra as "none".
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
                    // The URL falls back to an empty string when the SDK has no cart, so
                    // checkoutUrl is never null.
                    checkoutUrl = sdkUtility?.cart?.checkOutUrl ?: ""
                    createOrder()
                }
            } else {
                // With no account setting at all, the cart is requested again instead of entering
                // the checkout flow; startCheckoutFlow relies on customerAccountSettings being
                // present.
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
                // A pending checkout is never reused here: it is cleared and rebuilt by applying
                // any saved discount, so stale totals don't reach the payment screen.
                if (!shoppingCartPageViewModel.hasPendingCheckout()) {
                    val isNativeCheckout = prefs.getBoolean2(fragmentActivity.getString(R.string.tag_isNativeCheckout), false)
                    if (isNativeCheckout) {
                        // Checkout "version_1", compared without regard to case, keeps the
                        // dialog-based flow; any other or empty version uses the one-page screens
                        // below.
                        if (!TextUtils.isEmpty(BaseLibConfig.checkoutVersion) && BaseLibConfig.checkoutVersion.equals("version_1", ignoreCase = true)) {
                            showCheckoutDialog(utility.customerAccountSettings)
                        } else {
                            // Only "optional" and "required" lead to login or the one-page screen;
                            // any other value goes to guest login.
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
                                    // Login is launched only for a signed-out user; launchLogin
                                    // does nothing when MyApplication already reports a login.
                                    launchLogin(utility.customerAccountSettings)
                                }
                            } else {
                                launchGuestLogin()
                            }
                        }
                    } else { // fallback webcheckout
                        var isNativeLogin = prefs.getBoolean2(fragmentActivity.getString(R.string.tag_isNativeLogin), false)
                        if (isNativeLogin) {
                            // With native login on and an empty account setting, nothing is sent
                            // and no screen opens.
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
                                        // needToCreateCheckout tells the host whether a new
                                        // checkout must be built from the current SDK state,
                                        // attributes and integrations before the web view opens.
                                        data.putBoolean("needToCreateCheckout",CheckoutRequirement(sdkUtility, orderAttributes,integrationsList).check())
                                        // Code 43 goes to the host messenger; CartHandler routes
                                        // the same code to dispatchMessage.
                                        sendToHost(43, data)
                                    } else {
                                        launchLogin(utility.customerAccountSettings)
                                    }
                                } else {
                                    launchGuestLogin()
                                }
                            }
                        } else {
                            // Native login off: the web view is requested directly, skipping every
                            // login check.
                            val data = Bundle()
                            if (integrationsList != null && integrationsList!!.size > 0) {
                                data.putSerializable(fragmentActivity.getString(R.string.integrations), integrationsList)
                            }
                            if(orderAttributes!!.size != 0){
                                data.putSerializable("order_attributes", orderAttributes)
                            }
                            data.putSerializable("TAG", resources.getString(R.string.webview))
                            data.putBoolean("needToCreateCheckout", CheckoutRequirement(sdkUtility, orderAttributes, integrationsList).check())

                            sendToHost(43, data)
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
            // An "optional" account setting lets the login screen offer guest checkout; every
            // other value forces a full login.
            if (loginType.equals(fragmentActivity.getString(R.string.optional), ignoreCase = true)) {
                intent.putExtra("is_guest_login", true)
            } else {
                intent.putExtra("is_guest_login", false)
            }
            loginRequest.launch(intent)
            requireActivity().overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out)
        }
    }

    private fun launchGuestLogin(){
        // Get to Guest Login Page
        val intent = Intent(fragmentActivity, GuestLoginActivity::class.java)
        intent.putExtra("isFromPlaceOrder", true)
        intent.putExtra("payment_amount", paymentAmount)
        intent.putExtra("is_guest_login", true)
        // Guest login gets no order attributes, unlike the login and one-page paths.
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
        // Operator precedence makes this read as "no customer, or (no address and no existing
        // checkout)"; a customer with an address but no checkoutNew takes the else branch and
        // creates a checkout with that address.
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
                // Creating the checkout with the saved address lets totals include shipping; on
                // failure the progress view is hidden and the cart is reloaded.
                val createCheckoutTask = CreateCheckoutTask()
                createCheckoutTask.execute(
                    sdkUtility!!, fragmentActivity, integrationsList, orderAttributes,
                    SDKUtility.getCustomer().address,
                    object : TaskCallback {
                        override fun onTaskCompleted(response: Any) {
                            updateTotals(this@CartFragment, false)
                        }
                        override fun onTaskFailed(response: Any) {
                            hideProgress(this@CartFragment)
                            triggerLoadCart(this@CartFragment)
                        }
                    })
            }
        }
    }

    /**
     * to load the cart totals in background
     */
    private fun loadCartTotals() {
        // -1 and a null messenger mean the result comes back only through this callback.
        val cartTotalsTask = CartTotalsTask(-1, null, fragmentActivity.applicationContext,integrationsList,orderAttributes,"",
            object : TaskCallback {

                override fun onTaskCompleted(`object`: Any?) {
                    // The progress bar is hidden on both success and failure, so it can't stay on
                    // screen.
                    fragmentCartBinding.progressBar.visibility = View.GONE
                    updateTotals(this@CartFragment, false)
                }

                override fun onTaskFailed(`object`: Any) {
                    fragmentCartBinding.progressBar.visibility = View.GONE
                    showMessage(this@CartFragment, `object`.toString())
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
        // An unfinished checkout is dropped first so the discount is applied to a fresh one.
        if (shoppingCartPageViewModel.hasPendingCheckout()) {
            sdkUtility!!.clearCheckOut()
        }
        // check and initiate with discount codes
        var code = ""
        // The discount code is read from Checkout's saved discount; an empty code skips the coupon
        // request.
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
        val applyCouponTask = ApplyCouponTask(
            -1,
            null,
            fragmentActivity.applicationContext,
            bundle,
            object : TaskCallback {
                // Checkout becomes visible whether the coupon succeeds or fails, so a bad code
                // never blocks payment.
                override fun onTaskCompleted(response: Any) {
                    setCheckoutVisible(this@CartFragment, islogin)
                }

                override fun onTaskFailed(response: Any) {
                    setCheckoutVisible(this@CartFragment, islogin)
                }
            })
        applyCouponTask.execute()
    }
}
