/*
 * Applies one cart change to the local database, chosen by action code: add, update quantity or
 * remove. It returns the repository's string result.
 */
package ecommerce.plobalapps.shopify.common

import ecommerce.plobalapps.shopify.ShopConstants

import privaza.android.baselib.model.ShoppingCartItem

internal suspend fun CartService.performDbOperation(
    operationType : Int,
    shoppingCartItem: ShoppingCartItem,
    selectedQuantity: Int
): String? {

    var result: String? = null
    // An action code that matches no branch returns null.
    when (operationType) {
        ShopConstants.ActionCodes.ACTION_ADD -> {
            result = getDbRepository().addItem(item = shoppingCartItem)
        }
        ShopConstants.ActionCodes.ACTION_UPDATE -> {
            // An update needs the stored quantity first, and a null here throws at qty!!.
            val qty = getDbRepository().getItemQuantity(item = shoppingCartItem)
            result = getDbRepository().updateItemQuantity(
                shoppingCartItem, selectedQuantity,
                shoppingCartItem.selling_plan_id, qty!!
            )
        }
        ShopConstants.ActionCodes.ACTION_REMOVE -> {
            result = getDbRepository().removeItem(item = shoppingCartItem)
        }
    }
    return result
}
