package ecommerce.plobalapps.shopify.common

import android.content.Context
import android.os.Bundle
import ecommerce.plobalapps.shopify.ShopConstants
import ecommerce.plobalapps.shopify.buy3.model.Checkout
import ecommerce.plobalapps.shopify.buy3.model.Settings2
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.bh
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import privaza.android.baselib.model.LocalCart
import privaza.android.baselib.model.ShoppingCartItem
import privaza.android.baselib.prefs.AppConfig
import privaza.android.baselib.prefs.AppLogger
import privaza.android.baselib.prefs.AppManager
import privaza.android.baselib.prefs.CartItemHelper

class CartService {

    private var sharedPreferenceUtility: AppManager? = null
    private var localCart: LocalCart? = null

    private lateinit var mContext: Context
    private lateinit var scope: CoroutineScope

    var context: Context? = null

    private var notAvailableShippingProtectionItem: ShoppingCartItem? = null

    //update cart items
    fun updateCartItem(shoppingCartItem: ShoppingCartItem, new_quantity: Int, sync: Boolean) {
        // Only the first line detail's discount title is passed on. It stays empty when there are
        // no details.
        var discountTitle = ""
        val cartLineDetailsModels = shoppingCartItem.cartLineDetailsModel
        if (cartLineDetailsModels != null && cartLineDetailsModels.size > 0)
            discountTitle = cartLineDetailsModels[0].discountTile
        //To remove not available product
        val new_quantity_update = shoppingCartItem.quantity
        if (isNotAvailableProductToRemove(shoppingCartItem)) {
            // An item that is no longer available only has its own quantity set to 0. The local
            // cart is not updated through CartItemHelper on this path.
            shoppingCartItem.quantity = 0
        } else {
            CartItemHelper.updateCartItemQuantity(
                localCart,
                shoppingCartItem.line_item_unique_id,
                new_quantity,
                discountTitle,
                sync,
                shoppingCartItem.product
            )
        }

        // This branches on the requested new_quantity, not on shoppingCartItem.quantity. So an
        // unavailable item zeroed above still takes the update branch unless the caller also
        // passed 0.
        if (new_quantity == 0) {
            val bundle = Bundle()
            bundle.putBoolean("send_order_details", true)
            bundle.putString("TAG", context?.getString(ShopConstants.ActionCodes.REMOVE_ITEM))
            // The extra unavailable flag is added when stock is 0 or the item was never synced.
            // Its key and value are the same resource string.
            if (shoppingCartItem.availQuantity == 0 || shoppingCartItem.isSync == 0) {

                bundle.putString(
                    context?.getString(ShopConstants.ActionCodes.UNAVAILABLE_ITEM),
                    context?.getString(ShopConstants.ActionCodes.UNAVAILABLE_ITEM)
                )
            }
            bundle.putParcelable(
                context?.getString(ShopConstants.ActionCodes.CART_ITEM),
                shoppingCartItem
            )
            bundle.putString("source_screen", context?.getString(ShopConstants.ActionCodes.SOURCE_SCREEN))
            performDBOperation(
                shoppingCartItem,
                ShopConstants.ActionCodes.REMOVE_ITEM, new_quantity
            )
            sendAnalytics(shoppingCartItem, bundle, ShopConstants.ActionCodes.REMOVE_ITEM)
            //update analytics with new items
        } else {
            val bundle = Bundle()
            bundle.putString("TAG", context?.getString(ShopConstants.ActionCodes.UPDATE_ITEM))
            bundle.putInt("ID", new_quantity_update)
            bundle.putBoolean("send_order_details", true)
            bundle.putParcelable(
                context?.getString(ShopConstants.ActionCodes.CART_ITEM),
                shoppingCartItem
            )
            bundle.putString("source_screen", context?.getString(ShopConstants.ActionCodes.SOURCE_SCREEN))
            performDBOperation(
                shoppingCartItem,
                ShopConstants.ActionCodes.UPDATE_ITEM, new_quantity
            )
            sendAnalytics(shoppingCartItem, bundle, ShopConstants.ActionCodes.UPDATE_ITEM)
            //update analytics with new items
        }
    }

