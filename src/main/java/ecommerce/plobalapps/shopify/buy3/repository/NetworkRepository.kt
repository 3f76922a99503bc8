package ecommerce.plobalapps.shopify.buy3.repository

import com.shopify.buy3.Storefront
import com.shopify.graphql.support.ID
import ecommerce.plobalapps.shopify.search.LocalDeliveryHandler

/**
 * The cart service's storefront and platform calls. A mutation answers its payload, or the GraphError the call
 * failed with; a fetch answers the list of nodes, or null when the call failed.
 */
interface NetworkRepository {

    /**
     * Answers are Any?: a payload, a GraphError, a list of nodes or null. Callers check the
     * runtime type before casting. Fetch failures come back as null, mutation failures as the
     * GraphError.
     */
    suspend fun createCart(input: Storefront.CartInput, query: Storefront.CartCreatePayloadQueryDefinition): Any?

    suspend fun addUpdateCart(
        cartId: ID,
        supportInternational: Boolean,
        countryCode: String,
        cartLineInput: List<Storefront.CartLineInput>,
        cartLineUpdate: List<Storefront.CartLineUpdateInput>,
        buyerIdentity: Storefront.CartBuyerIdentityInput?,
        defaultShopifyCartLineAdd: Storefront.CartLinesAddPayloadQueryDefinition,
        defaultShopifyBuyerIdentityPayload: Storefront.CartBuyerIdentityUpdatePayloadQueryDefinition,
        defaultShopifyCartLineUpdate: Storefront.CartLinesUpdatePayloadQueryDefinition,
    ): Any?

    suspend fun updateCartDiscountCodes(
        cartId: ID,
        args: Storefront.MutationQuery.CartDiscountCodesUpdateArgumentsDefinition,
        query: Storefront.CartDiscountCodesUpdatePayloadQueryDefinition
    ): Any?

    suspend fun updateCartBuyerIdentity(
        cartId: String,
        input: Storefront.CartBuyerIdentityInput,
        query: Storefront.CartBuyerIdentityUpdatePayloadQueryDefinition
    ): Any?

    suspend fun fetchProductVariants(ids: List<ID>, query: Storefront.ProductVariantQueryDefinition): Any?

    suspend fun fetchProducts(ids: ArrayList<ID>, query: Storefront.ProductQueryDefinition): Any?

    /**
     * Runs a platform request (RelatedProductsLoader, RecommendationRequest, LocalDeliveryHandler)
     * and answers its result; null for any other request.
     */
    suspend fun <T> makeNetworkRequest(request: Any): T?

    suspend fun getLocalDeliverySlots(handler: LocalDeliveryHandler): Pair<Boolean, ArrayList<String>>
}
