/*
 * Maps a storefront node list into ProductModel objects, in node order. Each variant node gives
 * its product with that variant alone, and each product node gives the product with all its
 * variants. Other nodes are skipped. A single instance is handed out by getInstance.
 */
package ecommerce.plobalapps.shopify.buy3.util

import android.content.Context
import com.shopify.buy3.Storefront
import privaza.android.baselib.model.ProductModel
import privaza.android.baselib.model.Variant

/**
 * Turns storefront nodes into the app's products: a variant node gives its product with that
 * variant alone, a product node the product with all its variants. Ids are the number parts.
 */
class ProductMapper private constructor() {

    fun mapProducts(response: Any): ArrayList<ProductModel> {
        val products = ArrayList<ProductModel>()
        // A response that isn't a list yields an empty list, not an error. Null entries and nodes
        // of other types fall through the when and add nothing.
        for (node in response as? List<*> ?: emptyList<Any>()) {
            when (node) {
                is Storefront.ProductVariant -> products.add(product(node.product, listOf(node)))
                is Storefront.Product -> products.add(product(node, node.variants))
            }
        }
        return products
    }

    private fun product(product: Storefront.Product, variants: List<Storefront.ProductVariant>) = ProductModel().apply {
        product_id = product.id.toString().substringAfterLast('/')
        title = product.title
        // Uses the first variant's image, or else the product's first image. For a variant node,
        // this is that variant's own image.
        imageInfo = CartMapper.imageInfo(variants.firstOrNull()?.image ?: product.images.firstOrNull())
        variantList = variants.mapTo(ArrayList()) { v ->
            Variant().apply {
                variants_Id = v.id.toString().substringAfterLast('/')
                title = v.title
                price = v.price.amount.toFloat()
                // Prices become floats. A variant with no compare-at price gets 0.
                original_price = v.compareAtPrice?.amount?.toFloat() ?: 0f
                // isQuantityCheck is true only when the storefront reported a quantity. When it is
                // false, the 0 in quantity means unknown, not sold out.
                isQuantityCheck = v.quantityAvailable != null
                quantity = v.quantityAvailable ?: 0
            }
        }
    }

    companion object {
        @Volatile
        private var instance: ProductMapper? = null

        @JvmStatic
        fun getInstance(context: Context): ProductMapper =
            instance ?: synchronized(this) { instance ?: ProductMapper().also { instance = it } }
    }
}