    // True when a cart entry whose first item has this variant holds more than one item
    fun isBuy1Get1ItemPresent(variantId: String): Boolean {

        // Unsynced entries are checked before synced ones. Either one holding more than one item
        // under the variant returns true.
        val notSyncedCartItems: LinkedHashMap<String, List<ShoppingCartItem>>? =
            localCart?.notSyncedCartItems
        if (notSyncedCartItems != null && notSyncedCartItems.size > 0) {
            for ((_, shoppingCartItemList) in notSyncedCartItems) {
                // Only the first item of each entry is compared to the variant id. Entries with a
                // single item never count.
                if (shoppingCartItemList.size > 1 && variantId == shoppingCartItemList[0].variant_id) {
                    return true
                }
            }
        }
        val syncedCartItems: LinkedHashMap<String, List<ShoppingCartItem>>? =
            localCart?.syncedCartItems
        if (syncedCartItems != null && syncedCartItems.size > 0) {
            for ((_, shoppingCartItemList) in syncedCartItems) {
                if (shoppingCartItemList.size > 1 && variantId == shoppingCartItemList[0].variant_id) {
                    return true
                }
            }
        }

        return false
    }

    /**
     * Sums all quantities in the group. For quantities 2 and 1 this gives 3.
     */
    private fun getQuantityTotalForBxGy(items: List<ShoppingCartItem>): Int {
        var totalQuantity = 0
        for (item in items) {
            totalQuantity += item.quantity
        }
        return totalQuantity
    }

    /**
     * Only items whose stepper was not clicked are summed. For 2 (clicked) and 1 (not clicked)
     * this gives 1.
     */
    private fun getNotUpdatedBxGyQuantity(items: List<ShoppingCartItem>): Int {
        var totalQuantity = 0
        for (item in items) {
            if (!item.isStepperClicked) {
                totalQuantity += item.quantity
            }
        }
        return totalQuantity
    }

    // Adds an item to the cart on behalf of a script
    fun addItem(shoppingCartItem: ShoppingCartItem, sync: Boolean) {
        // The excluded attributes must be the same ones used in fetchShoppingCartItem, or keys
        // built there will not find items added here.
        val excludedAttributes = sharedPreferenceUtility?.getString(
            mContext,
            mContext.packageName,
            "excluded_attributes",
            null
        )
        CartItemHelper.addCartItem(localCart, shoppingCartItem, sync, excludedAttributes)
        val bundle = Bundle()
        var actionCode = 0
        // The status is read after addCartItem has run. -1 is reported as an add and anything else
        // as an update. The database call below always uses ADD_ITEM.
        if (CartItemHelper.getCartItemStatus(localCart!!, shoppingCartItem.line_item_unique_id ?: "") == -1) {
            bundle.putString("TAG", context?.getString(ShopConstants.ActionCodes.ADD_ITEM))
            actionCode = ShopConstants.ActionCodes.ADD_ITEM
        } else {
            bundle.putString("TAG", context?.getString(ShopConstants.ActionCodes.UPDATE_ITEM))
            actionCode = ShopConstants.ActionCodes.UPDATE_ITEM
        }
        bundle.putString("SOURCE PAGE", context?.getString(ShopConstants.ActionCodes.SOURCE_PAGE))
        bundle.putBoolean("IS_FROM_SCRIPT", true)
        bundle.putParcelable(
            context?.getString(ShopConstants.ActionCodes.CART_ITEM),
            shoppingCartItem
        )
        performDBOperation(
            shoppingCartItem,
            ShopConstants.ActionCodes.ADD_ITEM, shoppingCartItem.quantity
        )

        sendAnalytics(shoppingCartItem, bundle, actionCode)
    }

