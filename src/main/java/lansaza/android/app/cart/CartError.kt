package lansaza.android.app.cart

/** Why the cart cannot go to checkout yet. */
enum class CartErrorType { UN_SYNCED_ITEM_AVAILABLE, OUT_OF_STOCK_ITEM_AVAILABLE, ZERO_QUANTITY_PRESENT, CHECKOUT_ERROR }

/**
 * value carries the details of the error, null when there are none.
 */
class CartError(val errorType: CartErrorType, val value: Any? = null)
