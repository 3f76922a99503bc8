package lansaza.android.app.cart

import android.content.Intent
import android.os.Handler
import android.os.Message
import android.view.View
import androidx.activity.result.ActivityResultLauncher
import lansaza.android.app.R
import lansaza.android.app.adapter.ActivityCallback
import lansaza.android.app.adapter.AppConfig
import lansaza.android.app.databinding.CartFooterBinding
import lansaza.android.app.databinding.FragmentCartBinding
import lansaza.android.app.databinding.IntegrationViewBinding
import lansaza.android.app.fragments.BaseAppFragment
import ecommerce.privaza.shopify.api.cart.CartRepository
import ecommerce.privaza.shopify.common.Utility
import org.json.JSONObject
import privaza.android.baselib.customView.PAGridLayoutManager
import privaza.android.baselib.listener.TaskCallback
import privaza.android.baselib.model.ClientBasicInfo
import privaza.android.baselib.model.ImageConfigModel
import privaza.android.baselib.model.IntegrationsModel
import privaza.android.baselib.model.LocalCart
import privaza.android.baselib.model.OrderDetailsItemModel
import privaza.android.baselib.model.ProductListingConfigModel
import privaza.android.baselib.model.ShoppingCartItem
import privaza.android.baselib.prefs.AppData
import privaza.android.baselib.prefs.Logger

// This file shows part 3 of 10 of the cart fragment class. This part covers the cart
// observers, the cart loading and syncing, display configuration, and the message handler.
// Listed members used here, declared in other parts:
//   fun showLoading()
//   fun hideProgress()
//   fun refreshUi()
//   fun getUtility(): Utility?
//   fun refreshCartState()
//   fun applyUtility(utility: Utility)
//   fun handleActionButton(message: String, view: View?)
//   fun handleMessageResult(message: Message)
//   fun dispatchMessage(message: Message)
//   fun updateCartSummary(amount: Float)
//   fun renderFooterIntegrations(binding: CartFooterBinding)
//   fun renderTopIntegrations(binding: CartFooterBinding)
//   fun showCustomToast(message: String)
//   fun showEmptyState(title: String, action: String)
//   fun showLoadingView()
//   fun saveScrollState()
//   fun notifyObservers(key: String, callback: TaskCallback?)
//   fun refreshCart(force: Boolean)
class CartFragment : BaseAppFragment(), View.OnClickListener, CartActionListener {
    private var cartItemAdapter: ShoppingCartItemListAdapter ?= null
    private var paymentAmount: Float = 0.0f


    private var cartActivity: ActivityCallback? = null
    private var cartItems = ArrayList<ShoppingCartItem>()
    private var cartJson: JSONObject? = null
    private var cartLoaded = false
    private var orderItems: ArrayList<OrderDetailsItemModel>? = null

    private var cartType : String?=null
    private var appliedObservers: ArrayList<IntegrationsModel>? = null
    private var bottomMessageColor: String= ""
    private lateinit var shoppingCartPageViewModel: CartViewModel
    private lateinit var viewFooterBinding: CartFooterBinding
    private lateinit var checkoutBinding: IntegrationViewBinding
    private lateinit var fragmentCartBinding: FragmentCartBinding

    private var pagePosition = -1
    private var finishOnBack = false
    private var appConfig:AppConfig?= null

    private var imageConfigModel: ImageConfigModel? = null
    private var cartIntegrations: ArrayList<IntegrationsModel>? = null
    private var footerIntegrations: ArrayList<IntegrationsModel>? = null
    private var bannerIntegrations: ArrayList<IntegrationsModel>? = null
    private var utility: Utility? = null
    private var isFragmentVisible = false
    private var loginLauncher: ActivityResultLauncher<Intent>? = null
    private var checkoutLauncher: ActivityResultLauncher<Intent>? = null
    private var localCart: LocalCart? = null

