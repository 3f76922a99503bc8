package lansaza.android.app.cart

import android.graphics.Color
import android.net.http.SslError
import android.os.Handler
import android.os.Looper
import android.os.Messenger
import android.text.TextUtils
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.RelativeLayout
import androidx.activity.result.ActivityResultLauncher
import androidx.recyclerview.widget.RecyclerView
import lansaza.android.app.R
import lansaza.android.app.adapters.ProductListAdapter
import lansaza.android.app.adapter.ActivityCallback
import lansaza.android.app.adapter.AnalyticsTracker
import lansaza.android.app.adapter.CartHelper
import lansaza.android.app.databinding.CartFooterBinding
import lansaza.android.app.databinding.CartWebViewBinding
import lansaza.android.app.databinding.FragmentCartBinding
import lansaza.android.app.fragments.BaseAppFragment
import org.json.JSONObject
import privaza.android.baselib.listeners.OnTaskCompletedListener
import privaza.android.baselib.model.ImageConfigModel
import privaza.android.baselib.model.IntegrationsModel
import privaza.android.baselib.model.ObserverModel
import privaza.android.baselib.model.ProductModel
import privaza.android.baselib.model.ShoppingCartItem
import privaza.android.baselib.utils.Logger

/*
 * Cart screen fragment. Builds the integration web views, wires their clients and bridge,
 * runs the scripts they return and handles the results.
 */
class CartFragment : BaseAppFragment(), View.OnClickListener, CartActionListener {

    private var cartLoaded = false

    private lateinit var integrationsList: ArrayList<IntegrationsModel>
    private var imageConfig: ImageConfigModel? = null
    private lateinit var footerIntegrations: ArrayList<IntegrationsModel>
    private lateinit var bannerIntegrations: ArrayList<IntegrationsModel>
    private var cartType: String? = null
    private lateinit var fragmentCommunication: ActivityCallback
    private var finishOnBack = false
    private lateinit var cartHelper: CartHelper

    private var cartCleared = false
    private var cartJson: JSONObject? = null


    private lateinit var cartLauncher: ActivityResultLauncher<android.content.Intent>

    private lateinit  var checkoutLauncher: ActivityResultLauncher<android.content.Intent>

    private lateinit var shoppingCartPageViewModel: ShoppingCartViewModel

    private lateinit var messenger: Messenger

    private lateinit var fragmentCartBinding: FragmentCartBinding

    private lateinit var cartFooterBinding: CartFooterBinding

    private var cartItems = ArrayList<ShoppingCartItem>()
    private var bottomMessage = ""
    private var bottomMessageColor = ""
    private var customAttributes = HashMap<String, String>()
    private var orderAttributes = HashMap<String, String>()

