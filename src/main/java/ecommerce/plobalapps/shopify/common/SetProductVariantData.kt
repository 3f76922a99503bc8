/*
 * Fetches a product for a cart item by variant ID, custom attributes and quantity, taking the
 * product type from the matching line item.
 */
package ecommerce.plobalapps.shopify.common

import ecommerce.plobalapps.shopify.buy3.model.CartLineItem

import privaza.android.baselib.model.ShoppingCartItem

internal suspend fun CartService.setProductVariantData(
    shoppingCartItem: ShoppingCartItem,
    cartLineItem: CartLineItem,
): ShoppingCartItem? {
    val item: ShoppingCartItem? = fetchProductByVariantId(variantIds = shoppingCartItem.variant_id,
        customAttributes = shoppingCartItem.customAttributes,
        quantity = shoppingCartItem.quantity,
        productType = cartLineItem.productType)
    // With no match, the input item keeps its old product and null is returned.
    if (item != null) {
        shoppingCartItem.product = item.product
    }
    return item
}
