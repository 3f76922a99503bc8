/*
 * Calls CartRepository's Rx mutations directly with Storefront inputs built here and maps each
 * returned Single's cart through CartMapper.toCartModel, so the checks see the app's model rather
 * than the raw payload. Every call selects the cart fields with one CartQueryFactory; only
 * creation also asks for userErrors. Totals are compared as strings of subtotal, tax and total in
 * that order. The created cart is two totes at 20 and one mug at 12.50, with 8% tax.
 */
package ecommerce.plobalapps.shopify.buy3.repository

import com.shopify.buy3.Storefront
import com.shopify.graphql.support.ID
import com.shopify.graphql.support.Input
import ecommerce.plobalapps.shopify.buy3.model.Checkout
import ecommerce.plobalapps.shopify.buy3.query.CartQueryFactory
import ecommerce.plobalapps.shopify.buy3.util.CartMapper
import ecommerce.plobalapps.shopify.common.SDKUtility
import io.reactivex.Single
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

// The Rx cart calls as CartService2 makes them, against the storefront stand-in's data.
@RunWith(RobolectricTestRunner::class)
class CartRepositoryTest {

    private val repository = CartRepository(SDKUtility.graphClient())
    private val cartQuery = CartQueryFactory(RuntimeEnvironment.getApplication())

    /**
     * Plain variant numbers become ProductVariant gids here, so the tests can name variants by
     * number.
     */
    private fun line(variant: String, quantity: Int) =
        Storefront.CartLineInput(ID("gid://shopify/ProductVariant/$variant")).apply { setQuantity(quantity) }

    private fun update(lineId: String, quantity: Int) = listOf(Storefront.CartLineUpdateInput(ID(lineId)).apply { setQuantity(quantity) })

    /**
     * Blocks for the cart and maps it straight to the Checkout model.
     */
    private fun Single<Storefront.Cart>.checkout() = CartMapper.toCartModel(blockingGet())

    private fun totals(cart: Checkout) = listOf(cart.subtotalPrice, cart.taxPrice, cart.totalPrice).map { it.toPlainString() }

    private fun createCart(): Checkout {
        val input = Storefront.CartInput().apply { lines = listOf(line("2001", 2), line("2003", 1)) }
        return repository.cartCreate(input) { q -> q.cart(cartQuery).userErrors { it.message() } }.checkout()
    }

    @Test
    fun linesAddedAndChangedArePricedByTheStorefront() {
        var cart = createCart()
        // Subtotal 40 + 12.50 = 52.50, tax 8% is 4.20, total 56.70.
        assertEquals(listOf("52.50", "4.20", "56.70"), totals(cart))

        // 16.00 coffee on the monthly plan at 10% off
        val beans = line("2004", 1).apply { sellingPlanIdInput = Input.value(ID("gid://shopify/SellingPlan/301")) }
        cart = repository.cartLinesAdd(listOf(beans), cart.id) { q -> q.cart(cartQuery) }.checkout()
        // 52.50 + 14.40 = 66.90; 8% tax is 5.352, shown as 5.35; total 72.25.
        assertEquals(listOf("66.90", "5.35", "72.25"), totals(cart))
        // The line price is the plan's price: 16.00 less 10% is 14.40.
        assertEquals("14.40", cart.lineItems[2].price.toPlainString())
        assertEquals("gid://shopify/SellingPlan/301", cart.lineItems[2].sellingPlanId)

        val mug = cart.lineItems.first { it.variantId.endsWith("/2003") }
        cart = repository.cartLinesUpdate(update(mug.id, 3), cart.id) { q -> q.cart(cartQuery) }.checkout()
        // The mug at 3 adds 25.00: 91.90, tax 7.352 → 7.35, total 99.25.
        assertEquals(listOf("91.90", "7.35", "99.25"), totals(cart))

        // Quantity 0 removes the line rather than keeping it at zero, as the line count of 2 below
        // shows.
        cart = repository.cartLinesUpdate(update(mug.id, 0), cart.id) { q -> q.cart(cartQuery) }.checkout()
        assertEquals(2, cart.lineItems.size)
        // Totes 40 + beans 14.40 = 54.40; tax 4.352 → 4.35; total 58.75.
        assertEquals(listOf("54.40", "4.35", "58.75"), totals(cart))
    }

    @Test
    fun aKnownCodeIsAllocatedAndAnUnknownOneIsNotApplicable() {
        val created = createCart()

        var cart = repository.cartDiscountCodesUpdate(created.id, listOf("SAVE10")) { q -> q.cart(cartQuery) }.checkout()
        assertEquals(true, cart.discountCodes[0].applicable)
        // 10% of the 52.50 subtotal.
        assertEquals("5.25", cart.discountCodes[0].amount)
        // SDKUtility gives the same discount as a Float read from the mapped cart.
        assertEquals(5.25f, SDKUtility.getInstance(RuntimeEnvironment.getApplication()).calculateDiscountAmount(cart))
        // The subtotal stays 52.50; tax is 8% of 47.25 = 3.78, and the total is 47.25 + 3.78 =
        // 51.03.
        assertEquals(listOf("52.50", "3.78", "51.03"), totals(cart))

        // The new list replaces SAVE10, so the cart returns to the undiscounted totals.
        cart = repository.cartDiscountCodesUpdate(created.id, listOf("NOSUCHCODE")) { q -> q.cart(cartQuery) }.checkout()
        assertEquals(false, cart.discountCodes[0].applicable)
        assertEquals(listOf("52.50", "4.20", "56.70"), totals(cart))
    }

    @Test
    fun anUnknownVariantIsRefusedWithTheStorefrontsMessage() {
        val input = Storefront.CartInput().apply { lines = listOf(line("2001", 1), line("9999", 1)) }
        // The storefront's user error reaches the Single as a CartRequestException carrying its
        // message.
        repository.cartCreate(input) { q -> q.cart(cartQuery).userErrors { it.message() } }.test()
            .assertError { it is CartRequestException && it.message == "The merchandise with id gid://shopify/ProductVariant/9999 does not exist." }
    }
}
