/*
 * Asks the network repository for local delivery slots for a handler and returns its
 * Boolean-and-list pair as is.
 */
package ecommerce.plobalapps.shopify.common

import ecommerce.plobalapps.shopify.search.LocalDeliveryHandler

internal suspend fun CartService.fetchLocalDeliverySlots(
    handler: LocalDeliveryHandler,
) : Pair<Boolean, ArrayList<String>> {
    return getNetworkRepository().getLocalDeliverySlots(handler)
}
