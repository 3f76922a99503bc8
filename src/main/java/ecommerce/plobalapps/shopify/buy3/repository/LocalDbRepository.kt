/*
 * Forwards each cart call to CartDataHelper inside withContext(Dispatchers.IO), so callers may
 * suspend from any dispatcher, the main one included. insertLineItem and updateLineItem differ
 * only in saveLine's last argument: false for the insert, true for the update.
 */
package ecommerce.plobalapps.shopify.buy3.repository

import ecommerce.plobalapps.shopify.buy3.model.CartLineItem
import ecommerce.plobalapps.shopify.db.CartDataHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import privaza.android.baselib.model.ShoppingCartItem

/**
 * CartDbRepository over the cart database; every call runs on the IO dispatcher.
 */
class LocalDbRepository(private val helper: CartDataHelper) : CartDbRepository {

    override suspend fun getAllCartItems(): List<ShoppingCartItem> = withContext(Dispatchers.IO) { helper.items() }

    override suspend fun addItem(item: ShoppingCartItem): String? = withContext(Dispatchers.IO) { helper.add(item) }

    override suspend fun getItemQuantity(item: ShoppingCartItem): Int? = withContext(Dispatchers.IO) { helper.quantity(item) }

    override suspend fun updateItemQuantity(item: ShoppingCartItem, selectedQty: Int, sellingPlanId: String?, storedQty: Int): String? =
        withContext(Dispatchers.IO) { helper.setQuantity(item, selectedQty, sellingPlanId, storedQty) }

    override suspend fun removeItem(item: ShoppingCartItem): String? = withContext(Dispatchers.IO) { helper.delete(item) }

    override suspend fun insertLineItem(item: CartLineItem, localQuantityMap: HashMap<String, Int>, customAttributes: LinkedHashMap<String, String>) =
        withContext(Dispatchers.IO) { helper.saveLine(item, localQuantityMap[item.id] ?: item.quantity, customAttributes, false) }

    override suspend fun updateLineItem(item: CartLineItem, localQuantityMap: HashMap<String, Int>, customAttributes: LinkedHashMap<String, String>) =
        withContext(Dispatchers.IO) { helper.saveLine(item, localQuantityMap[item.id] ?: item.quantity, customAttributes, true) }

    /**
     * The block body makes clearAll return Unit, whatever deleteAllCartItems returns.
     */
    override suspend fun clearAll() {
        withContext(Dispatchers.IO) { helper.deleteAllCartItems() }
    }
}
