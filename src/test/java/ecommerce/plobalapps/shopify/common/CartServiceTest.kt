/*
 * Exercises CartService on two shared stores, LocalCart's in-memory lists and the CartDataHelper
 * database; both are emptied before and after every test so nothing carries over. Most tests start
 * with create, which turns two local items into a storefront cart; the first test shows that this
 * stores the cart id and marks each item as synced with a line id, and later calls use that id.
 * The other tests cover quantity sync, coupon replacement, order summary rows, buy-x-get-y
 * detection, webview cart edits, validation against the storefront cart, and matching shipping
 * codes through the platform backend served over FixedHosts.
 */
package ecommerce.plobalapps.shopify.common

import backend.FixedHosts
import backend.PlatformBackend
import ecommerce.plobalapps.shopify.R
import ecommerce.plobalapps.shopify.buy3.model.Checkout
import ecommerce.plobalapps.shopify.db.CartDataHelper
import ecommerce.plobalapps.shopify.model.CartLine
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import privaza.android.baselib.model.LocalCart
import privaza.android.baselib.model.ProductModel
import privaza.android.baselib.model.ShoppingCartItem
import privaza.android.baselib.prefs.AppConfig
import privaza.android.baselib.prefs.AppManager
import privaza.android.baselib.prefs.CartItemHelper

// CartService as the cart screens use it, against the storefront stand-in and the backend stand-in.
@RunWith(RobolectricTestRunner::class)
class CartServiceTest {

    private val context = RuntimeEnvironment.getApplication()
    private val db = CartDataHelper.getInstance(context)

    @Before @After
    fun emptyCart() {
        CartItemHelper.clearLocalCart(LocalCart.getInstance())
        db.deleteAllCartItems()
    }

    private fun item(variant: String, quantity: Int) = ShoppingCartItem().apply {
        // Variant 2003 belongs to product 1002 and every other variant to 1001; validation
        // compares these product ids.
        product = ProductModel().apply { product_id = if (variant == "2003") "1002" else "1001" }
        variant_id = variant
        this.quantity = quantity
        isAvailableForSale = true
        // An empty line id marks an item that is not yet on the storefront cart.
        cartLineItemId = ""
    }

    /**
     * first throws if the variant is not in the local cart.
     */
    private fun CartService.item(variant: String) = getShoppingCartItems().first { it.variant_id == variant }

    private suspend fun CartService.create() = executeCreateCart(listOf(item("2001", 2), item("2003", 1))) as Checkout

    @Test
    fun createsTheCartFromLocalItems() = runBlocking {
        val service = CartService(context)
        val cart = service.create()
        assertEquals(cart.id, AppManager.getInstance().getString(context, context.packageName, context.getString(R.string.pref_cart_id), ""))
        assertEquals(mapOf("2001" to 2, "2003" to 1), service.getShoppingCartItems().associate { it.variant_id to it.quantity })
        // After creation each local item is marked synced and holds the line id the storefront
        // gave it.
        assertTrue(service.getShoppingCartItems().all { it.isSync == 1 && it.cartLineItemId.isNotEmpty() })
        // The database rows carry the same synced flag as the in-memory items.
        assertEquals(2, db.items().count { it.isSync == 1 })
    }

    @Test
    fun changesALineQuantityAndRemovesItAtZero() = runBlocking {
        val service = CartService(context)
        val cartId = service.create().id
        service.updateCartItem(service.item("2001"), 3, false)
        // Changing a quantity locally marks the item as unsynced until the next add/update call.
        assertTrue(service.isUnSyncedItemAvailable())
        var cart = service.executeAddUpdateCart(service.getShoppingCartItems(), cartId) as Checkout
        // The tote now at 3 and the mug at 1, in creation order.
        assertEquals(listOf(3, 1), cart.lineItems.map { it.quantity })
        service.updateCartItem(service.item("2001"), 0, false)
        // A zero quantity is kept locally until the sync removes it.
        assertTrue(service.isQuantityZeroPresent())
        cart = service.executeAddUpdateCart(service.getShoppingCartItems(), cartId) as Checkout
        // Syncing a zero removes the line from the storefront cart and the row from the database.
        assertEquals(listOf("gid://shopify/ProductVariant/2003"), cart.lineItems.map { it.variantId })
        assertEquals(listOf("2003"), db.items().map { it.variant_id })
    }

