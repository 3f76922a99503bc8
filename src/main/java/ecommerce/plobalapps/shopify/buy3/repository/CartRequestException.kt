package ecommerce.plobalapps.shopify.buy3.repository

/**
 * The storefront refused a cart request; the message is the storefront's.
 */
class CartRequestException(message: String?) : Exception(message)
