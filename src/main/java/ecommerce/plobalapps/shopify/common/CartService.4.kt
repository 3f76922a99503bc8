package ecommerce.plobalapps.shopify.common

import android.annotation.SuppressLint
import android.content.Context
import androidx.core.util.Pair
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import ecommerce.plobalapps.shopify.ShopConstants
import ecommerce.plobalapps.shopify.db.CartDataHelper
import ecommerce.plobalapps.shopify.buy3.model.CartLineItem
import ecommerce.plobalapps.shopify.buy3.model.Checkout
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import privaza.android.baselib.R
import privaza.android.baselib.model.InitModel
import privaza.android.baselib.model.LocalCart
import privaza.android.baselib.model.OrderDetailsItemModel
import privaza.android.baselib.model.ProductModel
import privaza.android.baselib.model.ShoppingCartItem
import privaza.android.baselib.model.Variant
import privaza.android.baselib.prefs.CartItemHelper
import privaza.android.baselib.prefs.PrefsHelper
import privaza.android.baselib.prefs.SecurePrefs

@SuppressLint("CheckResult")
class CartService private constructor(private val mContext: Context, private val scope: CoroutineScope) {

    private var sdkUtility: SDKUtility? = null
    private var dataHelper: CartDataHelper? = null
    private var localCart: LocalCart? = null
    private lateinit var gson: Gson
    private var initJsonModel: InitModel? = null


    private fun setExtraPriceOrderModel(excessPrice: Float): OrderDetailsItemModel {
        val orderDetailsItemModel = OrderDetailsItemModel()
        // At zero or below, the model is returned with no name or amount set.
        if (excessPrice > 0) {
            orderDetailsItemModel.name = mContext.getString(ShopConstants.ActionCodes.extraPrice)
            orderDetailsItemModel.isAdd = true
            orderDetailsItemModel.amount = excessPrice
        }
        return orderDetailsItemModel
    }

    /*
   * Calculates the discount given for cart_item or order which has a subscription.
   * Return discount */
    private fun fetchSubscriptionDiscount(cartItem: ShoppingCartItem, currentVariant: Variant): Float {
        var subscriptionDiscount = 0F
        if (!cartItem.selling_plan_id.isNullOrEmpty() && cartItem.subscriptionString.isNotEmpty()) {
            val json = JSONObject(cartItem.subscriptionString)
            // Discount is the per-unit gap between the variant price and the plan price, times
            // quantity: price 20, plan price 16, quantity 3 gives 12. A missing or non-numeric
            // "price" throws.
            subscriptionDiscount = (currentVariant.price - json.getString("price").toFloat()) * cartItem.quantity
        }
        return subscriptionDiscount
    }

    private fun calculateExtraDiscount(cartItem: ShoppingCartItem, product: ProductModel, finalDiscount: Float, totalPrice: Float): Pair<Float, Float> {
        var totalPrice = totalPrice
        var finalDiscount = finalDiscount
        var customAttribute = cartItem.customAttributes
        val copyOfProps = LinkedHashMap<String, String>()
        if (customAttribute != null) {
            val excludeAttr = product.excludeProperties
            var flag = false
            // Only the single key equal to the product's excludeProperties, ignoring case, is left
            // out of the copy; all other attributes are kept.
            if (excludeAttr != null && !cartItem.product.excludeProperties.isNullOrEmpty()) {
                for ((key, value) in customAttribute) {
                    if (!cartItem.product.excludeProperties.equals(key, true)) {
                        copyOfProps.put(key, value)
                    }
                }
                flag = true
            }
            customAttribute = if (flag) copyOfProps else customAttribute

            try {
                if (customAttribute.containsKey("pa_linked_products")) {
                    val linkedProductsList = customAttribute["pa_linked_products"]
                    val jsonArray = JSONArray(linkedProductsList)
                    for (i in 0 until jsonArray.length()) {
                        val linkProdJSONObject = jsonArray.getJSONObject(i)
                        // Each linked product adds price times qty to the total: price 5 and qty 2
                        // add 10. A missing or non-numeric "qty" throws and is caught below,
                        // keeping what was added so far.
                        if (!linkProdJSONObject.getString("product_id").isNullOrEmpty() && !linkProdJSONObject.isNull("price")) {
                            val price = linkProdJSONObject.getString("price")
                            val qty = linkProdJSONObject.getString("qty")
                            if (!price.isNullOrEmpty())
                                totalPrice += (price.toFloat() * qty.toFloat())
                        }
                    }
                }
                if (customAttribute.containsKey("line_item_discounted_amount")) {
                    val discountedAmount = customAttribute["line_item_discounted_amount"]

                    if (!discountedAmount.isNullOrEmpty())
                        // Replaces the incoming discount rather than adding to it: an amount of
                        // 2.5 with quantity 4 gives 10.
                        finalDiscount = (discountedAmount.toFloat() * cartItem.quantity)

                }

            } catch (e1: Exception) {
                e1.printStackTrace()
            }

        }
        return Pair(finalDiscount, totalPrice)
    }

