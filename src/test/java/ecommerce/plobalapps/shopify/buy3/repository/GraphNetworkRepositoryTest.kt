/*
 * Runs GraphNetworkRepository through the NetworkRepository interface as suspend calls inside
 * runBlocking. createCart makes a one-line cart, and addUpdate wraps addUpdateCart, which takes
 * lines to add and lines to update along with a query builder for each payload. The payload type
 * returned shows which step answered: a CartLinesUpdatePayload when the add and the update both
 * went through, and the CartLinesAddPayload when the add was refused.
 */
package ecommerce.plobalapps.shopify.buy3.repository

import com.shopify.buy3.Storefront
import com.shopify.graphql.support.ID
import ecommerce.plobalapps.shopify.buy3.query.CartQueryFactory
import ecommerce.plobalapps.shopify.buy3.util.CartMapper
import ecommerce.plobalapps.shopify.common.SDKUtility
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

// The coroutine cart calls as CartService makes them (createCart, then addUpdateCart).
@RunWith(RobolectricTestRunner::class)
class GraphNetworkRepositoryTest {

    private val repository: NetworkRepository = GraphNetworkRepository(SDKUtility.getNoCacheGraphClient())
    private val cartQuery = CartQueryFactory(RuntimeEnvironment.getApplication())

    private fun line(variant: String, quantity: Int) =
        Storefront.CartLineInput(ID("gid://shopify/ProductVariant/$variant")).apply { setQuantity(quantity) }

    /**
     * The add and update selections ask for code and field as well as message, so a refusal can be
     * checked by its error code.
     */
    private suspend fun addUpdate(cartId: ID, add: List<Storefront.CartLineInput>, update: List<Storefront.CartLineUpdateInput>) =
        repository.addUpdateCart(
            cartId = cartId, supportInternational = false, "", cartLineInput = add, cartLineUpdate = update, null,
            defaultShopifyCartLineAdd = { q -> q.cart(cartQuery).userErrors { it.message().code().field() } },
            defaultShopifyBuyerIdentityPayload = { q -> q.cart(cartQuery) },
            defaultShopifyCartLineUpdate = { q -> q.cart(cartQuery).userErrors { it.message().code().field() } },
        )

    @Test
    fun addUpdateAnswersTheCartAfterAllChangesOrTheRefusedAdd() = runBlocking {
        val input = Storefront.CartInput().apply { lines = listOf(line("2001", 1)) }
        val created = repository.createCart(input) { q -> q.cart(cartQuery).userErrors { it.message() } } as Storefront.CartCreatePayload
        // Targets the tote line by the id the storefront gave it at creation.
        val tote = Storefront.CartLineUpdateInput(created.cart.lines[0].id).apply { quantity = 3 }

        // Both changes go in one call, and the answer is the update's payload.
        val updated = addUpdate(created.cart.id, listOf(line("2003", 2)), listOf(tote)) as Storefront.CartLinesUpdatePayload
        val cart = CartMapper.mapCart(updated.cart)!!
        assertEquals(listOf(3, 2), cart.lineItems.map { it.quantity })
        // Tote 20 × 3 = 60 plus mug 12.50 × 2 = 25 makes 85.00; with 8% tax, 6.80, the total is
        // 91.80.
        assertEquals("91.80", cart.totalPrice.toPlainString())

        val refused = addUpdate(created.cart.id, listOf(line("2002", 1)), emptyList()) as Storefront.CartLinesAddPayload
        // Variant 2002 is out of stock, so the add is refused with this code.
        assertEquals(Storefront.CartErrorCode.MERCHANDISE_OUT_OF_STOCK, refused.userErrors[0].code)
        // The cart in the refusal still has its two lines; nothing was added.
        assertEquals(2, refused.cart.lines.size)
    }
}
