package ecommerce.plobalapps.shopify.common

import android.content.Context
import android.os.Bundle
import android.text.TextUtils

import com.google.gson.Gson

import ecommerce.plobalapps.shopify.R
import ecommerce.plobalapps.shopify.model.CartLine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.json.JSONObject

import privaza.android.baselib.prefs.AnalyticsTracker
import privaza.android.baselib.prefs.CartItemHelper
import privaza.android.baselib.prefs.SecurePrefs
import privaza.android.baselib.model.LocalCart
import privaza.android.baselib.model.ProductModel
import privaza.android.baselib.model.ShoppingCartItem
import privaza.android.baselib.model.Variant

class CartService {

    private lateinit var mContext: Context

    private var localCart: LocalCart? = null

    private var context : Context? = null

    private var sharedPreferenceUtility: SecurePrefs? = null

    private lateinit var gson: Gson

    private lateinit var scope: CoroutineScope

    private lateinit var plobalFunctions: AnalyticsTracker


    /**
     * Collects the synced and not synced cart items that have no product type
     *
     * @return ArrayList of ShoppingCartItems
     */
    fun getShoppingCartItems(): ArrayList<ShoppingCartItem> {
        val shoppingCartItems = ArrayList<ShoppingCartItem>()
        // Copies the synced lists so that appending the not-synced lists does not change the
        // cart's own map. If there are no synced items the result is null, and the not-synced
        // items are then dropped as well.
        val syncedCartItems = localCart?.syncedCartItems?.values?.toMutableList()
        val notSyncedCartItems =
            localCart?.notSyncedCartItems?.values
        if (notSyncedCartItems != null) {
            syncedCartItems?.addAll(notSyncedCartItems)
        }

        syncedCartItems?.let {
            for (ll in it) {
                for (l in ll) {
                    // Only items without a product type are returned, which matches the filter
                    // applied when the cart is loaded from the database.
                    if (l.product.product_type == null)
                        shoppingCartItems.add(l)
                }
            }
        }
        return shoppingCartItems
    }