    //fetch shopping cart item based on variant id
    //rebuild the key and retrieve cart item
    fun fetchShoppingCartItem(
        variant_id: String,
        properties: LinkedHashMap<String, String>?
    ): ShoppingCartItem? {
        val excludedAttributes = sharedPreferenceUtility?.getString(
            mContext,
            mContext.packageName,
            "excluded_attributes",
            null
        )
        // The key is rebuilt with the same helper and excluded attributes used when adding. Only
        // status 1 counts as present, so any other status returns null.
        val key = CartItemHelper.buildLineItemKey(
            variant_id, properties, null,
            "", excludedAttributes
        )
        if (localCart != null && CartItemHelper.getCartItemStatus(
                localCart!!, key
            ) == 1
        ) {
            return CartItemHelper.getCartItem(localCart!!, key)
        }
        return null
    }

    // if sync false
    fun isUnSyncedItemAvailable(): Boolean {
        // A missing cart reports no unsynced items rather than failing.
        if (localCart == null) return false
        val notSyncedCartItems: LinkedHashMap<String, List<ShoppingCartItem>>? =
            localCart?.notSyncedCartItems
        return notSyncedCartItems?.size!! > 0
    }

    // if any item is out of stock
    fun isOutOfStockItemAvailable(): Boolean {
        // This check uses the sanitized item list, while the quantity and subscription checks use
        // the raw list.
        val cartItems = getShoppingCartSanatizedItems()
        for (shoppingCartItem in cartItems) {
            if (shoppingCartItem.isOutOfStock()) {
                return true
            }
        }

        return false
    }

    // if quantity zero
    fun isQuantityZeroPresent(): Boolean {
        val cartItems = getShoppingCartItems()
        for (shoppingCartItem in cartItems) {
            if (shoppingCartItem.quantity == 0) {
                return true
            }
        }

        return false
    }

    // if selling plan id check
    fun isSubscriptionProductAvailable(): Boolean {
        val cartItems = getShoppingCartItems()
        for (shoppingCartItem in cartItems) {
            val sellingPlanId: String? = shoppingCartItem.selling_plan_id
            // An empty selling plan id is treated as no subscription.
            if (sellingPlanId != null && sellingPlanId.length > 0) {
                return true
            }
        }
        return false
    }

