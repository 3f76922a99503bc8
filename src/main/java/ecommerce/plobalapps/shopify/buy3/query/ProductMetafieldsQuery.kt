package ecommerce.plobalapps.shopify.buy3.query

import com.shopify.buy3.Storefront

/**
 * A product with the given metafields and its variants' prices and stock.
 */
class ProductMetafieldsQuery(private val identifiers: ArrayList<Storefront.HasMetafieldsIdentifier>) : Storefront.ProductQueryDefinition {

    override fun define(query: Storefront.ProductQuery) {
        // The variants are queried without an image query, so their images are not fetched.
        query.title().handle().metafields(identifiers).variants(ProductVariantQueryFields(null))
    }
}
