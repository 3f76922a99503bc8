package privaza.android.baselib.prefs

import ecommerce.plobalapps.shopify.buy3.model.CartLineItem
import ecommerce.plobalapps.shopify.common.CartService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import privaza.android.baselib.model.LocalCart
import privaza.android.baselib.model.ProductModel
import privaza.android.baselib.model.ShoppingCartItem

/**
 * The local cart's bookkeeping. Items are kept under their key (variant, selling plan and
 * attributes), in the synced map when the storefront cart holds them and in the not-synced map
 * while they are only here.
 */
object CartItemHelper {

    @JvmStatic
    fun countItems(map: LinkedHashMap<String, List<ShoppingCartItem>>, key: String): Int = map[key]?.size ?: 0

    /**
     * The key of an item: variant, selling plan and attributes (sorted by name), leaving out the
     * attributes named in lineItemPropertiesToExclude (comma separated). lineItems is not part of it.
     */
    @JvmStatic
    fun buildUniqueId(variantId: String?, attributes: LinkedHashMap<String, String>?, lineItems: Any?, sellingPlan: String?, lineItemPropertiesToExclude: String?): String {
        // Names are trimmed. A null list excludes nothing.
        val excluded = lineItemPropertiesToExclude?.split(",")?.map { it.trim() } ?: emptyList()
        // Sorting makes the key independent of insertion order. For example, variant "12", no plan
        // and {b=2, a=1} give "12||a=1&b=2".
        val kept = attributes.orEmpty().filterKeys { it !in excluded }.toSortedMap()
        return "${variantId.orEmpty()}|${sellingPlan.orEmpty()}|" + kept.entries.joinToString("&")
    }

    /** Fetches the product of a cart line from the storefront, then calls one of the callbacks. */
    @JvmStatic
    fun getCartProduct(service: CartService, item: ShoppingCartItem, line: CartLineItem, onSuccess: (ProductModel?) -> Unit, onFailure: () -> Unit) {
        CoroutineScope(Dispatchers.IO).launch {
            val fetched = try {
                // Only the part after the last "/" is sent, e.g. ".../ProductVariant/123" sends
                // "123". A thrown error counts as a failure.
                service.fetchProductByVariantId(line.variantId.substringAfterLast('/'), item.customAttributes, line.quantity, "")
            } catch (e: Exception) {
                null
            }
            // Both callbacks run on an IO thread, not the main thread.
            if (fetched != null) onSuccess(fetched.product) else onFailure()
        }
    }

    @JvmStatic
    fun removeFromLocalCart(cart: LocalCart?, item: ShoppingCartItem, reason: String) {
        for (map in listOfNotNull(cart?.syncedCartItems, cart?.notSyncedCartItems)) {
            // Only the first entry containing the item is changed in each map.
            val key = map.entries.firstOrNull { item in it.value }?.key ?: continue
            // Filtering by identity removes this object only, not equal copies of it.
            val left = map[key]!!.filter { it !== item }
            // An entry left empty is removed, so no key remains without items.
            if (left.isEmpty()) map.remove(key) else map[key] = left
        }
    }

    @JvmStatic
    fun clearLocalCart(cart: LocalCart?) {
        cart?.syncedCartItems?.clear()
        cart?.notSyncedCartItems?.clear()
    }

    /**
     * Sets the quantity of the item under uniqueId whose first line detail has discountTitle (the
     * one without details for ""), and files its entry as synced or not.
     */
    @JvmStatic
    fun updateCartItemQuantity(cart: LocalCart?, uniqueId: String?, qty: Int, discountTitle: String, sync: Boolean, product: ProductModel?) {
        // A null uniqueId, or a key in neither map, changes nothing.
        val items = entry(cart, uniqueId ?: return) ?: return
        // When no item's discount title matches, the first item takes the quantity.
        val item = items.firstOrNull { (it.cartLineDetailsModel?.firstOrNull()?.discountTile ?: "") == discountTitle } ?: items[0]
        item.quantity = qty
        if (product != null) item.product = product
        // cart is non-null here, because entry found items.
        file(cart!!, uniqueId, items, sync)
    }

