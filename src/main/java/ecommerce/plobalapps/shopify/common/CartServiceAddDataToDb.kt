/*
 * Copies a fetched Checkout's line items into the local cart database, as inserts or updates, and
 * can clear that database. Both loops remove default attributes from each item first, and every
 * item gets the same local quantity map unchanged.
 */
package ecommerce.plobalapps.shopify.common

import ecommerce.plobalapps.shopify.buy3.model.Checkout

internal suspend fun CartService.insertCartLineItems(
    cart: Checkout,
    localQuantityMap : HashMap<String, Int>
) {
    cart.lineItems.forEach { item ->
        val customAttributes = removeDefaultAttributes(item)
        getDbRepository().insertLineItem(item,localQuantityMap,customAttributes)
    }
}

internal suspend fun CartService.updateCartLineItems(
    cart: Checkout,
    localQuantityMap : HashMap<String, Int>
) {
    cart.lineItems.forEach { item ->
        val customAttributes = removeDefaultAttributes(item)
        getDbRepository().updateLineItem(item,localQuantityMap,customAttributes)
    }
}

internal suspend fun CartService.clearCartDb() {
    getDbRepository().clearAll()
}
