/*
 * Receives JSON strings from JavaScript in a WebView and turns them into cart, navigation and
 * order-attribute actions. Each exposed method parses its argument, reads a few fields with
 * defaults and passes the result to the CartActionListener, to CartService, or to the two maps
 * handed in by the caller. Those maps are the caller's own objects, so changes to validation
 * messages and order attributes show up there directly. Cart-changing calls also set
 * CartFragment.isCartUpdated. Nearly every entry point catches Exception and only prints it, so
 * malformed input is dropped silently.
 */
package lansaza.android.app.cart

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.text.TextUtils
import android.webkit.JavascriptInterface
import androidx.browser.customtabs.CustomTabsIntent
import androidx.fragment.app.FragmentActivity
import lansaza.android.app.MyApplication
import lansaza.android.app.R
import lansaza.android.app.activities.LoginActivity
import lansaza.android.app.activities.LoginRegisterActivity
import lansaza.android.app.adapter.AppConfig
import lansaza.android.app.adapter.BaseJsBridge
import com.google.gson.Gson
import ecommerce.plobalapps.shopify.common.CartService
import ecommerce.plobalapps.shopify.model.CartUpdate
import org.json.JSONException
import org.json.JSONObject
import privaza.android.baselib.model.ProductModel
import privaza.android.baselib.model.ShoppingCartItem
import privaza.android.baselib.prefs.AnalyticsTracker
import privaza.android.baselib.prefs.Logger

/**
 * Every lateinit field is assigned in initialize, which both constructors run, so all fields are
 * ready once an instance exists.
 */
class CartJsBridge:BaseJsBridge {
    private lateinit var bottomMessage:String
    private lateinit var bottomMessageColor:String
    private lateinit var fragmentActivity: FragmentActivity
    private lateinit var shoppingCartItems: ArrayList<ShoppingCartItem>
    /**
     * Set only by the constructor that takes a Dialog; when present, "previousmenu" dismisses it
     * instead of finishing the activity.
     */
    private var dialog: Dialog? = null
    /**
     * May be null; then addOrderAttributeProperty stores nothing but still notifies, and
     * removeOrderAttributeProperty does nothing.
     */
    private var orderAttributes: HashMap<String, String>? = null
    private lateinit var shoppingCartItemListener:CartActionListener
    lateinit var cartService: CartService
    /**
     * Holds one message per id that the page last reported as invalid; validateData adds and
     * removes entries.
     */
    private lateinit var dataValidateHashMap:HashMap<String, String>
    private lateinit var context: Context

    public constructor(requireContext: Context, dataValidateHashMap: HashMap<String, String>, bottomMessage: String, bottomMessageColor: String,
                       fragmentActivity: FragmentActivity, mShoppingCartItems: ArrayList<ShoppingCartItem>,
                       shoppingCartItemListener:CartActionListener, map: HashMap<String, String>?): super(requireContext){
        initialize(requireContext, bottomMessage,bottomMessageColor, fragmentActivity, mShoppingCartItems, shoppingCartItemListener,dataValidateHashMap, map)
    }

    public constructor(requireContext: Context, dataValidateHashMap: HashMap<String, String>, bottomMessage: String, bottomMessageColor: String,
                       fragmentActivity: FragmentActivity, mShoppingCartItems: ArrayList<ShoppingCartItem>,
                       shoppingCartItemListener:CartActionListener, map: HashMap<String, String>?, dialog: Dialog): this(requireContext, dataValidateHashMap, bottomMessage,bottomMessageColor, fragmentActivity, mShoppingCartItems, shoppingCartItemListener, map){
        // The delegated constructor has already set every field; the only thing this constructor
        // adds is the dialog.
        initialize(requireContext, bottomMessage, bottomMessageColor, fragmentActivity, mShoppingCartItems, shoppingCartItemListener,dataValidateHashMap, map)
        this.dialog = dialog
    }

    private fun initialize(context: Context, bottomMessage: String, bottomMessageColor: String,
                           fragmentActivity: FragmentActivity, shoppingCartItems: ArrayList<ShoppingCartItem>,
                           shoppingCartItemListener:CartActionListener,datavalidateHash:HashMap<String, String>,
                           orderAttributes: HashMap<String, String>?){
        this.context = context
        this.bottomMessage = bottomMessage
        this.bottomMessageColor = bottomMessageColor
        this.dataValidateHashMap = datavalidateHash
        this.fragmentActivity =  fragmentActivity
        this.shoppingCartItems = shoppingCartItems
        this.shoppingCartItemListener = shoppingCartItemListener
        this.orderAttributes = orderAttributes
        // A new CartService is built from the same context on each initialize call.
        cartService = CartService(context)
    }