    /** Adds the item under its key; an item already there takes the added quantity. */
    @JvmStatic
    fun addCartItem(cart: LocalCart?, item: ShoppingCartItem, sync: Boolean, excluded: String?) {
        cart ?: return
        val key = buildUniqueId(item.variant_id, item.customAttributes, null, item.selling_plan_id, excluded)
        // The computed key is written onto the item, so the item carries it after this call.
        item.line_item_unique_id = key
        val items = entry(cart, key)
        if (items == null) {
            file(cart, key, listOf(item), sync)
        } else {
            // The identity check stops a re-added item from doubling its own quantity. The added
            // item itself is not stored.
            if (items[0] !== item) items[0].quantity += item.quantity
            file(cart, key, items, sync)
        }
    }

    /** How many pieces the cart holds, over all its items. */
    @JvmStatic
    fun getCartCount(cart: LocalCart?): Int =
        listOfNotNull(cart?.syncedCartItems, cart?.notSyncedCartItems).sumOf { map -> map.values.sumOf { items -> items.sumOf { it.quantity } } }

    /** 1 when the cart holds an item under key, -1 when not. */
    @JvmStatic
    fun getCartItemStatus(cart: LocalCart, key: String): Int = if (entry(cart, key) != null) 1 else -1

    @JvmStatic
    fun getCartItem(cart: LocalCart, key: String): ShoppingCartItem? = entry(cart, key)?.firstOrNull()

    /** Makes cart the app's local cart (the LocalCart every screen reads). */
    @JvmStatic
    fun saveLocalCart(cart: LocalCart?) {
        val local = LocalCart.getInstance()
        // A null cart, or the local cart itself, leaves nothing to copy.
        if (cart == null || cart === local) return
        local.cartID = cart.cartID
        local.syncedCartItems = cart.syncedCartItems
        local.notSyncedCartItems = cart.notSyncedCartItems
        local.checkoutUrl = cart.checkoutUrl
        local.cartTotal = cart.cartTotal
        local.subTotalAmount = cart.subTotalAmount
        local.totalTaxAmount = cart.totalTaxAmount
    }

    /** The number of items (quantities added up) in the cart. */
    @JvmStatic
    fun getCartSize(cart: LocalCart?): Int = listOfNotNull(cart?.syncedCartItems, cart?.notSyncedCartItems).sumOf { map -> map.values.sumOf { items -> items.sumOf { it.quantity } } }

    /** Forgets the storefront cart: every item is to be sent again, to a new cart. */
    @JvmStatic
    fun resetSyncState(cart: LocalCart?) {
        cart ?: return
        // The empty cartID stands for no storefront cart.
        cart.cartID = ""
        // putAll overwrites not-synced entries that have the same key.
        cart.syncedCartItems?.let { cart.notSyncedCartItems?.putAll(it); it.clear() }
    }

    /** The items the storefront cart does not hold. */
    @JvmStatic
    fun getFailedItems(cart: LocalCart?): List<ShoppingCartItem> = cart?.notSyncedCartItems?.values?.flatten().orEmpty()

    private fun entry(cart: LocalCart?, key: String): List<ShoppingCartItem>? =
        cart?.syncedCartItems?.get(key) ?: cart?.notSyncedCartItems?.get(key)

    private fun file(cart: LocalCart, key: String, items: List<ShoppingCartItem>, sync: Boolean) {
        // Removing the key from both maps first keeps each key in exactly one map.
        cart.syncedCartItems?.remove(key)
        cart.notSyncedCartItems?.remove(key)
        (if (sync) cart.syncedCartItems else cart.notSyncedCartItems)?.put(key, items)
    }
}
