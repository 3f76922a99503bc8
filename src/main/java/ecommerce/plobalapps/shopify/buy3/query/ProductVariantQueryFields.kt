package ecommerce.plobalapps.shopify.buy3.query

import com.shopify.buy3.Storefront

/**
 * The variant fields the app reads (ProductMapper, CartMapper): title, price and price before sale,
 * stock, options, its product, and its image when an image query is given.
 */
class ProductVariantQueryFields(private val image: Storefront.ImageQueryDefinition?) : Storefront.ProductVariantQueryDefinition {

    override fun define(query: Storefront.ProductVariantQuery) {
        query.title().sku().availableForSale().quantityAvailable()
            .price { it.amount().currencyCode() }
            .compareAtPrice { it.amount().currencyCode() }
            .selectedOptions { it.name().value() }
            .product { it.title().vendor().handle() }
        // With a null image query no image is requested, so readers get no variant image.
        image?.let { query.image(it) }
    }
}