    @JavascriptInterface
    fun validateData(response: String) {
        try {
            val rootData = JSONObject(response)
            if (rootData.has("valid")) {
                val valid = rootData.getBoolean("valid")
                val id = rootData.getString("id")
                if (valid) {
                    if (dataValidateHashMap.size > 0) {
                        if (dataValidateHashMap.containsKey(id)) {
                            dataValidateHashMap.remove(id)
                        }
                    }
                } else {
                    // An invalid report without a message leaves any earlier message for that id
                    // in place.
                    if (rootData.has("message")) {
                        val message = rootData.getString("message")
                        dataValidateHashMap.put(id, message)
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    @JavascriptInterface
    fun setQuantity(response: String) {
        try {
            val rootData = JSONObject(response)
            if (!rootData.has("quantity")) {
                return
            }
            Logger.log("TAG", "Quantity set Cart Request Sent")
            val quantity = rootData.getString("quantity")
            val lineItemId = rootData.getString("line_item_id")
            if (TextUtils.isEmpty(quantity) || TextUtils.isEmpty(lineItemId)) {
                return
            }
            val quantityInt = quantity.toInt()
            if (shoppingCartItems.size > 0) {
                // The loop does not stop at the first match, so every item with that line id gets
                // an update call.
                for (i in shoppingCartItems.indices) {
                    val item = shoppingCartItems.get(i)
                    if (item.line_item_unique_id.equals(lineItemId)) {
                        shoppingCartItemListener.updateCartItem(item, quantityInt, "FROM_CODE", true)
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    @JavascriptInterface
    fun openURLNew(response: String) {
        try {
            val rootData = JSONObject(response)
            var type = ""
            if (rootData.has("type")) {
                type = rootData.getString("type")
            }
            var url = ""
            if (rootData.has("url")) {
                url = rootData.getString("url")
            }
            if (TextUtils.isEmpty(url)) {
                return
            }
            when (type) {
                "in_app" -> {
                    // Packs the url into a feature JSON (feature_name, container_id, app_details
                    // and elements_json.webview_url) and hands it to the listener to open.
                    val appConfig = AppConfig()
                    val feature = JSONObject()
                    try {
                        var title: String? = ""
                        // isNull is true for both a missing key and a JSON null, so either case
                        // leaves the title as "".
                        if (!rootData.isNull("title")) {
                            title = rootData.getString("title")
                        }
                        if (!TextUtils.isEmpty(title)) {
                            feature.put("feature_name", title)
                        } else {
                            feature.put("feature_name", "")
                        }
                        feature.put("container_id", "4")
                        feature.put("app_details", appConfig.getAppDetails(context))
                        val elementJSON = JSONObject()
                        elementJSON.put("webview_url", url)
                        feature.put("elements_json", elementJSON)
                        shoppingCartItemListener.openFeatureActivity(feature)
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
                "browser" -> {
                    // Opens the url in a Custom Tab with the toolbar colour from AnalyticsTracker,
                    // the page title, a back-arrow close icon and the default share item. The
                    // slide transition is applied right after launch.
                    val uri = Uri.parse(url)
                    val builder = CustomTabsIntent.Builder()
                    builder.setToolbarColor(AnalyticsTracker.getInstance(context).getToolbarColor())
                    builder.setShowTitle(true)
                    builder.setCloseButtonIcon(BitmapFactory.decodeResource(context.getResources(),
                        R.drawable.back_arrow))
                    builder.addDefaultShareMenuItem()
                    val intent = builder.build()
                    intent.launchUrl(fragmentActivity, uri)
                    fragmentActivity.overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out)
                }
                "dialog" -> {
                    // Only this branch is posted to the UI thread; the listener opens the url in a
                    // web dialog.
                    fragmentActivity.runOnUiThread { shoppingCartItemListener.openWebDialog(url) }
                }
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    @JavascriptInterface
    fun redirectTo(data: String?) {
        try {
            var feature = ""
            val o = JSONObject(data!!)
            if (o.has("app_feature_id"))
                feature = o.getString("app_feature_id")
            when (feature) {
                "previousmenu" -> {
                    if (dialog != null)
                        dialog!!.dismiss()
                    else
                        fragmentActivity.finish()
                }
                "loginscreen" -> {
                    var myApp = MyApplication.getInstance()
                    // The login screen opens only when the user is not logged in. A context that
                    // is not an Activity fails the cast and the whole call is dropped.
                    if (!myApp.isLoggedIn(context as Activity?)) {
                        val loginIntent = Intent(fragmentActivity, LoginActivity::class.java)
                        loginIntent.putExtra("is_guest_login",
                            false)
                        loginIntent.putExtra("isFromPlaceOrder",true)

                        // macro analytics
                        loginIntent.putExtra(context.getString(R.string.tag_analytics_macro_source_screen), context.getString(R.string.tag_analytics_cart))
                        fragmentActivity.startActivity(loginIntent)
                        fragmentActivity.overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out)
                    }
                }
                "registerscreen" -> {
                    // Opens registration with FLAG_ACTIVITY_CLEAR_TOP and no login check.
                    val loginIntent = Intent(fragmentActivity, LoginRegisterActivity::class.java)
                    loginIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    fragmentActivity.startActivity(loginIntent)
                    fragmentActivity.overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out)
                }
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    @JavascriptInterface
    fun addToCart(response: String) {
        try {
            Logger.log("Addtocart", "addtocart.....$response")
            val rootData = JSONObject(response)
            var productType = ""
            if (!rootData.isNull("variant_id")) {
                if (!rootData.isNull("product_type")) {
                    productType = rootData.getString("product_type")
                }
                val cartArray = parseCartItem(rootData)
                // The Triple is (variantId, quantity, attributes), but the listener takes variant,
                // attributes, quantity, so first, third and second are passed in that order.
                shoppingCartItemListener.addCartItemWithAttributes(cartArray.first, cartArray.third, cartArray.second, productType, false)
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    @JavascriptInterface
    fun removeFromCart(response: String) {
        try {
            Logger.log("TAG", "addtocartRemove.....$response")
            val rootData = JSONObject(response)
            if (!rootData.isNull("variant_id")) {
                val cartArray = parseCartItem(rootData)
                val shoppingCartItem = cartService.fetchShoppingCartItem(cartArray.first, cartArray.third)
                if (shoppingCartItem != null) {
                    shoppingCartItemListener.removeCartItem(shoppingCartItem)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    @JavascriptInterface
    fun complexCartUpdate(response: String) {
        try {
            Logger.log("Complexcart", "Complexcart.....$response")
            val gson = Gson()
            val updatters = gson.fromJson(copyAttributesToCustom(response), CartUpdate::class.java)
            if (updatters != null && (updatters.addItems.size > 0 || updatters.deleteItems.size > 0 || updatters.updateItems.size > 0)) {
                if (cartService.getShoppingCartItems().isNotEmpty()) {
                    // items already in the cart with the same variant and attributes add their quantity
                    for (j in 0 until cartService.getShoppingCartItems().size) {
                        for (i in 0 until updatters.addItems.size) {
                            if (updatters.addItems.get(i).variantId.equals(cartService.getShoppingCartItems().get(j).variant_id)) {
                                if (updatters.addItems.get(i).customAttributes != null && cartService.getShoppingCartItems().get(j).customAttributes != null) {
                                    if (updatters.addItems.get(i).customAttributes!!.equals(cartService.getShoppingCartItems().get(j).customAttributes)) {
                                        updatters.addItems.get(i).quantity = cartService.getShoppingCartItems()[j].quantity + updatters.addItems.get(i).quantity
                                    }
                                } else if (updatters.addItems.get(i).customAttributes == null && cartService.getShoppingCartItems().get(j).customAttributes == null) {
                                    updatters.addItems.get(i).quantity = cartService.getShoppingCartItems()[j].quantity + updatters.addItems.get(i).quantity
                                }
                            }
                        }
                    }
                }
                // Sets the shared flag before the listener applies the update.
                CartFragment.isCartUpdated = true
                shoppingCartItemListener.applyCartResponse(updatters, true)

            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    @Throws(JSONException::class)
    private fun copyAttributesToCustom(data: String): String {
        var data = data
        if (data.length > 0) {
            val jsonUpdate = JSONObject(data)
            if (jsonUpdate.has("add")) {
                val initialArray = jsonUpdate.getJSONArray("add")
                for (i in 0 until initialArray.length()) {
                    val rootData = initialArray.getJSONObject(i)
                    if (rootData.has("attributes")) {
                        jsonUpdate.getJSONArray("add").getJSONObject(i).put("customAttributes", rootData.getJSONObject("attributes"))
                    }
                }
            }
            if (jsonUpdate.has("update")) {
                val initialArray = jsonUpdate.getJSONArray("update")
                for (i in 0 until initialArray.length()) {
                    val rootData = initialArray.getJSONObject(i)
                    if (rootData.has("attributes")) {
                        jsonUpdate.getJSONArray("update").getJSONObject(i).put("customAttributes", rootData.getJSONObject("attributes"))
                    }
                }
            }
            if (jsonUpdate.has("delete")) {
                val initialArray = jsonUpdate.getJSONArray("delete")
                for (i in 0 until initialArray.length()) {
                    val rootData = initialArray.getJSONObject(i)
                    if (rootData.has("attributes")) {
                        jsonUpdate.getJSONArray("delete").getJSONObject(i).put("customAttributes", rootData.getJSONObject("attributes"))
                    }
                }
            }
            data = jsonUpdate.toString()
        }
        return data
    }

    /**
     * Reads variant_id (required, throws if missing), quantity (default 1) and attributes. For
     * example, {"variant_id":"7","attributes":{"size":"M"}} gives ("7", 1, {size=M}).
     */
    private fun parseCartItem(rootData: JSONObject): Triple<String, Int, LinkedHashMap<String, String>> {
        val id = rootData.getString("variant_id")
        val attributes = LinkedHashMap<String, String>()
        var quantity =  1
        if (!rootData.isNull("quantity")) {
            quantity = rootData.getInt("quantity")
        }
        if (!rootData.isNull("attributes")) {
            val nativeMadeAttributes = rootData.getJSONObject("attributes")
            val keys = nativeMadeAttributes.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                // An attribute whose value cannot be read as a string is skipped, and the other
                // attributes are kept.
                try {
                    val value = nativeMadeAttributes.getString(key)
                    attributes[key] = value
                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                }
            }
        }
        return Triple(id, quantity, attributes)
    }

    @JavascriptInterface
    fun ctaClick(data: String?) {
        try {
            val rootData = JSONObject(data!!)
            if (!TextUtils.isEmpty(data) && !rootData.isNull("cta_type")) {
                if (rootData.getString("cta_type") == "place_order") {
                    if (!rootData.isNull("type")) {
                        // With type "add_extra_product" and a non-empty variant_id, the item is
                        // added with no attributes and a quantity defaulting to 1 before placing
                        // the order. Otherwise the order is placed directly.
                        val isExtraProduct = rootData.getString("type") == "add_extra_product"
                        if (isExtraProduct) {
                            var variantId = ""
                            if (!rootData.isNull("variant_id")) {
                                variantId = rootData.getString("variant_id")
                            }
                            var productId = ""
                            if (!rootData.isNull("product_id")) {
                                productId = rootData.getString("product_id")
                            }
                            if (!TextUtils.isEmpty(variantId)) {
                                val newCartItem = ShoppingCartItem()
                                newCartItem.variant_id = variantId
                                val product = ProductModel()
                                product.product_id = productId
                                var quantity = 1
                                if (!rootData.isNull("quantity")) {
                                    quantity = rootData.getInt("quantity")
                                }
                                newCartItem.product = product
                                newCartItem.quantity = quantity
                                // Only the variant id and quantity reach the listener; the product
                                // id set on the model is not passed on.
                                shoppingCartItemListener.addCartItemWithAttributes(newCartItem.variant_id, LinkedHashMap(), newCartItem.quantity, "", false)
                                shoppingCartItemListener.onPlaceOrder()
                            } else {
                                shoppingCartItemListener.onPlaceOrder()
                            }
                        } else {
                            shoppingCartItemListener.onPlaceOrder()
                        }
                    }
                }
            }

        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    @JavascriptInterface
    fun addOrderAttributeProperty(data: String?) {
        try {
            val rootData = JSONObject(data!!)
            val keys = rootData.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                var value: String? = null
                try {
                    value = rootData.getString(key)
                    orderAttributes?.put(key, value)
                } catch (err: Exception) {
                }
            }
            CartFragment.isCartUpdated = true
            shoppingCartItemListener.notifyObservers("cart_update", null)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    @JavascriptInterface
    fun removeOrderAttributeProperty(data: String?) {
        // The argument is the raw attribute key, not JSON. The flag and notification happen only
        // when that key was present.
        if (orderAttributes?.containsKey(data) == true) {
            orderAttributes?.remove(data)
            CartFragment.isCartUpdated = true
            shoppingCartItemListener.notifyObservers("cart_update", null)
        }
    }

    @JavascriptInterface
    fun setMessage(data: String?) {
        try {
            val rootData = JSONObject(data!!)
            val type_cart_msg = rootData.getString("type")
            var cartMessage: String? = ""
            cartMessage = rootData.getString("message")
            if (cartMessage == null) cartMessage = ""
            shoppingCartItemListener.handleCartUpdate(type_cart_msg, rootData, cartMessage)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

}