    fun sendCartViewedAnalytics(bundle: Bundle) {
        try {
            val hashMap = LinkedHashMap<String, String>()
            // A missing cart id is sent as an empty string.
            hashMap[mContext.getString(R.string.tag_analytics_cart_id)] =
                bundle.getString(mContext.getString(R.string.tag_analytics_cart_id), "")
            // This JSON object is built but never passed to trackEvent; only the map is sent.
            val jsonObject = JSONObject()
            jsonObject.put(
                mContext.getString(R.string.tag_analytics_category),
                mContext.getString(R.string.tag_analytics_cart)
            )
            jsonObject.put(
                mContext.getString(R.string.tag_analytics_action),
                mContext.getString(
                    R.string.analytics_event_cart_viewed
                )
            )
            plobalFunctions.trackEvent(
                mContext.getString(R.string.analytics_event_cart_viewed),
                hashMap
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    fun sendCartAPIFailed(
        eventName: String,
        cartId: String,
        userErrorsCode: String,
        userErrorsFields: String,
        responseCode: Int,
        errorMsg: String
    ) {
        try {
            val hashMap = LinkedHashMap<String, Any>()
            hashMap[mContext.getString(R.string.tag_analytics_cart_id)] = cartId
            hashMap[mContext.getString(R.string.tag_analytics_cart_user_errors_code)] = userErrorsCode
            hashMap[mContext.getString(R.string.tag_analytics_cart_user_errors_field)] = userErrorsFields
            // The response code is stored as an Int, which is why this map takes Any values.
            hashMap[mContext.getString(R.string.tag_analytics_cart_response_code)] = responseCode
            hashMap[mContext.getString(R.string.tag_analytics_cart_error_message)] = errorMsg

            // This bundle holds the same values as the map but is not passed to trackEvent.
            val bundle = Bundle()
            bundle.putString(mContext.getString(R.string.tag_analytics_cart_id), cartId)
            bundle.putString(mContext.getString(R.string.tag_analytics_cart_user_errors_code), userErrorsCode)
            bundle.putString(mContext.getString(R.string.tag_analytics_cart_user_errors_field), userErrorsFields)
            bundle.putInt(mContext.getString(R.string.tag_analytics_cart_response_code), responseCode)
            bundle.putString(mContext.getString(R.string.tag_analytics_cart_error_message), errorMsg)

            val jsonObject = JSONObject()
            jsonObject.put(
                mContext.getString(R.string.tag_analytics_category), mContext.getString(
                    R.string.tag_analytics_cart
                )
            )
            jsonObject.put(
                mContext.getString(R.string.tag_analytics_action), eventName
            )
            plobalFunctions.trackEvent(
                eventName, hashMap
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun fetchAllItemsFromDBToLocalCart(): LocalCart? {
        try {
            // The cart is cleared before the database read, so if the read or grouping throws,
            // null is returned and the held cart stays empty rather than keeping its old items.
            CartItemHelper.clearLocalCart(localCart)
            val shoppingCartItemsList =
                runBlocking { getDbRepository().getAllCartItems() as ArrayList<ShoppingCartItem> }
            val cartId =
                sharedPreferenceUtility?.getString(
                    mContext, mContext.packageName,
                    mContext.resources.getString(R.string.pref_cart_id), ""
                )
            val excludedAttributesString = sharedPreferenceUtility?.getString(
                mContext,
                mContext.packageName,
                "excluded_attributes",
                null
            )
            // Items are grouped by their cart key, split by sync state
            val haveInternetMapOfList = LinkedHashMap<String, MutableList<ShoppingCartItem>>()
            val dontHaveInternetMapOfList = LinkedHashMap<String, MutableList<ShoppingCartItem>>()
            for (ssc in shoppingCartItemsList) {
                val variantId = ssc.variant_id
                val customProperties = ssc.customAttributes
                val selling_plan_id = ssc.selling_plan_id
                // Two rows with the same variant, attributes and selling plan produce the same key
                // and share one list, so a key can hold several rows.
                val key =
                    CartItemHelper.getCartItemKey(
                        variantId,
                        customProperties,
                        null,
                        selling_plan_id, excludedAttributesString
                    )
                // Items whose product has a non-null product_type are never placed in either map,
                // so they are absent from the rebuilt cart. A row counts as synced only when
                // isSync is exactly 1; any other value goes to the not-synced map.
                if (ssc.product.product_type == null) {
                    val itemList: LinkedHashMap<String, MutableList<ShoppingCartItem>> = if (ssc.isSync == 1) {
                        haveInternetMapOfList
                    } else {
                        dontHaveInternetMapOfList
                    }
                    if (itemList.containsKey(key)) {
                        itemList[key]?.add(ssc)
                    } else {
                        val newList = mutableListOf<ShoppingCartItem>()
                        newList.add(ssc)
                        itemList[key] = newList
                    }
                }
            }
            localCart?.cartID = cartId
            localCart?.syncedCartItems = haveInternetMapOfList
            localCart?.notSyncedCartItems = dontHaveInternetMapOfList
            return localCart
        } catch (e: Exception) {
            return null
        }
    }

    fun performDBOperation(
        shoppingCartItem: ShoppingCartItem,
        operationType: Int,
        selectedQuantity: Int
    ): String {
        // Blocks until the database operation has run on the scope's context
        return runBlocking {
            withContext(scope.coroutineContext) {
                performDBOperationBlock(operationType, context, shoppingCartItem, selectedQuantity)
            }
        }
    }

    fun createShoppingCartItem(
        productModelArrayList: ArrayList<ProductModel>,
        customProperty: LinkedHashMap<String, String>?,
        quantity: Int,
        productType: String
    ): ShoppingCartItem {
        val cartItem = ShoppingCartItem()
        try {
            val numProducts = productModelArrayList.size
            // Every pass overwrites the same cartItem, so only the last product in the list is
            // kept; an empty list returns a blank item.
            for (i in 0 until numProducts) {
                val product = productModelArrayList[i]
                if (!TextUtils.isEmpty(productType))
                    product.product_type = productType
                val jsonObject = gson.toJson(product)
                product.jsonObject = jsonObject

                cartItem.product = product
                cartItem.quantity = quantity
                cartItem.selling_plan_id = ""
                cartItem.selling_plan_name = ""
                // -1 is set as the initial available quantity.
                cartItem.availQuantity = -1
                cartItem.variantIndex = 0
                // Assumes each product has at least one variant. An empty variant list throws, and
                // the catch returns the item with only the fields set so far.
                val variant = product.variantList[0] as Variant
                // When quantity is checked, a variant with quantity 0 is unavailable; a negative
                // quantity still counts as available.
                cartItem.availableForSale = if (variant.isQuantityCheck) {
                    variant.quantity != 0
                } else {
                    true
                }
                cartItem.variant_id = (product.variantList[0] as Variant).variants_Id
                // An empty attribute map is ignored, leaving the item's default attributes
                // unchanged.
                if (customProperty != null && customProperty.size > 0) {
                    cartItem.customAttributes = customProperty
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return cartItem
    }

    suspend fun webViewComplexCartUpdate(add: ArrayList<CartLine>?, update: ArrayList<CartLine>?, remove: ArrayList<CartLine>?): ArrayList<ShoppingCartItem>? {
        add?.let {
            for (eachLine in it) {
                // A null attribute map is replaced with an empty one before the lookup.
                val customAttributes = eachLine.customAttributes ?: LinkedHashMap()
                val item = fetchProductByVariantId(eachLine.variantId, customAttributes, eachLine.quantity, "")
                item?.let { sci ->
                    addItem(sci,true)
                }
            }
        }
        update?.let {
            for (eachLine in it) {
                val customAttributes = eachLine.customAttributes ?: LinkedHashMap()
                val item = fetchShoppingCartItem(eachLine.variantId, customAttributes)
                item?.let { sci ->
                    updateCartItem(sci, eachLine.quantity, true)
                }
            }
        }
        remove?.let {
            val removedItems = ArrayList<ShoppingCartItem>()
            for (eachLine in it) {
                // Here the attributes are passed as-is, so they may be null.
                val item = fetchShoppingCartItem(eachLine.variantId, eachLine.customAttributes)
                item?.let { sci ->
                    updateCartItem(sci, 0, true)
                    removedItems.add(sci)
                }
            }
            // Only the remove branch returns items; a call with remove null returns null even
            // after adds or updates. A quantity of 0 is what marks an item for removal.
            return removedItems
        }
        return null
    }

}
