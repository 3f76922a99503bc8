package lansaza.android.app.cart

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.os.Messenger
import android.os.Parcelable
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.ActivityResultLauncher
import androidx.core.content.ContextCompat
import androidx.databinding.DataBindingUtil
import lansaza.android.app.MainMenuTypeThree
import lansaza.android.app.R
import lansaza.android.app.adapter.ActivityCallback
import lansaza.android.app.adapter.AnalyticsTracker
import lansaza.android.app.adapter.AppConfig
import lansaza.android.app.adapter.ImageLoader
import lansaza.android.app.databinding.CartFooterBinding
import lansaza.android.app.databinding.CartLocalDeliveryBinding
import lansaza.android.app.databinding.FragmentCartBinding
import lansaza.android.app.databinding.IntegrationViewBinding
import lansaza.android.app.fragments.BaseAppFragment
import com.shopify.buy3.Storefront
import ecommerce.plobalapps.shopify.common.GetConfigHandler
import ecommerce.plobalapps.shopify.common.SDKUtility
import ecommerce.plobalapps.shopify.data.cart.CartDataManager
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import privaza.android.baselib.logging.AppLogger
import privaza.android.baselib.model.IntegrationsModel
import privaza.android.baselib.model.OrderDetailsItemModel
import privaza.android.baselib.model.ShoppingCartItem
import privaza.android.baselib.model.integrations.CartLocalDeliveryModel

// Fragment that shows the shopping cart, its configuration driven integrations
// and the local delivery date and time pickers.
class CartFragment : BaseAppFragment(), View.OnClickListener, CartActionListener {

    private var appliedObservers: java.util.ArrayList<IntegrationsModel>? = null
    private var finishOnBack = false
    private var cartActivity: ActivityCallback? = null

    var viewCache: Map<Int, View>? = null
    private val cartItems: ArrayList<ShoppingCartItem> = arrayListOf()
    private var saveInstance: Bundle? = null

    private var checkoutLauncher: ActivityResultLauncher<Intent>? = null
    private lateinit var cartItemAdapter: ShoppingCartItemListAdapter
    private var integrationIds: ArrayList<String> = arrayListOf()
    private var bottomMessage: String = ""
    private var bottomMessageColor: String = ""
    private var canCheckout: Boolean = true
    private var canApply: Boolean = true
    private var orderAttributes: HashMap<String, String> = HashMap()
    private var metafieldIds: ArrayList<Storefront.HasMetafieldsIdentifier> = arrayListOf()
    private var cartJson: JSONObject? = null
    private var cartKey: String = ""
    private var layoutId: String? = null
    private var cartLoaded = false
    private var sdkUtility: SDKUtility? = null



    inner class OnLoadRunnable : Runnable {
        override fun run() {
            notifyObservers("onload", null)
        }

    }

    private var messenger: Messenger? = null


    private var cartType: String? = null
    private var cartParams: HashMap<String, String>? = null


    private var paymentAmount = 0f
    private var flags: HashMap<String, Boolean>? = null
    private var fieldValues: HashMap<String, String>? = null
    private var integrationsList: ArrayList<IntegrationsModel>? = null
    private var footerIntegrations: ArrayList<IntegrationsModel>? = null
    private var bannerIntegrations: ArrayList<IntegrationsModel>? = null
    private var orderItems: ArrayList<OrderDetailsItemModel>? = null
    private var appConfig: AppConfig? = null

    /**
     * Views and their bindings
     */
    private lateinit var fragmentCartBinding: FragmentCartBinding
    private lateinit var footerBinding: CartFooterBinding
    private lateinit var checkoutBinding: IntegrationViewBinding

    private lateinit var shoppingCartPageViewModel: ShoppingCartViewModel


    private fun requestCartDetails() {
        CartDataManager.fetchCartDetails(fragmentActivity.applicationContext, CartDetailsCallback())
    }

