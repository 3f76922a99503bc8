package privaza.android.baselib.utils

/** The session's cart state: the discount code the cart has, and whether debug logging is on. */
object AppSession {
    var discountCode = ""

    object Debug {
        /**
         * False until set, so debug logging starts off.
         */
        var enabled = false
    }
}
