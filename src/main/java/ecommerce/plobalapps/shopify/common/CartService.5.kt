package ecommerce.plobalapps.shopify.common

import android.content.Context
import android.text.TextUtils
import com.google.gson.Gson
import com.shopify.buy3.Storefront
import ecommerce.plobalapps.shopify.utils.ImageUrlBuilder
import ecommerce.plobalapps.shopify.database.CartDataHelper
import ecommerce.plobalapps.shopify.buy3.model.CartLineItem
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import privaza.android.baselib.model.LocalCart
import privaza.android.baselib.model.ProductModel
import privaza.android.baselib.model.ShoppingCartItem
import privaza.android.baselib.model.UserErrors
import privaza.android.baselib.model.Variant
import privaza.android.baselib.prefs.AppManager
import privaza.android.baselib.prefs.CartItemHelper
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class CartService(private val mContext: Context) {

    lateinit var context: Context
    private var sharedPreferenceUtility: AppManager? = null
    private val localCart: LocalCart? = LocalCart.getInstance()
    private var dataHelper: CartDataHelper? = null
    private lateinit var gson: Gson

    /*
    Responsible to update data to Local Cart for Synced and Not-Synced items list
     */
    private fun updateDataToLocalCart(cartStatus: LinkedHashMap<String, List<ShoppingCartItem>>, localCart: LocalCart) {

        Thread.sleep(100)

        //created new map to keep track items deleted
        val deletedItems: LinkedHashMap<String, List<ShoppingCartItem>> = LinkedHashMap()
        var notSyncedCartItems: LinkedHashMap<String, List<ShoppingCartItem>> = localCart.notSyncedCartItems!!

        /*
        Moves items that are neither available for sale nor in stock from the cart status to the not synced items list
        And adds the remaining items to the Shopify synced items list
         */
        val syncedCartItems = localCart.syncedCartItems!!
        // Synced items are rebuilt from cartStatus on every call, so anything not in cartStatus
        // drops out of the synced list.
        syncedCartItems.clear()

        val cartData: MutableMap<String, List<ShoppingCartItem>> = LinkedHashMap()
        cartData.putAll(cartStatus)
        // Iterates a copy of cartStatus because entries are removed from cartStatus inside the
        // loop; iterating it directly would throw ConcurrentModificationException.
        for (itemModel in cartData.entries) {
            val key = itemModel.key
            if (notSyncedCartItems.containsKey(key)) {
                for (item in itemModel.value as ArrayList<ShoppingCartItem>) {
                    if (!item.isAvailableForSale && item.availQuantity == 0) {
                        // Moves the whole entry keyed by this item's unique id out of cartStatus,
                        // so it is skipped by the synced putAll below. Removing from cartStatus is
                        // safe here only because the loop walks the cartData copy, not cartStatus
                        // itself.
                        notSyncedCartItems[item.line_item_unique_id] = cartStatus[item.line_item_unique_id] as ArrayList<ShoppingCartItem>
                        cartStatus.remove(item.line_item_unique_id)
                    }
                }
            }
        }

        syncedCartItems.putAll(cartStatus)
        // Reads the map again from the local cart; it is the same map that was changed in the loop
        // above.
        notSyncedCartItems = localCart.notSyncedCartItems!!

        // Remove entries that are now synced from the not synced items
        for (entry in cartStatus.entries) {
            if (notSyncedCartItems.containsKey(entry.key)) {
                notSyncedCartItems.remove(entry.key)
            }
        }
        /*
        Items left in the not synced items are checked for availability
         */
        deletedItems.putAll(notSyncedCartItems)

        parseNotAvailableItems(deletedItems, notSyncedCartItems)
    }

    private fun updateErrorInLocalCart(userErrors: List<Storefront.CartUserError>) {
        localCart?.let {
            // Only the first Shopify error is kept, and an empty list leaves any earlier error in
            // place.
            if (userErrors.size > 0) {
                val code = userErrors[0].code
                val message = userErrors[0].message
                val field = userErrors[0].field
                it.userError = UserErrors(code, message, field)
            }
        }
    }

    private fun generateCartLineItemUniqueID(item: CartLineItem): String {
        val customProperties: LinkedHashMap<String, String> = removeDefaultAttributes(item)
        item.customAttributes = customProperties
        // Shopify global ids are reduced to their numeric part, so the unique id matches ids built
        // elsewhere from plain variant and selling plan ids.
        val id = item.variantId.replace("gid://shopify/ProductVariant/", "")
        val attributes = item.customAttributes
        val sellingPlan = item.sellingPlanId.replace("gid://shopify/SellingPlan/", "")
        // Attribute names stored under excluded_attributes are passed on so those properties do
        // not change the unique id.
        val lineItemPropertiesToExclude = sharedPreferenceUtility?.getPreference(mContext, mContext.packageName, "excluded_attributes", null)
        return CartItemHelper.buildUniqueId(
                variantId = id,
                attributes = attributes,
                lineItems = null,
                sellingPlan = sellingPlan,
                lineItemPropertiesToExclude = lineItemPropertiesToExclude
        )
    }

    private fun getPreviousShoppingCartItem(cartItems: List<ShoppingCartItem>, cartLineItem: CartLineItem): ShoppingCartItem {
        // Returns the first item whose discount-detail presence matches the cart line: both
        // without details, or both with at least one. An empty ShoppingCartItem is returned when
        // none matches, never null.
        cartItems.forEachIndexed { index, item ->
            if (item.cartLineDetailsModel == null && cartLineItem.lineDetails.size == 0) {
                return cartItems[index]
            } else if (item.cartLineDetailsModel != null && item.cartLineDetailsModel.size > 0 && cartLineItem.lineDetails != null && cartLineItem.lineDetails.size > 0) {
                return cartItems[index]
            }
        }
        return ShoppingCartItem()
    }

    /*
    Responsible to delete items with zero quantity and mark the other items as not available on Shopify
     */
    private fun parseNotAvailableItems(deletedItems: LinkedHashMap<String, List<ShoppingCartItem>>, notSyncedCartItems: LinkedHashMap<String, List<ShoppingCartItem>>?) {
        val listDeletedItems: ArrayList<String> = ArrayList()
        for (key in deletedItems.keys) {
            val listShoppingCartItem = deletedItems[key]
            if (listShoppingCartItem != null) {
                for (model in listShoppingCartItem) {
                    // Zero quantity means the line was removed by the user, so it is deleted from
                    // storage and its key is not put back into the not synced items.
                    if (model.quantity == 0) {
                        listDeletedItems.add(key)
                        dataHelper?.deleteItem(model)
                    } else if (model.availQuantity == 0) {
                        model.isSync = 0
                    } else {
                        model.isSync = 0
                        model.isAvailableForSale = false
                        dataHelper?.saveItem(model.product.product_id, model.variant_id, gson.toJson(model.product), model.isAvailableForSale, model.customAttributes)
                        model.isItemAvailableOnShopify = false
                        model.availQuantity = -1
                        model.cartLineItemId = ""
                    }
                }
            }
        }
        for (id in listDeletedItems) {
            if (deletedItems.containsKey(id)) {
                deletedItems.remove(id)
            }
        }
        // A zero-quantity key stays in notSyncedCartItems if it was already there, because putAll
        // only adds or replaces and never removes.
        notSyncedCartItems?.putAll(deletedItems)
    }

    private fun getProductByUniqueID(uniqueID: String): ProductModel? {
        val shoppingCartItems = localCart?.syncedCartItems
        val shoppingCartItemsNotSynced = localCart?.notSyncedCartItems
        if (shoppingCartItems!!.containsKey(uniqueID)) {
            shoppingCartItems[uniqueID]?.let {
                for (cartItem in it) {
                    return cartItem.product
                }
            }
        } else if (shoppingCartItemsNotSynced!!.containsKey(uniqueID)) {
            shoppingCartItemsNotSynced[uniqueID]?.let {
                for (cartItem in it) {
                    return cartItem.product
                }
            }
        }
        return null
    }

    /**
     * Initializing local shopping cart item and adding cart details Model
     */
    private fun setShoppingCartItemData(_shopitem: ShoppingCartItem, cartItem: CartLineItem, uniqueId: String): ShoppingCartItem {
        var shopitem = _shopitem
        // The previous quantity is kept before the item is replaced, so an unavailable line keeps
        // the quantity the user chose instead of the one Shopify returned.
        val qty = shopitem.quantity
        shopitem = ShoppingCartItem()
        shopitem.line_item_unique_id = uniqueId
        shopitem.quantity = cartItem.quantity
        shopitem.availQuantity = -1
        if (cartItem.tempCustomAttributes != null && cartItem.tempCustomAttributes.size > 0) {
            shopitem.tempCustomAttributes = LinkedHashMap(cartItem.tempCustomAttributes)
            shopitem.customAttributes = cartItem.customAttributes
        }

        val imageUrlBuilder = ImageUrlBuilder(context)
        if (cartItem.lineDetails.size > 0) {
            shopitem.cartLineDetailsModel = imageUrlBuilder.buildLineDetails(JSONArray(cartItem.lineDetails.toString()))
            // has_discount_allocation is 1 only when the line carries line details, and 0
            // otherwise, with details cleared to null.
            shopitem.has_discount_allocation = 1
        } else {
            shopitem.cartLineDetailsModel = null
            shopitem.has_discount_allocation = 0
        }
        shopitem.selling_plan_id = cartItem.sellingPlanId
        shopitem.cartLineItemId = cartItem.cartLineItemId
        shopitem.subscriptionString = cartItem.subscriptionString
        shopitem.variantAvailableQuantity = cartItem.variantAvailableQuantity
        shopitem.isAvailableForSale = cartItem.availableForSale
        shopitem.variant_id = cartItem.variantId.replace("gid://shopify/ProductVariant/", "", ignoreCase = true)
        setProductVariantData(shopitem, cartItem, uniqueId)
        shopitem.isSync = 1
        // Unavailable lines are marked not synced with availQuantity 0, which later moves them to
        // the not synced list in updateDataToLocalCart.
        if (!cartItem.availableForSale) {
            shopitem.availQuantity = 0
            shopitem.quantity = qty
            shopitem.isSync = 0
        } else {
            shopitem.availQuantity = -1
        }
        return shopitem
    }

    private fun setProductVariantData(item: ShoppingCartItem, cartItem: CartLineItem, uniqueId: String) {
        // The product is looked up in the local cart first, in synced items and then in not synced
        // items, and only the first item under the key is used.
        item.product = getProductByUniqueID(uniqueId)

        // Fetches the product when it is not part of the local cart
        var productModel: ProductModel? = null
        if (item.product == null) {
            // Blocks the calling thread until getCartProduct calls one of its callbacks; a failure
            // resumes with null, so the product stays null. If neither callback is ever called,
            // this call never returns.
            runBlocking {
                productModel = suspendCoroutine<ProductModel?> { result ->
                    CartItemHelper.getCartProduct(this@CartService, item, cartItem, { fetchedProduct ->
                        result.resume(fetchedProduct)
                    }, {
                        result.resume(null)
                    })
                }
                item.product = productModel
            }
        }

        item.product?.product_type_new = cartItem.productTypeNew
        val product = item.product
        // When no variant matches the cart line's id, a new Variant is filled in. indexOf then
        // returns -1, and the set on that index throws.
        var variantModel: Variant = Variant()
        if (product != null) {
            // Updates the selected variant of the product with the cart line data
            if (product.variantList != null && product.variantList.size > 0) {
                val variantList = item.product?.variantList!!
                val filterList = variantList
                        .filter { it?.variants_Id.equals(cartItem.variantId.replace("gid://shopify/ProductVariant/", ""), ignoreCase = true) }
                if (filterList.isNotEmpty()) {
                    variantModel = filterList[0]
                }
                variantModel.variants_Id = cartItem.variantId.replace("gid://shopify/ProductVariant/", "")
                variantModel.price = cartItem.price.toFloat()
                variantModel.title = cartItem.variantTitle
                // The product id and title are only overwritten when the product has at least one
                // variant.
                product.product_id = cartItem.productId.replace("gid://shopify/Product/", "")
                product.title = cartItem.productTitle
                product.variantList[product.variantList.indexOf(variantModel)] = variantModel
            }
            if (item.product != null) {
                val productType = item.product.product_type
                if (!TextUtils.isEmpty(productType)) {
                    product.product_type = productType
                }
            }
            if (cartItem.imageInfo != null) {
                product.imageInfo = cartItem.imageInfo
            }
        }
        item.product = product
    }

    /*
    Returns line items of both synced and not synced items, after removing the not synced items that are available for sale
    */
    fun getShoppingCartSanatizedItems(): ArrayList<ShoppingCartItem> {
        val sortedList = ArrayList<ShoppingCartItem>()
        val synceditem: LocalCart? = LocalCart.getInstance()
        val syncedItems = synceditem?.syncedCartItems
        val synCartItems: MutableList<List<ShoppingCartItem>>? = if (synceditem != null && syncedItems != null) {
            syncedItems.values.toMutableList()
        } else {
            null
        }
        val itemsToRemove: ArrayList<ShoppingCartItem> = ArrayList<ShoppingCartItem>()
        val notSyncedCartItems = LocalCart.getInstance()?.notSyncedCartItems
        if (!notSyncedCartItems.isNullOrEmpty()) {
            LocalCart.getInstance()?.notSyncedCartItems?.let {
                for (item in it.entries) {
                    for (product in item.value) {
                        // Each not synced item is checked one at a time, blocking the thread.
                        // Matches are collected first and removed after the loop, because removing
                        // while iterating the map would throw.
                        runBlocking {
                            if (isItemAvailableForSaleInLocalCart(product)) {
                                itemsToRemove.add(product)
                            }
                        }
                    }
                }
            }
            for (item in itemsToRemove) {
                CartItemHelper.removeFromLocalCart(LocalCart.getInstance(), item, "")
            }
        }

        // Not synced items are read after the removals above, so the returned list holds synced
        // items first, then the remaining not synced ones.
        LocalCart.getInstance()?.notSyncedCartItems?.values?.let {
            synCartItems?.addAll(it)
        }

        synCartItems?.forEach { cartItem ->
            for (sirem in cartItem) {
                sortedList.add(sirem)
            }
        }

        return sortedList
    }


}
