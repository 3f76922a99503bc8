package ecommerce.plobalapps.shopify.buy3.repository

import ecommerce.plobalapps.shopify.buy3.model.CartLineItem
import privaza.android.baselib.model.ShoppingCartItem

/**
 * The local cart the cart service keeps. An item is one variant with one selling plan and one set
 * of attributes; the item calls answer the stored row's id, or null when no row matched.
 */
interface CartDbRepository {

    /**
     * Suspends. Implementations may block, so call it from a coroutine.
     */
    suspend fun getAllCartItems(): List<ShoppingCartItem>

    /** A stored item takes the added quantity. */
    suspend fun addItem(item: ShoppingCartItem): String?

    suspend fun getItemQuantity(item: ShoppingCartItem): Int?

    /** Sets the quantity and selling plan, if the stored quantity is still storedQty. */
    suspend fun updateItemQuantity(item: ShoppingCartItem, selectedQty: Int, sellingPlanId: String?, storedQty: Int): String?

    suspend fun removeItem(item: ShoppingCartItem): String?

    /**
     * Stores a storefront cart line as synced: the quantity is the one kept locally for the line
     * (localQuantityMap, by line id) or else the line's.
     */
    suspend fun insertLineItem(item: CartLineItem, localQuantityMap: HashMap<String, Int>, customAttributes: LinkedHashMap<String, String>)

    /** As insertLineItem, for the row already holding the line (by line id) when there is one. */
    suspend fun updateLineItem(item: CartLineItem, localQuantityMap: HashMap<String, Int>, customAttributes: LinkedHashMap<String, String>)

    /**
     * Removes every stored item. Unlike the item calls, it answers no id.
     */
    suspend fun clearAll()
}
