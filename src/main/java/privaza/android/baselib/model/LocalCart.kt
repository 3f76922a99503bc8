/*
 * Mutable cart model holding items already synced and not yet synced (grouped by string key), plus
 * checkout URL, totals, tax, discount codes, buyer country code and the last cart error. equals
 * and hashCode are written out so the discountCodes array is compared by content. The companion
 * keeps one shared instance, built lazily by getInstance and then returned to every caller.
 * Because every field is var, a change made through one reference is seen through all of them.
 */
package privaza.android.baselib.model

data class LocalCart(
        var cartID: String?,
        var syncedCartItems: LinkedHashMap<String, List<ShoppingCartItem>>?,
        var notSyncedCartItems: LinkedHashMap<String, List<ShoppingCartItem>>?,
        var checkoutUrl: String?,
        var cartTotal: Double?,
        var subTotalAmount: Double?,
        // Note that arrays are not automatically equal in data classes
        var discountCodes: Array<String>,
        var totalTaxAmount: Double?,
        var buyerIdentityCountryCode: String?,
        var userError: UserErrors?
    ){

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        // A null other, or an object of any other class, fails here, so the cast below cannot
        // throw.
        if (javaClass != other?.javaClass) {
            return false
        }
        other as LocalCart


        // discountCodes is compared by content, the other fields as a data class does.
        return cartID == other.cartID && syncedCartItems == other.syncedCartItems && notSyncedCartItems == other.notSyncedCartItems &&
                checkoutUrl == other.checkoutUrl && cartTotal == other.cartTotal && subTotalAmount == other.subTotalAmount &&
                discountCodes.contentEquals(other.discountCodes) && totalTaxAmount == other.totalTaxAmount &&
                buyerIdentityCountryCode == other.buyerIdentityCountryCode && userError == other.userError


    }

    override fun hashCode(): Int {
        // Kept consistent with equals: discountCodes is hashed by content, so equal carts always
        // get equal hashes.
        return java.util.Objects.hash(cartID, syncedCartItems, notSyncedCartItems, checkoutUrl, cartTotal, subTotalAmount,
                discountCodes.contentHashCode(), totalTaxAmount, buyerIdentityCountryCode, userError)
    }

    companion object {

        /**
         * Volatile makes an instance written inside the lock visible to threads that read it on
         * the unlocked fast path.
         */
        @Volatile
        private var INSTANCE: LocalCart? = null
        /**
         * These annotations give Java callers a static method, with overloads that leave out
         * trailing default parameters.
         */
        @JvmStatic
        @JvmOverloads
        fun getInstance( cartID: String? = "",
                         syncedCartItems: LinkedHashMap<String, List<ShoppingCartItem>>? = linkedMapOf(),
                         notSyncedCartItems: LinkedHashMap<String, List<ShoppingCartItem>>? = linkedMapOf(),
                         checkoutUrl: String? = "",
                         cartTotal: Double? = 0.0,
                         subTotalAmount: Double? = 0.0,
                         discountCodes: Array<String> = emptyArray(),
                         totalTaxAmount: Double? = 0.0,
                         buyerIdentityCountryCode: String? = "",
                         userError: UserErrors? = null
                         ) : LocalCart {
            // Double-checked locking: the unlocked read serves the common case, and the recheck
            // under the lock stops two racing threads from each building a cart.
            return INSTANCE ?: synchronized(this) {
                // Arguments only matter on the first call, so getInstance(cartID = "a") followed
                // by getInstance(cartID = "b") returns the cart whose cartID is "a".
                INSTANCE ?: LocalCart(
                                     cartID,
                                     syncedCartItems,
                                     notSyncedCartItems,
                                     checkoutUrl,
                                     cartTotal,
                                     subTotalAmount,
                                     discountCodes,
                                     totalTaxAmount,
                                     buyerIdentityCountryCode,
                                     userError

                ).also { INSTANCE = it }
            }
        }
    }
}
