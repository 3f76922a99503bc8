/*
 * Wraps each storefront cart mutation and the cart query in a lazy Single, so nothing is sent
 * until a subscriber runs the callable, on whatever thread it subscribes on. Every mutation goes
 * through mutate, which sends it, and then through cartOf, which turns the payload into its cart
 * or throws. cartFetch queries the cart by id instead. The class keeps no state but the client, so
 * its calls need no order.
 */
package ecommerce.plobalapps.shopify.buy3.repository

import com.shopify.buy3.GraphClient
import com.shopify.buy3.Storefront
import com.shopify.graphql.support.ID
import io.reactivex.Single

/**
 * The cart requests of CartService2 and the checkout, each a Single of the storefront's cart. A
 * request the storefront refused (its first user error) or a cart it does not know ends in a
 * CartRequestException; a failed call ends in the client's GraphError.
 */
class CartRepository(private val client: GraphClient) {

    fun cartCreate(input: Storefront.CartInput, query: Storefront.CartCreatePayloadQueryDefinition): Single<Storefront.Cart> =
        mutate { it.cartCreate(input, query) }.map { cartOf(it.cartCreate) }

    fun cartDiscountCodesUpdate(cartId: String, codes: List<String>, query: Storefront.CartDiscountCodesUpdatePayloadQueryDefinition): Single<Storefront.Cart> =
        mutate { m -> m.cartDiscountCodesUpdate(ID(cartId), { it.discountCodes(codes) }, query) }.map { cartOf(it.cartDiscountCodesUpdate) }

    fun cartLinesAdd(lines: List<Storefront.CartLineInput>, cartId: String, query: Storefront.CartLinesAddPayloadQueryDefinition): Single<Storefront.Cart> =
        mutate { it.cartLinesAdd(ID(cartId), lines, query) }.map { cartOf(it.cartLinesAdd) }

    fun cartLinesUpdate(lines: List<Storefront.CartLineUpdateInput>, cartId: String, query: Storefront.CartLinesUpdatePayloadQueryDefinition): Single<Storefront.Cart> =
        mutate { it.cartLinesUpdate(ID(cartId), lines, query) }.map { cartOf(it.cartLinesUpdate) }

    fun cartLinesRemove(cartId: String, ids: List<ID>?, query: Storefront.CartLinesRemovePayloadQueryDefinition): Single<Storefront.Cart> =
        mutate { it.cartLinesRemove(ID(cartId), ids, query) }.map { cartOf(it.cartLinesRemove) }

    fun cartBuyerIdentityUpdate(cartId: String, input: Storefront.CartBuyerIdentityInput, query: Storefront.CartBuyerIdentityUpdatePayloadQueryDefinition): Single<Storefront.Cart> =
        mutate { it.cartBuyerIdentityUpdate(ID(cartId), input, query) }.map { cartOf(it.cartBuyerIdentityUpdate) }

    fun cartNoteUpdate(cartId: String, note: String, query: Storefront.CartNoteUpdatePayloadQueryDefinition): Single<Storefront.Cart> =
        mutate { it.cartNoteUpdate(ID(cartId), note, query) }.map { cartOf(it.cartNoteUpdate) }

    /**
     * Here the attributes come before the cart id, unlike in the other mutations.
     */
    fun cartAttributesUpdate(cartId: String, attributes: List<Storefront.AttributeInput>, query: Storefront.CartAttributesUpdatePayloadQueryDefinition): Single<Storefront.Cart> =
        mutate { it.cartAttributesUpdate(attributes, ID(cartId), query) }.map { cartOf(it.cartAttributesUpdate) }

    /**
     * A cart id the storefront doesn't know comes back as a null cart. It becomes a
     * CartRequestException, so subscribers see the same error type for refusals and for unknown
     * carts.
     */
    fun cartFetch(cartId: String, query: Storefront.CartQueryDefinition): Single<Storefront.Cart> =
        Single.fromCallable {
            client.query(Storefront.query { it.cart(ID(cartId), query) }).cart
                ?: throw CartRequestException("The specified cart does not exist.")
        }

    /**
     * The mutation is built and sent only when the Single is subscribed. A GraphError thrown by
     * client.mutate reaches the subscriber as its error.
     */
    private fun mutate(definition: Storefront.MutationQueryDefinition): Single<Storefront.Mutation> =
        Single.fromCallable { client.mutate(Storefront.mutation(definition)) }

    private fun cartOf(payload: Storefront.CartPayload): Storefront.Cart {
        // Only the first user error is reported and the rest are dropped. Errors are checked
        // before the cart, so a payload that holds both a user error and a cart still fails.
        payload.userErrors.firstOrNull()?.let { throw CartRequestException(it.message) }
        // A payload with no user errors and no cart also fails, so a subscriber's success always
        // carries a cart.
        return payload.cart ?: throw CartRequestException("The storefront answered no cart.")
    }
}