    private fun requestCartSettings() {
        CartDataManager.fetchCartSettings(fragmentActivity.applicationContext, CartSettingsCallback())
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        AnalyticsTracker.track("")
        cartActivity = activity as ActivityCallback
        fragmentCartBinding = DataBindingUtil.inflate(inflater, R.layout.shopping_cart_page_36, container, false)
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

    private var hasGiftCard = false
    private var hasDiscountCoupon = false
    private fun parseCartConfig() {
        AppLogger.logInfo("CardRelatedData", "CardRelatedData ")
        val configModel = GetConfigHandler(fragmentActivity, fragmentActivity.getString(R.string.cart), JSONObject()).config
        if (isAdded) {
            var settingsJson: JSONObject? = null
            // General config
            if (configModel?.object3 != null) {
                try {
                    settingsJson = configModel.object3 as JSONObject
                    AppLogger.logDebug("CardRelatedData", "CardRelatedData $settingsJson")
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
                        val array = JSONArray(restrictedIds)
                        if (array.length() > 0) {
                            this.integrationIds = ArrayList()
                            for (i in 0 until array.length()) {
                                integrationIds.add(array.getString(i))
                            }
                        }
                    }
                    if (!settingsJson.isNull("reviews")) {
                        cartJson = settingsJson.getJSONObject("reviews")
                        cartJson?.let { cartJson ->
                            metafieldIds = ImageLoader.getMetafieldIdentifiers(arrayListOf(cartJson))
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
                        if (settingsJson!!.has(fragmentActivity.getString(R.string.title))) {
                            try {
                                cartKey = settingsJson.getString(fragmentActivity.getString(R.string.title))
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


    private fun setupCartAdapter() {
        try {
            if (layoutId == null) {
                layoutId = settings.getConfigJson(requireActivity().getString(R.string.config_shop_cart)).getString("layout_id")
            }
            cartItemAdapter = ShoppingCartItemListAdapter(cartItems, bottomMessage, bottomMessageColor,
                this, fieldValues, canCheckout, canApply, hasDiscountCoupon, requireContext(), sdkUtility!!, bannerIntegrations, footerIntegrations, integrationsList, cartKey, footerBinding, checkoutBinding, layoutId!!)
            fragmentCartBinding.cartItemsList.adapter = cartItemAdapter
            fragmentCartBinding.cartItemsList.visibility = View.VISIBLE
            restoreScrollState()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun restoreScrollState() {
        saveInstance?.let {
            val recyclerState = it.getParcelable<Parcelable>("recycler_state")
            fragmentCartBinding.cartItemsList.layoutManager?.onRestoreInstanceState(recyclerState)
        }
    }

    private fun saveScrollState() {
        saveInstance = Bundle()
        val recyclerState =
            fragmentCartBinding.cartItemsList.layoutManager?.onSaveInstanceState()!!
        saveInstance?.putParcelable("recycler_state", recyclerState)
    }


    fun trackScreen() {
        sendScreenAnalytics()
    }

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

    fun onVisibilityChanged(value: Boolean) {
        AppLogger.logInfo("OnResume", "onFragmentVisible...$cartType.....$value")
        if (value) {
            loadCart()
            if (!cartLoaded) {
                if (MainMenuTypeThree.cartNeedsRefresh) {
                    MainMenuTypeThree.cartNeedsRefresh = false
                }
            }
        }
    }

    private fun createDeliveryView(model: IntegrationsModel, integrationViewBinding: IntegrationViewBinding): View {
        val cartBinding = CartLocalDeliveryBinding.inflate(LayoutInflater.from(requireContext()))

        val deliveryModel = model.detailsObject as CartLocalDeliveryModel
        cartBinding.setDeliveryModel(deliveryModel)
        val dateString = deliveryModel.selected_display_date
        cartBinding.dateField.setOnClickListener {
            showDatePicker(dateString, cartBinding, deliveryModel, integrationViewBinding, model)
        }
        val timeList = deliveryModel.timeListArrayList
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
            .setPositiveButton("") { int, _ -> int.dismiss() }
        val alert: AlertDialog = builder.create()
        alert.show()
    }


}
