/*
 * Implements NetworkRepository by running storefront mutations, node queries and platform request
 * objects on the IO dispatcher. Mutations go through mutate, which hands the client's answer to a
 * selector lambda that picks one payload. mutate returns a GraphError rather than throwing it, so
 * callers must type-check the Any? result. Node fetches go through fetch, which logs a GraphError
 * and answers null. makeNetworkRequest chooses what to run by the request's runtime type.
 */
package ecommerce.plobalapps.shopify.buy3.repository

import android.util.Log
import com.shopify.buy3.GraphClient
import com.shopify.buy3.GraphError
import com.shopify.buy3.Storefront
import com.shopify.graphql.support.ID
import ecommerce.plobalapps.shopify.api.recommendation.RecommendationRequest
import ecommerce.plobalapps.shopify.related.RelatedProductsLoader
import ecommerce.plobalapps.shopify.search.LocalDeliveryHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * NetworkRepository over the storefront client and the platform requests; every call runs on the
 * IO dispatcher.
 */
class GraphNetworkRepository(private val client: GraphClient) : NetworkRepository {

    override suspend fun createCart(input: Storefront.CartInput, query: Storefront.CartCreatePayloadQueryDefinition): Any? =
        mutate({ it.cartCreate(input, query) }) { it.cartCreate }

    /**
     * One mutation: the new lines are added; the buyer is changed when international selling is on
     * and its country differs from the cart's (countryCode); then the lines are updated. Answers the
     * add payload when adding was refused, else the update payload, which holds the cart after all.
     */
    override suspend fun addUpdateCart(
        cartId: ID,
        supportInternational: Boolean,
        countryCode: String,
        cartLineInput: List<Storefront.CartLineInput>,
        cartLineUpdate: List<Storefront.CartLineUpdateInput>,
        buyerIdentity: Storefront.CartBuyerIdentityInput?,
        defaultShopifyCartLineAdd: Storefront.CartLinesAddPayloadQueryDefinition,
        defaultShopifyBuyerIdentityPayload: Storefront.CartBuyerIdentityUpdatePayloadQueryDefinition,
        defaultShopifyCartLineUpdate: Storefront.CartLinesUpdatePayloadQueryDefinition,
    ): Any? = mutate({ m ->
        if (cartLineInput.isNotEmpty()) m.cartLinesAdd(cartId, cartLineInput, defaultShopifyCartLineAdd)
        // The buyer update joins the mutation only if all of these hold: international selling is
        // on, a buyer identity is given, and its country name differs from countryCode. A null
        // country compares as "". For example, buyer country CA with countryCode US adds the
        // update, and buyer country US with US doesn't.
        if (supportInternational && buyerIdentity != null && (buyerIdentity.countryCode?.name ?: "") != countryCode) {
            m.cartBuyerIdentityUpdate(cartId, buyerIdentity, defaultShopifyBuyerIdentityPayload)
        }
        // The lines update is always part of the mutation, even when cartLineUpdate is empty.
        m.cartLinesUpdate(cartId, cartLineUpdate, defaultShopifyCartLineUpdate)
    }) { it.cartLinesAdd?.takeIf { added -> added.userErrors.isNotEmpty() } ?: it.cartLinesUpdate }

    override suspend fun updateCartDiscountCodes(
        cartId: ID,
        args: Storefront.MutationQuery.CartDiscountCodesUpdateArgumentsDefinition,
        query: Storefront.CartDiscountCodesUpdatePayloadQueryDefinition
    ): Any? = mutate({ it.cartDiscountCodesUpdate(cartId, args, query) }) { it.cartDiscountCodesUpdate }

    override suspend fun updateCartBuyerIdentity(
        cartId: String,
        input: Storefront.CartBuyerIdentityInput,
        query: Storefront.CartBuyerIdentityUpdatePayloadQueryDefinition
    ): Any? = mutate({ it.cartBuyerIdentityUpdate(ID(cartId), input, query) }) { it.cartBuyerIdentityUpdate }

    override suspend fun fetchProductVariants(ids: List<ID>, query: Storefront.ProductVariantQueryDefinition): Any? =
        fetch { root -> root.nodes(ids) { it.onProductVariant(query) } }

    override suspend fun fetchProducts(ids: ArrayList<ID>, query: Storefront.ProductQueryDefinition): Any? =
        fetch { root -> root.nodes(ids) { it.onProduct(query) } }

    @Suppress("UNCHECKED_CAST")
    override suspend fun <T> makeNetworkRequest(request: Any): T? = withContext(Dispatchers.IO) {
        // The cast to T is unchecked. Because generics are erased, a caller that asks for the
        // wrong T fails only where it uses the value, not here. Any other request type gives null.
        when (request) {
            is RelatedProductsLoader -> request.loadProducts()
            is RecommendationRequest -> request.loadProducts()
            is LocalDeliveryHandler -> request.loadSlots()
            else -> null
        } as T?
    }

    override suspend fun getLocalDeliverySlots(handler: LocalDeliveryHandler): Pair<Boolean, ArrayList<String>> =
        withContext(Dispatchers.IO) { handler.loadSlots() }

    /** The payload picked from the mutation's answer, or the GraphError the call failed with. */
    private suspend fun mutate(definition: Storefront.MutationQueryDefinition, payload: (Storefront.Mutation) -> Any?): Any? = withContext(Dispatchers.IO) {
        // The selector runs inside the try, so it also runs on the IO dispatcher. Only GraphError
        // is caught: any other exception, including one thrown by the selector, reaches the
        // caller.
        try {
            payload(client.mutate(Storefront.mutation(definition)))
        } catch (e: GraphError) {
            e
        }
    }

    private suspend fun fetch(definition: Storefront.QueryRootQueryDefinition): List<Storefront.Node?>? = withContext(Dispatchers.IO) {
        // Unlike mutate, a failed query answers null instead of the error, so a caller sees no
        // cause. A missing nodes list also gives null.
        try {
            client.query(Storefront.query(definition)).nodes
        } catch (e: GraphError) {
            Log.e("GraphNetworkRepository", "storefront query failed", e)
            null
        }
    }
}
