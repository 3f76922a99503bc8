package ecommerce.plobalapps.shopify.buy3.query

import android.content.Context
import com.shopify.buy3.Storefront
import ecommerce.plobalapps.shopify.common.ImageQueryGenerator

/**
 * The cart fields CartMapper reads: the cart's cost, discount codes and buyer, and each line with
 * its variant, attributes, cost, discount allocations and selling plan.
 */
class CartQueryFactory(context: Context) : Storefront.CartQueryDefinition {

    /**
     * The image query is built once per factory, from the context given at construction.
     */
    private val variantQuery = ProductVariantQueryFields(ImageQueryGenerator.getImageQuery(context, "CartQuery"))

    override fun define(query: Storefront.CartQuery) {
        // A field removed here is absent from the answered cart that CartMapper reads.
        query.id().checkoutUrl().note().attributes().cost().discountCodes().buyerIdentity()
            .lines { line ->
                line.id().quantity().attributes().cost().discountAllocations().sellingPlanAllocation()
                    .merchandise(variantQuery)
            }
    }
}
