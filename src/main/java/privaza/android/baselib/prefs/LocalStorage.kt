package privaza.android.baselib.prefs

import android.content.Context
import com.google.gson.Gson
import org.json.JSONObject
import privaza.android.baselib.R
import privaza.android.baselib.model.LocalCart
import privaza.android.baselib.model.ProductModel
import privaza.android.baselib.model.ShoppingCartItem

/**
 * What the app keeps of the cart between runs: the storefront cart's id (plain prefs, where the
 * cart service keeps it) and the item held for a direct purchase (SecurePrefs).
 */
class LocalStorage private constructor(private val context: Context) {

    /**
     * The item and the wishlist are kept in SecurePrefs under the package name; the cart id goes
     * through AppManager instead.
     */
    private val prefs = SecurePrefs(context, context.packageName)
    private val gson = Gson()

    fun getShoppingCartItem(): ShoppingCartItem? =
        prefs.getString(ITEM, null)?.let { gson.fromJson(it, ShoppingCartItem::class.java) }

    fun setShoppingCartItem(item: ShoppingCartItem?) {
        if (item == null) prefs.remove(ITEM) else prefs.putString(ITEM, gson.toJson(item))
    }

    /** A cart item's attributes as the JSON object the platform keeps. */
    fun customAttributesToJson(attributes: LinkedHashMap<String, String>): Any = JSONObject(attributes)

    /** Where the product (with that variant) is in the wishlist, -1 when it is not there. */
    fun getWishlistIndex(product: ProductModel, variantId: String): Int = wishlist().indexOf(product.product_id + "|" + variantId)

    /** Adds the product (with that variant) to the wishlist, unless it is there. */
    fun addToWishlist(product: ProductModel, variantId: String) {
        val list = wishlist()
        // Entries read "productId|variantId", e.g. "1001|2001". Each add rewrites the whole list
        // as one JSON array.
        if (getWishlistIndex(product, variantId) == -1) prefs.putString(WISHLIST, gson.toJson(list + (product.product_id + "|" + variantId)))
    }

    /**
     * With nothing stored, the wishlist reads as an empty list.
     */
    private fun wishlist(): List<String> = gson.fromJson(prefs.getString(WISHLIST, null) ?: "[]", Array<String>::class.java).toList()

    /** Forgets the storefront cart and the local cart's lines, so the next cart is created anew. */
    fun clearCartData() {
        // Storing null drops the cart id, so no old cart is reused.
        AppManager.getInstance().putString(context, context.packageName, context.getString(R.string.pref_cart_id), null)
        // The in-memory cart's id, checkout URL and totals are reset along with its lines.
        LocalCart.getInstance().apply { CartItemHelper.clearLocalCart(this); cartID = ""; checkoutUrl = ""; cartTotal = 0.0; subTotalAmount = 0.0; totalTaxAmount = 0.0 }
    }

    companion object {
        private const val ITEM = "shopping_cart_item"
        private const val WISHLIST = "wishlist"
        private var instance: LocalStorage? = null

        /**
         * Synchronized so two threads cannot build two instances. A caller with another
         * application context gets a new instance.
         */
        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): LocalStorage =
            instance?.takeIf { it.context === context.applicationContext }
                ?: LocalStorage(context.applicationContext).also { instance = it }
    }
}
