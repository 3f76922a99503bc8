package ecommerce.plobalapps.shopify.api.cart

import android.content.Context
import ecommerce.plobalapps.shopify.common.CartService
import ecommerce.plobalapps.shopify.db.CartDataHelper
import org.json.JSONArray
import privaza.android.baselib.model.ImageInfo
import privaza.android.baselib.model.ProductModel
import privaza.android.baselib.model.ShoppingCartItem
import privaza.android.baselib.model.Variant
import privaza.android.baselib.prefs.EventLogger
import privaza.android.baselib.prefs.LocalStorage
import privaza.android.baselib.prefs.SecurePrefs

/**
 * Rebuilds the local cart from the cart the platform's cart sync holds.
 */
object CartSyncHelper {

    /**
     * Replaces the cart database's items with the synced cart's entries ({product_id, variant_id,
     * quantity, details}), forgets the storefront cart (the next one is made from these items), loads
     * them into the local cart and keeps version as the cart's sync version. Returns the synced cart
     * as JSON text, null on failure.
     */
    @JvmStatic
    fun buildCartItems(context: Context, cart: JSONArray, sourceScreen: String, version: Int): String? = try {
        val db = CartDataHelper.getInstance(context)
        // The old items go before the loop. If an entry fails, the items added so far stay, null
        // is returned, and the sync version is not written.
        db.deleteAllCartItems()
        for (i in 0 until cart.length()) {
            val entry = cart.getJSONObject(i)
            val details = entry.optJSONObject("details")
            val product = ProductModel()
            product.product_id = entry.getString("product_id")
            product.title = details?.optString("product_title")
            product.productHandle = details?.optString("handle")
            // An absent or empty image adds nothing to the image list.
            details?.optString("image")?.takeIf { it.isNotEmpty() }?.let { product.imageInfoList.add(ImageInfo().apply { src = it }) }
            val variant = Variant()
            variant.variants_Id = entry.getString("variant_id")
            variant.title = details?.optString("variant_title")
            // final_price is divided by 100, so 1999 becomes 19.99. Without details or a price it
            // is 0.
            variant.price = (details?.optDouble("final_price", 0.0) ?: 0.0).toFloat() / 100
            product.variantList = arrayListOf(variant)
            val properties = details?.optJSONObject("properties")
            db.add(ShoppingCartItem().apply {
                this.product = product
                variant_id = variant.variants_Id
                quantity = entry.getInt("quantity")
                isAvailableForSale = true
                // The map keeps the order keys() gives. An entry without properties gets null
                // attributes, not an empty map.
                customAttributes = properties?.let { p -> p.keys().asSequence().associateWithTo(LinkedHashMap()) { p.getString(it) } }
            })
        }
        // This runs only after every entry is in the database, so the local cart is loaded from
        // the new items alone.
        LocalStorage.getInstance(context).clearCartData()
        CartService(context).fetchAllItemsFromDBToLocalCart()
        // The version is written last, so a failed rebuild never records it.
        SecurePrefs(context, context.packageName).putInt("cart_syncversion", version)
        EventLogger.logValue("cart_rebuilt_from_sync", "$sourceScreen,$version")
        cart.toString()
    } catch (e: Exception) {
        e.printStackTrace()
        null
    }
}
