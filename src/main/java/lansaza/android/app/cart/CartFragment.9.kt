package lansaza.android.app.cart

import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Messenger
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.result.ActivityResultLauncher
import lansaza.android.app.MainMenuTypeThree
import lansaza.android.app.R
import lansaza.android.app.activities.MainActivityContainer
import lansaza.android.app.adapter.AnalyticsTracker
import lansaza.android.app.databinding.CartFooterBinding
import lansaza.android.app.databinding.CartWebViewBinding
import lansaza.android.app.databinding.FragmentCartBinding
import lansaza.android.app.databinding.IntegrationFooterBinding
import lansaza.android.app.databinding.IntegrationViewBinding
import lansaza.android.app.fragments.BaseAppFragment
import privaza.android.baselib.callbacks.ObserverCallback
import privaza.android.baselib.customView.DotProgressBar
import privaza.android.baselib.model.IntegrationsModel
import privaza.android.baselib.model.LocalCart
import privaza.android.baselib.model.ObserverModel
import privaza.android.baselib.model.ShoppingCartItem
import privaza.android.baselib.prefs.AppConfig
import privaza.android.baselib.prefs.Logger
import privaza.android.ui.bindings.CheckItemBinding
import privaza.android.ui.bindings.InputFieldBinding
import org.json.JSONObject

class CartFragment() : BaseAppFragment(), View.OnClickListener, CartActionListener{
    private var integrationsList : ArrayList<IntegrationsModel>? = null
    private lateinit var cartItemAdapter: ShoppingCartItemListAdapter

    private var footerIntegrations : ArrayList<IntegrationsModel>? = null
    private var bannerIntegrations : ArrayList<IntegrationsModel>? = null
    private var cartType : String? = null
    private var fieldValues : HashMap<String, String>? = null
    private var appliedObservers : ArrayList<IntegrationsModel>? = null

    private var cartCleared = false

    private var cartJson: JSONObject? = null
    private var isShopifyCurrency = false
    private lateinit var activityLauncher: ActivityResultLauncher<Intent>
    private lateinit var intentLauncher: ActivityResultLauncher<Intent>
    private lateinit var shoppingCartPageViewModel: ShoppingCartPageViewModel
    private var messenger: Messenger? = null
    private var localCart: LocalCart? = null
    private lateinit var mBinding: FragmentCartBinding
    private var cartItems = ArrayList<ShoppingCartItem>()

    override fun renderBodyIntegrations(cartBodyBinding: IntegrationViewBinding){
        cartBodyBinding.container.removeAllViews()
        try {
            for (integrationsModel in integrationsList!!) {
                val view: View? = when (integrationsModel.type) {
                    "text" -> createIntegrationView(integrationsModel)
                    "local_delivery" -> createDeliveryView(integrationsModel, cartBodyBinding)
                    "note" ->{
                        val view = InputFieldBinding.inflate(LayoutInflater.from(requireContext()))
                        bindTextField(view, integrationsModel)
                        view.root
                    }
                    "checkbox" -> {
                        val view = CheckItemBinding.inflate(LayoutInflater.from(requireContext()))
                        bindCheckbox(view, integrationsModel)
                        view.root
                    }
                    else -> null
                }
                view?.let {
                    it.tag = integrationsModel
                    cartBodyBinding.container.addView(it)
                }
            }
        } catch (e: Exception) {
            e.message
        }
    }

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
                            val view1 = CartWebViewBinding.inflate(LayoutInflater.from(requireContext()))
                            view = view1.root
                            setupWebView(view1, integrationsModel)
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
                            val view1 = IntegrationFooterBinding.inflate(LayoutInflater.from(requireContext()))
                            view = view1.root
                            view1.bind(integrationsModel)
                            view1.container.visibility = View.VISIBLE
                            view1.recyclerView.setHasFixedSize(true)
                            if ("nosto" == integrationsModel.type) {
                                integrationsModel.detailsObject = view
                            } else {
                                var refreshCart = false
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
                observeCartItems(cartFooterBinding)
            } catch (e: Exception) {
                e.message
            }
        }
    }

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
                    val view1 = CartWebViewBinding.inflate(LayoutInflater.from(requireContext()))
                    view = view1.root
                    setupWebView(view1, integrationsModel)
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

    override fun notifyObservers(nativeObserverName: String, updateAnyObserver: ObserverCallback?) {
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

    private var bottomMessage: String = ""
    private var bottomMessageColor: String = ""
    private var customAttributes: HashMap<String, String> = HashMap<String, String>()
    private var orderAttributes: HashMap<String, String> = HashMap<String, String>()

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
                                    if (fieldValues != null) {
                                        fieldValues!![cartItem.variant_id] = jsonObject.toString()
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
                                mBinding.messageText.setTextColor(Color.parseColor(colorString))
                            }
                        }
                        mBinding.messageContainer.visibility = View.VISIBLE
                        mBinding.messageText.text = message
                    } else {
                        mBinding.messageContainer.visibility = View.GONE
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

    override fun onPause() {
        super.onPause()
        AnalyticsTracker.log("CarPg-onPause")
        saveScrollState()
        cartCleared = false
    }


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
        Logger.debug("onResume","onFragmentVisible...1." + cartType + "..." + cartCleared)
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


    companion object {
        private var cartChanged = false

        fun notifyThatCartChanged() {
            cartChanged = true
        }
    }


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

}