    // Checks whether the discount code belongs to a shipping-line price rule
    suspend fun matchDiscount(discount: String?): Boolean {
        val jsonObject = JSONObject()
        val jsonObject1 = JSONObject()
        try {
            jsonObject1.put("discount_data", discount)
            jsonObject.put("json_data", jsonObject1)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        val endPoint: String
        if ("LIVE".equals("LIVE", ignoreCase = true)) {
            endPoint =
                "https://scripts.example/StoreScripts/read-discount?store=" + AppConfig.storeConfig!!.myshopify_domain
        } else {
            endPoint =
                "https://scripts.example/StoreScripts/read-discount-staging?store=" + AppConfig.storeConfig!!.myshopify_domain
        }

        // The holder lets the launched coroutine hand its result back. It starts as an empty
        // object, so if the fetch never fills it, line 276 throws, the catch runs, and false is
        // returned.
        val jsonObjectResponse = Ref.ObjectRef<JSONObject?>()
        jsonObjectResponse.element = JSONObject() as JSONObject?

        val def: Job = scope.launch(bh.c()) {
            fetchDiscountResponse(
                jsonObjectResponse,
                this@CartService, jsonObject, endPoint
            )
        }
        // The join waits for the fetch to finish before the response is read. Without it the parse
        // would see the empty placeholder.
        def.join()
        AppLogger.d("READ_DISCOUNT", "Response -> " + jsonObjectResponse.element)
        val isApplied = Ref.BooleanRef()
        try {
            val jsonObject1: JSONObject? = jsonObjectResponse.element
            if (jsonObject1 != null) {
                val dataObject = jsonObject1.getJSONObject("data")
                if (dataObject.has("shop")) {
                    val shopObj = dataObject.getJSONObject("shop")
                    if (shopObj.has("priceRules")) {
                        val priceRulesObj = shopObj.getJSONObject("priceRules")
                        if (priceRulesObj.has("edges")) {
                            val edgesArray = priceRulesObj.getJSONArray("edges")
                            val edgesLength: Int = edgesArray.length()
                            var `as` = 0
                            while (`as` < edgesLength) {
                                val nodeObj = edgesArray.getJSONObject(`as`)
                                if (nodeObj.has("node")) {
                                    val discountNode = nodeObj.getJSONObject("node")
                                    // Target defaults to empty when absent, so a price rule with
                                    // no target can never match below.
                                    var target = ""
                                    if (discountNode.has("target")) {
                                        target = discountNode.getString("target")
                                    }
                                    if (discountNode.has("discountCodes")) {
                                        val discountCodesObj = discountNode.getJSONObject("discountCodes")
                                        if (discountCodesObj.has("edges")) {
                                            val discountCodesObjEdges =
                                                discountCodesObj.getJSONArray("edges")
                                            val discountCodesObjEdgesLength: Int =
                                                discountCodesObjEdges.length()
                                            var bs = 0
                                            while (bs < discountCodesObjEdgesLength) {
                                                val discountCodesObjEdgesObj =
                                                    discountCodesObjEdges.getJSONObject(bs)
                                                if (discountCodesObjEdgesObj.has("node")) {
                                                    val discountCodesObjEdgesNodeObj =
                                                        discountCodesObjEdgesObj.getJSONObject("node")
                                                    // A match needs both the code, compared
                                                    // case-insensitively with the given discount, and a
                                                    // SHIPPING_LINE target. A matching code on any other
                                                    // target is ignored. A null discount never equals a
                                                    // code.
                                                    if (discountCodesObjEdgesNodeObj.has("code") &&
                                                        discountCodesObjEdgesNodeObj.getString("code")
                                                            .equals(discount, ignoreCase = true) &&
                                                        target.equals("SHIPPING_LINE", ignoreCase = true)
                                                    ) {
                                                        isApplied.element = true
                                                        // On the first match, the global checkout settings
                                                        // are replaced with ones carrying this discount.
                                                        val settings: Settings2 =
                                                            Settings2("0", true, discount)
                                                        settings.sandboxMode = true
                                                        settings.debugLogging = true
                                                        Checkout.setSettings(settings)
                                                    }
                                                }
                                                // Stops scanning codes after the first match. Line
                                                // 326 then leaves the rule loop too, so the settings
                                                // are set only once.
                                                if (isApplied.element) break
                                                ++bs
                                            }
                                        }
                                    }
                                }
                                if (isApplied.element) break
                                ++`as`
                            }
                            // When the edges array exists but nothing matched, the method returns
                            // early. Missing keys higher up fall through to return the default
                            // false.
                            if (!isApplied.element) return false
                        }
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return isApplied.element
    }

    fun parseData(jsonObjectResponse: JSONObject): List<ShoppingCartItem> {
        val cartItems = ArrayList<ShoppingCartItem>()
        try {
            val jsonObject1 = jsonObjectResponse.optJSONObject("json_data")
            var cartObject: JSONObject? = null
            if (jsonObject1 != null) {
                cartObject = jsonObject1.optJSONObject("cart")
            }
            var cartItemList: JSONArray? = null
            if (cartObject != null) {
                cartItemList = cartObject.optJSONArray("items")
            }
            if (cartItemList != null) {
                // A non-object element makes getJSONObject throw and ends the loop. Items already
                // added to the cart stay, but the returned list is lost, and an empty list is
                // returned instead.
                for (i in 0..<cartItemList.length()) {
                    val item = cartItemList.getJSONObject(i)
                    val shoppingCartItem = getShoppingCartItem(item)
                    // Each parsed item is added as synced, which also writes to the database and
                    // sends analytics for every item.
                    addItem(shoppingCartItem, true)
                    cartItems.add(shoppingCartItem)
                    // Only the last unavailable item in the response is kept. Earlier ones are
                    // overwritten.
                    if (!shoppingCartItem.isAvailableForSale()) {
                        storeWebViewNotAvailableProductItem(shoppingCartItem)
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return cartItems
    }

    private fun storeWebViewNotAvailableProductItem(notAvailableShippingProtectionItem: ShoppingCartItem) {
        this.notAvailableShippingProtectionItem = notAvailableShippingProtectionItem
    }
}