    private fun onContinueShoppingClick(fragment: CartFragment, actionButton: String, view: View?) {
        updateViewVisibility(view)
        try {
            if (actionButton == fragmentActivity.getString(R.string.continue_shopping)) {
                AnalyticsTracker.trackEvent("CarPg-shopNowButton-setOnClickListener")
                if (fragment.cartType == "secondary") {
                    if (!fragment.finishOnBack) {
                        fragment.fragmentCommunication.navigateToTab(fragmentActivity.getString(R.string.config_shop_home), fragment.cartType)
                    } else {
                        fragmentActivity.finish()
                    }
                } else {
                    if (!fragment.finishOnBack) {
                        fragment.fragmentCommunication.navigateToTab(fragmentActivity.getString(R.string.config_shop_home), "change_tab_to_home")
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

    private fun observeCartItems(binding: CartFooterBinding) {
        shoppingCartPageViewModel.cartItemsResult.observe(viewLifecycleOwner) { response ->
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
                                    val productListAdapter = ProductListAdapter(fragmentActivity.applicationContext, productList, pair.second.type, fragmentActivity.getString(R.string.tag_analytics_cart), cartJson, false)
                                    productListRecycleView.adapter = productListAdapter
                                    if (getMetafieldIds().size > 0 || networkHelper.shouldFetchProductDetails() || isDiscountEnabled()) {
                                        shoppingCartPageViewModel.setProductsForCart(productList, getMetafieldIds())
                                    }
                                    shoppingCartPageViewModel.products.observe(viewLifecycleOwner) { response ->
                                        when (response.status) {
                                            ResourceStatus.SUCCESS -> {
                                                for (productModel in response.data!!) {
                                                    for (i in productList.indices) {
                                                        if (productModel.handle.equals(productList[i].handle, true)) {
                                                            if (productList[i].price.isNullOrEmpty() && !productModel.price.isNullOrEmpty()) {
                                                                productList[i].price = productModel.price
                                                                productList[i].variants = productModel.variants
                                                                productList[i].variants_default_selected = productModel.variants_default_selected
                                                                productList[i].inventory_available = productModel.inventory_available
                                                                productList[i].comparePrice = productModel.comparePrice
                                                            }
                                                            productList[i].rating = productModel.rating
                                                        }
                                                    }
                                                }
                                                productListAdapter.notifyDataSetChanged()
                                                shoppingCartPageViewModel.products.removeObservers(fragment.viewLifecycleOwner)
                                            }
                                            else -> { }
                                        }
                                    }
                                }
                            }
                            if (!productListAvailable) {
                                if (pair.second.detailsObject as View? != null) {
                                    binding.recommendationsContainer.removeView(pair.second.detailsObject as View)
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
                            binding.recommendationsContainer.removeView(pair.second.detailsObject as View)
                        }
                    }
                }
                ResourceStatus.EMPTY -> {
                    showEmptyCartView(binding)
                }
                else -> { }
            }
        }
    }

    private fun clearCartViews(binding: CartFooterBinding) {
        binding.bottomIntegrationsContainer.removeAllViews()
        fragmentCartBinding.aboveTotalContainer.removeAllViews()
        fragmentCartBinding.aboveLineItemsContainer.removeAllViews()
        cartCleared = true
    }

    private fun loadCachedHtml(integrationsModel: IntegrationsModel): String {
        val version = if (TextUtils.isEmpty(integrationsModel.version)) "" else integrationsModel.version
        return if (!TextUtils.isEmpty(integrationsModel.integration_id)) {
            prefs.loadString("cart_webviews${integrationsModel.integration_id}$version", "")
        } else ""
    }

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

        attachWebViewClient(binding, integrationsModel)

        binding.webView.webChromeClient = WebChromeClient()
    }

    private fun attachWebViewClient(binding: CartWebViewBinding, integrationsModel: IntegrationsModel) {
        binding.webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean = false

            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean = false

            override fun onPageFinished(view: WebView, url: String) {
                binding.webView.visibility = View.VISIBLE

                if (onLoadRunnable == null) {
                    onLoadRunnable = OnLoadRunnable()
                }

                if (onLoadRunnableHandler == null) {
                    onLoadRunnableHandler = Handler(Looper.getMainLooper())
                }

                onLoadRunnableHandler!!.removeCallbacks(onLoadRunnable!!)
                onLoadRunnableHandler?.postDelayed(onLoadRunnable!!, 1000)

                updateIntegrationVisibility(true, integrationsModel)
            }

            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                onWebError(error!!.errorCode, request!!.url!!.toString(), error.description as String)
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

    private fun onWebError(errorCode: Int, failUrl: String, description: String) {
        if (errorCode == WebViewClient.ERROR_CONNECT || errorCode == WebViewClient.ERROR_HOST_LOOKUP) {
            if (!networkHelper.isConnected) {
                shoppingCartPageViewModel.reportWebError(
                    fragmentActivity.getString(R.string.webview_error),
                    failUrl,
                    errorCode.toString(),
                    description
                )
            }
        }
    }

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

    private fun runEvaluateScript(integrationsModel: IntegrationsModel, observerModel: ObserverModel, t: OnTaskCompletedListener?) {
        fragmentActivity.runOnUiThread {
            val webView = if (integrationsModel.detailsObject is View) {
                (integrationsModel.detailsObject as View).findViewById<WebView>(R.id.webview_1_webview)
            } else null

            val json = updateHookData(integrationsModel).toString()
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
                            fragmentCartBinding.progressLayout.root.visibility = View.VISIBLE
                            fragmentCartBinding.progressLayout.root.setBackgroundColor(Color.TRANSPARENT)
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

    inner class OnLoadRunnable : Runnable {
        override fun run() {
            notifyObservers("onload", null)
        }
    }
}
