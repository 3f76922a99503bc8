/*
 * Runs CartService2 against a cart it finds through a stored id. createCart makes the cart, its id
 * is saved under pref_cart_id, and a second service then adds, updates, removes, applies a
 * discount, sets the buyer identity and fetches, all on that stored cart. Each step uses the line
 * ids returned by the step before. At the end, removing a line that does not exist surfaces as a
 * ModelException that carries the storefront's message.
 */
package ecommerce.plobalapps.shopify.api.cart2

import com.shopify.graphql.support.ID
import ecommerce.plobalapps.shopify.R
import ecommerce.plobalapps.shopify.buy3.model.ModelException
import ecommerce.plobalapps.shopify.common.SDKUtility
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import privaza.android.baselib.model.ClientBasicInfo
import privaza.android.baselib.model.ShoppingCartItem
import privaza.android.baselib.prefs.AppConfig
import privaza.android.baselib.prefs.AppManager

// CartService2's cart requests on the stored cart, against the storefront stand-in.
@RunWith(RobolectricTestRunner::class)
class CartService2Test {

    private val context = RuntimeEnvironment.getApplication()

    /**
     * New lines leave lineId empty; updates need the id of a line already in the cart.
     */
    private fun item(variant: String, quantity: Int, lineId: String = "") = ShoppingCartItem().apply {
        variant_id = variant
        this.quantity = quantity
        isAvailableForSale = true
        cartLineItemId = lineId
    }

    @Test
    fun changesTheStoredCart() {
        val created = CartService2(context, SDKUtility.graphClient()).createCart(listOf(item("2001", 1)), null, null, null).blockingGet()
        // The new service reads the cart id from this preference, so every later call works on the
        // cart created here.
        AppManager.getInstance().putString(context, context.packageName, context.getString(R.string.pref_cart_id), created.id)
        val service = CartService2(context, SDKUtility.graphClient())

        var cart = service.addLines(listOf(item("2003", 2))).blockingGet()
        // lineItems[0] is the tote line from creation; it goes to 4 while the mug added with 2
        // stays, giving [4, 2].
        cart = service.updateLines(listOf(item("2001", 4, cart.lineItems[0].id))).blockingGet()
        assertEquals(listOf(4, 2), cart.lineItems.map { it.quantity })
        // Removes the mug at index 1, so only the tote ×4 remains.
        cart = service.removeLines(listOf(ID(cart.lineItems[1].id))).blockingGet()
        cart = service.applyDiscountCode("SAVE10").blockingGet()
        // The tote at 20 × 4 = 80.00, and 10% of that is 8.00.
        assertEquals("SAVE10 8.00", cart.discountCodes.joinToString { it.code + " " + it.amount })
        AppConfig.clientBasicInfo.selectedCurrency = ClientBasicInfo.Currency("CA")
        // The buyer identity's country comes from the selected currency's country, here CA.
        assertEquals("CA", service.updateBuyerIdentity().blockingGet().countryCode)
        assertEquals(listOf("gid://shopify/ProductVariant/2001"), service.fetchCart().blockingGet().lineItems.map { it.variantId })

        // blockingGet rethrows the request's error, so assertThrows sees the ModelException
        // itself.
        val refused = assertThrows(ModelException::class.java) { service.removeLines(listOf(ID("gid://shopify/CartLine/0"))).blockingGet() }
        assertEquals("The merchandise line with id gid://shopify/CartLine/0 does not exist.", refused.message)
    }
}