    private fun getExternalDiscountApplied(): Float {
        var discount = 0F
        val cart = sdkUtility?.cart
        // Line item discount allocations are used while the cart has items; otherwise only an
        // applicable checkout discount is counted.
        if (cart != null && cart.lineItems.size > 0) {
            val cartItems = cart.lineItems
            for (i in 0 until cartItems.size) {
                val discountApplied = cartItems[i].discountAllocations
                if (discountApplied != null && discountApplied.size > 0) {
                    for (j in 0 until discountApplied.size) {
                        discount += discountApplied[j].amount.toFloat()
                    }
                }
            }
        } else {
            if (Checkout.getDiscount() != null) {

                if (Checkout.getDiscount().applicable) {
                    discount += Checkout.getDiscount().amount.toFloat()
                }
            }
        }
        return discount
    }

    private fun defaultAttributeConfig(mContext: Context): Pair<LinkedHashMap<String, Any>?, LinkedHashMap<String, String>?>? {
        val prefs = SecurePrefs(mContext, mContext.packageName)
        val all = prefs.getString2(mContext.resources.getString(R.string.review_client_details), "")
        try {
            if (all.isNotEmpty()) {
                // The parsed config is kept after the first success, so later changes to the
                // stored string are not picked up.
                if (initJsonModel == null) initJsonModel = gson.fromJson(all, InitModel::class.java)
                initJsonModel?.let { ijm ->
                    ijm.error?.let { err ->
                        if (err == 0) {
                            val defaultAttribute = ijm.app?.dependencyJSON?.eComm?.settings?.global?.defaultAttribute
                            defaultAttribute?.let {
                                val type = object : TypeToken<LinkedHashMap<String, Any>>() {}.type
                                val itemAttributes = defaultAttribute.lineItemAttributes?.let {
                                    gson.fromJson<LinkedHashMap<String, Any>>(it.toString(), type)
                                }
                                val orderAttributes = defaultAttribute.orderAttributes?.let {
                                    gson.fromJson<LinkedHashMap<String, String>>(it.toString(), type)
                                }
                                // Returns null when nothing is stored, the stored value fails to
                                // parse, or the error code is missing or non-zero; returns a pair
                                // of nulls when no default attributes are configured.
                                return Pair(itemAttributes, orderAttributes)
                            } ?: return Pair(null, null)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    private fun updateInLocalCartAndDB(checkout: Checkout?) {
        localCart?.let { cart ->
            cart.let { if (it.cartID.isNullOrEmpty()) it.cartID = checkout?.id }
            PrefsHelper.saveValue("cartId", checkout?.id)
            cart.let {
                it.checkoutUrl = checkout?.webUrl
                it.cartTotal = checkout?.totalPrice?.toDouble()
                it.subTotalAmount = checkout?.subtotalPrice?.toDouble()
                it.totalTaxAmount = checkout?.totalTax?.toDouble()
                it.buyerIdentityCountryCode = checkout?.countryCode
            }
            val temp = cart.notSyncedCartItems
            // The not-synced map becomes the merged set of all cart items, and the synced map is
            // emptied so the same item is never held twice; throws if syncedCartItems is null.
            temp?.putAll(cart.syncedCartItems!!)
            cart.syncedCartItems?.clear()
            // Uses the merged map so items still match their previous entries by unique id when
            // rebuilt from the checkout.
            val lineItemListMap = convertCartToShoppingCartItemList(checkout, cart.notSyncedCartItems!!)
            addDataToDB(checkout)
            // addDataToDB only launches a coroutine and returns at once; this pause gives the
            // database write a head start before the cart is read back, but does not wait for it
            // to finish.
            Thread.sleep(200)
            fetchAllItemsFromDBToLocalCart()?.let { localCart ->
                updateDataToLocalCart(lineItemListMap, localCart)
            }
        }
    }

    private fun addDataToDB(checkout: Checkout?) {
        scope.launch {
            val lineItemsAttributesMap = HashMap<String, Any>()
            dataHelper?.clearItems()
            // Throws if checkout or its lineItems is null, because of the non-null assertion; the
            // clear above has already run by then.
            if (checkout?.lineItems?.size!! > 0) {
                dataHelper?.prepareWrite()
                // Each step is joined before the next starts, so line items are saved before cart
                // state and the sync is finished last, all sharing one attributes map.
                scope.launch {
                    saveCartLineItems(checkout, this@CartService, lineItemsAttributesMap)
                }.join()
                scope.launch {
                    saveCartState(checkout, this@CartService, lineItemsAttributesMap)
                }.join()
                scope.launch {
                    finishCartSync(this@CartService)
                }.join()
            }
        }
    }

    fun removeDefaultAttributes(item: CartLineItem): LinkedHashMap<String, String> {
        val temp = LinkedHashMap<String, Any>()
        // With no config, the empty map is used and the item's attributes come back unchanged.
        val defaultsAttributes = defaultAttributeConfig(mContext)?.first ?: temp
        val copyOfAttr = LinkedHashMap<String, String>()
        copyOfAttr.putAll(item.attributes)
        defaultsAttributes?.let { attrMap ->
            for (keys in attrMap.keys) {

                if (keys.equals("hide_from_display", true)) {
                    val type = object : TypeToken<ArrayList<Any?>?>() {}.type
                    // The stored value of hide_from_display is a JSON array; the configured keys
                    // are taken out of it, and the key is dropped once the array is empty.
                    val list = gson.fromJson<Any>(JSONArray(copyOfAttr["hide_from_display"]).toString(), type) as ArrayList<Any>
                    val removeList = attrMap[keys] as ArrayList<*>
                    list.removeAll(removeList.toList())
                    if (list.size > 0) {
                        val json = JSONArray(list).toString()
                        copyOfAttr.put(keys, json)
                    } else {
                        copyOfAttr.remove(keys)
                    }
                } else {
                    // Any other configured default key is removed whole, whatever its value.
                    if (copyOfAttr.containsKey(keys)) copyOfAttr.remove(keys)
                }
            }
        }
        return copyOfAttr
    }

    private fun convertCartToShoppingCartItemList(checkout: Checkout?, lineItemMap: LinkedHashMap<String, List<ShoppingCartItem>>): LinkedHashMap<String, List<ShoppingCartItem>> {
        val itemMap = LinkedHashMap<String, List<ShoppingCartItem>>()
        // Throws if checkout or its lineItems is null; an empty line item list yields an empty
        // map.
        if (checkout?.lineItems?.size!! > 0) {
            checkout?.lineItems?.let { listItems ->
                for (item in listItems) {
                    val uniqueId = generateCartLineItemUniqueID(item)
                    val cartItem: ShoppingCartItem = if (lineItemMap.containsKey(uniqueId)) {
                        val previousItems = lineItemMap[uniqueId]!!
                        getPreviousShoppingCartItem(previousItems, item)
                    } else {
                        ShoppingCartItem()
                    }

                    val previousCount = CartItemHelper.countItems(lineItemMap, uniqueId)
                    val eachItem = setShoppingCartItemData(cartItem, item, uniqueId)

                    // Several checkout lines can share one unique id, so each id maps to a list
                    // that grows in checkout order.
                    if (itemMap.containsKey(uniqueId)) {
                        (itemMap[uniqueId] as ArrayList<ShoppingCartItem>?)?.add(eachItem)
                    } else {
                        itemMap[uniqueId] = arrayListOf(eachItem)
                    }

                    if (itemMap.containsKey(uniqueId)) {
                        val otherThanContainedInMap = itemMap[uniqueId] as ArrayList<ShoppingCartItem>
                        // When the rebuilt list for this id holds fewer items than before, every
                        // item in it takes the checkout line's quantity as its available quantity;
                        // both branches below set the same value.
                        if (CartItemHelper.countItems(itemMap, uniqueId) < previousCount) {
                            for (i in otherThanContainedInMap) {
                                if (i.cartLineDetailsModel != null && i.cartLineDetailsModel.size > 0 && item.discountAllocations.size > 0) {
                                    i.availQuantity = item.quantity
                                } else {
                                    i.availQuantity = item.quantity
                                }
                            }
                        }
                        itemMap[uniqueId] = otherThanContainedInMap
                    }
                } //for item in listItems
            }
        }
        return itemMap
    }

}