    inner class CartHandler : Handler() {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                // Messages are routed by their what value. Codes other than 10 and 43 are dropped.
                10 -> this@CartFragment.dispatchMessage(msg)
                43 -> handleMessageResult(msg)
            }
        }
    }

    inner class OnLoadRunnable : Runnable {
        override fun run() {
            // Fires the "onload" observers with no callback to report back to.
            notifyObservers("onload", null)
        }
    }

    private fun observeCartItems2() {
        shoppingCartPageViewModel.cartItemsLiveData()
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
                                // These error types are expected to carry a message; a null
                                // message throws here. The report also needs a non-null localCart
                                // for its cart ID.
                                val message = result.message!!
                                handleActionButton(message, view)
                                shoppingCartPageViewModel.reportError(fragmentActivity.getString(R.string.user_errors),
                                    localCart?.getCartID()!!, "", "", 0, result.message)
                            }
                            CartErrorType.CHECKOUT_ERROR->{
                                // Only an Exception payload with a non-null message is reported.
                                // Other checkout error payloads are ignored here.
                                if (result.data?.value is Exception){
                                    val errorMessage=(result.data?.value as Exception).message
                                    if (errorMessage!=null){
                                        shoppingCartPageViewModel.reportError(fragmentActivity.getString(R.string.exceptions),
                                            localCart?.getCartID()!!, "", "", 0, errorMessage)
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

    private fun observeUtility() {
        shoppingCartPageViewModel.utilityLiveData()
            .observe(viewLifecycleOwner) {
                if (it != null) {
                    // A non-null emission only triggers the update. The value passed on comes from
                    // getUtility(), not from the emission, and must not be null.
                    applyUtility(getUtility()!!)
                }
            }
    }

    private fun refreshCartView() {
        try {
            // Scroll state is saved before the summary and integrations are redrawn, so the list
            // position from before the refresh can be restored.
            saveScrollState()
            if (localCart?.getCartTotal() != null)
                updateCartSummary(localCart?.getCartTotal()!!.toFloat())
            // The "cart_update" observers are told once per change; clearing the flag right after
            // means later refreshes stay silent until something sets it again.
            if (cartChanged) {
                notifyObservers("cart_update", null)
                cartChanged = false
            }
            if (arguments != null && requireArguments().containsKey("product_id"))
                showCustomToast(fragmentActivity.getString(R.string.added_to_your_bag))
            else if (arguments != null && requireArguments().containsKey(
                    "product_id"
                )
            )
                showCustomToast(
                    fragmentActivity.getString(R.string.no_quantity)
                )
            // The footer area is made visible only for a non-empty list. With a null or empty list
            // its visibility is left as it was.
            if (footerIntegrations != null) {
                if (footerIntegrations!!.size > 0) {
                    viewFooterBinding.x.visibility=View.VISIBLE
                    renderFooterIntegrations(viewFooterBinding)
                }
            }
            if (bannerIntegrations != null) {
                if (bannerIntegrations!!.size > 0) {
                    // The top integration area is visible only for a non-empty banner list. A null
                    // or empty list hides it.
                    fragmentCartBinding.q.visibility = View.VISIBLE
                    renderTopIntegrations(viewFooterBinding)
                } else {
                    fragmentCartBinding.q.visibility = View.GONE
                }
            } else {
                fragmentCartBinding.q.visibility = View.GONE
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private var canCheckout = true
    private var canApply = true
    private var canShowSummary = true
    private fun setupRecyclerView() {
        fragmentCartBinding.i.layoutManager =
            PAGridLayoutManager(fragmentActivity, 1)
        // Draws this view above its siblings in the same parent.
        fragmentCartBinding.e.bringToFront()

        fragmentCartBinding.d.setOnClickListener(this)
    }

    private fun readArguments() {
        val args = arguments
        if (args != null) {
            if (args.containsKey("typeOfCart")) {
                cartType = args.getString("typeOfCart")
            }
            Logger.debug("oCreate", "onFragmentVisible....$cartType...$isFragmentVisible")
            // pagePosition stays -1 when no page position is passed.
            if (args.containsKey("page_position")) {
                pagePosition = args.getInt("page_position")
            }
            if (args.containsKey("is_MainActivityContainer")) {
                // finishOnBack stays false unless the argument is present and true.
                finishOnBack = args.getBoolean("is_MainActivityContainer", false)
            }
        }
    }

    // Reads which price parts to show; a missing "show" flag means shown
    private fun loadDisplayConfig() {
        try {
            val clientBasicInfo: ClientBasicInfo? = AppData.clientBasicInfo
            clientBasicInfo?.imageConfigModel?.let {
                imageConfigModel = it
            }
            val listingConfig: ProductListingConfigModel? = AppData.productListingConfig
            if (listingConfig != null) {
                listingConfig.percentageConfigJsonObject?.let {
                    // A missing or null "show" key counts as shown. Any present value must be a
                    // boolean, or the exception is caught below and the remaining flags keep their
                    // earlier values.
                    canShowSummary = if (!it.isNull("show")) it.getBoolean("show") else true
                }
                listingConfig.originalPriceConfigJsonObject?.let {
                    canApply = if (!it.isNull("show")) it.getBoolean("show") else true
                }
                listingConfig.priceConfigJsonObject?.let {
                    canCheckout = if (!it.isNull("show")) it.getBoolean("show") else true
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /***************************** Cart View Update and Network Request ***************/
    private fun trackCartScreen() {
        settings.trackEvent(fragmentActivity.getString(R.string.tag_analytics_cart), activity)
    }


    private fun loadCart() {
        // Offline always ends in the "try again" empty state. Online, only a logged-in user with a
        // Shopify login syncs remotely; everyone else loads the local cart.
        if (internetChecker.isConnected()) {
            if (utility!!.IsUserLoggedIn()) {
                if (AppData.SessionConfig.isShopifyLogin) {
                    syncCartWithShopify()
                } else {
                    loadLocalCart()
                }
            } else {
                loadLocalCart()
            }
        } else {
            // The empty state is shown only while the fragment is added, because its strings are
            // read through fragmentActivity.
            if (isAdded)
                showEmptyState(fragmentActivity.getString(R.string.internet_unavailble),
                    fragmentActivity.getString(R.string.try_again))
        }
    }


    private fun loadLocalCart() {
        // localCart must be set before this runs, since the size and length checks use !! and
        // throw on a null cart or null map. Any unsynced item, any synced item or a non-empty cart
        // ID counts as a non-empty cart.
        if (localCart?.getNotSyncedCartItems()?.size!!>0||
            localCart?.getSyncedCartItems()?.size!!>0||
            localCart?.getCartID()?.length!!>0){
            // Unsynced items go into the list first, then synced ones. Both maps hold lists per
            // key, so every list is flattened into one.
            localCart?.getCartID()?.let {cartID->
                val cartItems = ArrayList<ShoppingCartItem>()
                localCart?.getNotSyncedCartItems()?.values?.forEach {
                    cartItems.addAll(it)
                }
                localCart?.getSyncedCartItems()?.values?.forEach {
                    cartItems.addAll(it)
                }
                // An empty cart ID means no remote cart exists yet. With a Shopify login the items
                // are always pushed; otherwise they are pushed only if some are unsynced, and kept
                // local if not.
                if (cartID.isEmpty()){
                    if (AppData.SessionConfig.isShopifyLogin){
                        shoppingCartPageViewModel.updateCart(cartItems)
                    }else{
                        if (shoppingCartPageViewModel.hasUnsyncedItems(cartItems)){
                            shoppingCartPageViewModel.updateCart(cartItems)
                        }else{
                            shoppingCartPageViewModel.saveLocalItems(cartItems)
                        }
                    }
                }else{
                    // With an existing cart ID, unsynced items force an update. Otherwise the
                    // items are saved against that cart ID.
                    if (shoppingCartPageViewModel.hasUnsyncedItems(cartItems)){
                        shoppingCartPageViewModel.updateCart(cartItems)
                    }else{
                        shoppingCartPageViewModel.saveItems(cartItems, localCart?.getCartID())
                    }
                }
            }
        }else{
            if (isAdded)
                showEmptyState(fragmentActivity.getString(R.string.shopping_cart_is_empty),
                    fragmentActivity.getString(R.string.continue_shopping))
        }
    }


    private fun syncCartWithShopify(){
        fragmentCartBinding.p.visibility = View.GONE
        showLoadingView()
        // Success and failure run the same steps, so the loader is hidden and the cart state
        // refreshed whatever the sync returns.
        CartRepository.syncCart(fragmentActivity.applicationContext, object: TaskCallback {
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

    companion object {
        /**
         * Kept in the companion object, so the flag is shared by every CartFragment instance and
         * outlives a recreated fragment. A change flagged from one instance is announced by
         * whichever instance refreshes next.
         */
        private var cartChanged = false
    }
}