    @Test
    fun appliesACodeAndReplacesIt() = runBlocking {
        val service = CartService(context)
        val cartId = service.create().id
        var cart = service.executeCartCouponUpdate(cartId, listOf("SAVE10")) as Checkout
        assertEquals("SAVE10 5.25", cart.discountCodes.joinToString { it.code + " " + it.amount })
        // The second call replaces the code list, so only FIVEOFF remains, with its fixed 5.00.
        cart = service.executeCartCouponUpdate(cartId, listOf("FIVEOFF")) as Checkout
        assertEquals("FIVEOFF 5.00", cart.discountCodes.joinToString { it.code + " " + it.amount })
    }

    @Test
    fun summarisesSubtotalDiscountAndTax() = runBlocking {
        val service = CartService(context)
        service.create()
        // The rows start from the pre-sale price: subtotal 25 × 2 + 12.50 = 62.5; the sale
        // difference (25 − 20) × 2 = 10.0 appears as a discount.
        val rows = service.handleOrderDetailRequest(service.getShoppingCartItems())
        // Totes at 20 (25 before sale) x2 and a mug at 12.50; tax 8% of 52.50.
        assertEquals(listOf("Subtotal 62.5", "Discount 10.0", "Tax 4.2"), rows.map { it.name + " " + it.amount })
    }

    @Test
    fun detectsBuyXGetYEntries() {
        // A key holding two entries of variant 2001 counts as buy-x-get-y; the mug key with a
        // single entry does not.
        LocalCart.getInstance().notSyncedCartItems!!["tote"] = listOf(item("2001", 1), item("2001", 1))
        LocalCart.getInstance().notSyncedCartItems!!["mug"] = listOf(item("2003", 1))
        val service = CartService(context)
        assertTrue(service.isBuy1Get1ItemPresent("2001"))
        assertFalse(service.isBuy1Get1ItemPresent("2003"))
    }

    @Test
    fun appliesTheWebViewCartChanges() = runBlocking {
        val service = CartService(context)
        fun line(quantity: Int) = CartLine().apply { variantId = "2003"; this.quantity = quantity }
        // The same variant is added at 2 and updated to 5 in one call and ends as a single row at
        // 5.
        service.webViewComplexCartUpdate(arrayListOf(line(2)), arrayListOf(line(5)), null)
        assertEquals(listOf(5), db.items().map { it.quantity })
        // The third list removes lines; the call returns the items it removed.
        val removed = service.webViewComplexCartUpdate(null, null, arrayListOf(line(0)))!!
        assertEquals(listOf("2003"), removed.map { it.variant_id })
        assertTrue(db.items().isEmpty())
    }

    @Test
    fun validatesLocalItemsAgainstTheStorefrontCart() = runBlocking {
        val service = CartService(context)
        val cart = service.create()
        val lines = service.validateWithShopify(service.getShoppingCartItems(), cart.lineItems)
        // The returned lines carry product gids, so only their last segment is compared.
        assertEquals(listOf("1001", "1002"), lines.map { it.productId.substringAfterLast('/') })
        // Validation also stores its result in SDKUtility.CartLineItemList.
        assertEquals(lines, SDKUtility.CartLineItemList)
        val extra = ArrayList(service.getShoppingCartItems()).apply { add(item("2004", 1)) }
        // A local item with no matching storefront line makes validation return an empty list.
        assertTrue(service.validateWithShopify(extra, cart.lineItems).isEmpty())
    }

    @Test
    fun matchesOnlyShippingCodesThroughTheStoreScript() = runBlocking {
        val backend = PlatformBackend(0)
        // Serves the backend under FixedHosts' HTTPS hosts; both are stopped in finally even when
        // an assert fails.
        val https = FixedHosts.serve(backend)!!
        try {
            AppConfig.clientBasicInfo.myshopify_domain = "acme.myshopify.com"
            val service = CartService(context)
            assertTrue(service.matchDiscount("freeship"))
            // A matched code is also written into the checkout settings' apiKey.
            assertEquals("freeship", Checkout.getSettings().apiKey)
            // SAVE10 is a discount code, not a shipping code, so it does not match.
            assertFalse(service.matchDiscount("SAVE10"))
        } finally {
            https.stop(0)
            backend.stop()
        }
    }
}
