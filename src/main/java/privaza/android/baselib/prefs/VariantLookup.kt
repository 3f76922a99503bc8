package privaza.android.baselib.prefs

import privaza.android.baselib.model.ProductModel
import privaza.android.baselib.model.Variant

/**
 * Finds a product's variant by id (plain or storefront global id).
 */
class VariantLookup private constructor() {

    /** The product's variant with that id; one holding just the id when the product does not list it. */
    fun findVariant(product: ProductModel, variantId: String): Variant {
        val id = variantId.substringAfterLast('/')
        return product.variantList?.firstOrNull { it.variants_Id == id } ?: Variant().apply { variants_Id = id }
    }

    companion object {
        private val instance = VariantLookup()

        @JvmStatic
        fun getInstance(): VariantLookup = instance
    }
}
