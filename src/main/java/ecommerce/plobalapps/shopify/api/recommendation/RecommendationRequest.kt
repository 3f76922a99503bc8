/*
 * Posts the product id and list type to the backend's recommendations endpoint. Each entry of the
 * answer's "products" array becomes a ProductModel with one variant. loadProducts blocks its
 * calling thread on blockingFirst.
 */
package ecommerce.plobalapps.shopify.api.recommendation

import android.content.Context
import android.os.Bundle
import ecommerce.plobalapps.shopify.api.JsonPostRequest
import org.json.JSONObject
import privaza.android.baselib.model.ImageInfo
import privaza.android.baselib.model.ProductModel
import privaza.android.baselib.model.Variant
import privaza.android.baselib.prefs.AppConfig
import privaza.android.baselib.prefs.Logger

/**
 * The products the platform backend recommends with a product (bundle "ID") for one list type:
 * Upsell, Related, CrossSell or BoughtTogether.
 */
class RecommendationRequest(private val context: Context, private val bundle: Bundle, private val type: String) {

    /** Blocking; null when the backend could not be asked. */
    fun loadProducts(): ArrayList<ProductModel>? {
        return try {
            // JSONObject.put with a null value removes the key, so a bundle without "ID" sends no
            // product_id at all.
            val body = JSONObject().put("product_id", bundle.getString("ID")).put("type", type)
            val url = AppConfig.ServerConfig.baseUrl + "api/mobile/recommendations"
            // A missing "products" key throws, which makes the result null; an empty array gives
            // an empty list.
            val products = JSONObject(JsonPostRequest(context, body, url).postJson().blockingFirst()).getJSONArray("products")
            (0 until products.length()).mapTo(ArrayList()) { product(products.getJSONObject(it)) }
        } catch (e: Exception) {
            Logger.log("RecommendationRequest", "no $type products: " + e.message)
            null
        }
    }

    private fun product(json: JSONObject) = ProductModel().apply {
        // product_id is required, so one entry without it throws and the whole list is lost. The
        // other fields fall back to "" or 0.0.
        product_id = json.getString("product_id")
        title = json.optString("title")
        imageInfo = ImageInfo().apply { src = json.optString("image") }
        variantList = arrayListOf(Variant().apply {
            variants_Id = json.optString("variant_id")
            price = json.optDouble("price", 0.0).toFloat()
            // The compare-at price becomes original_price, and it is 0 when the entry has none.
            original_price = json.optDouble("compare_at_price", 0.0).toFloat()
        })
    }
}
