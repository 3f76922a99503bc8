/*
 * Checks the cart sync round trip through the platform backend. Before each test the backend's URL
 * and the shop domain go into AppConfig, a signed-in customer is written into SDKUtility's
 * `customer` field by reflection, and the shared cart database is emptied. Each test pushes the
 * local cart up through CartSyncManager, CartMetafieldsUpdater or CartClearer, then reads it back
 * with CartSyncFetcher the way a fresh device would. The stored "cart_syncversion" preference is
 * state that every step reads and writes, so fetchOnAnotherDevice resets it to 0 and empties the
 * database before fetching.
 */
package ecommerce.plobalapps.shopify.api.cart

import android.os.Looper
import backend.PlatformBackend
import ecommerce.plobalapps.shopify.buy3.model.Customer
import ecommerce.plobalapps.shopify.cart.sync.CartSyncManager
import ecommerce.plobalapps.shopify.checkout.CartClearer
import ecommerce.plobalapps.shopify.common.SDKUtility
import ecommerce.plobalapps.shopify.db.CartDataHelper
import ecommerce.privaza.shopify.apirequest.JsonPostRequest
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import privaza.android.baselib.callbacks.TaskCallback
import privaza.android.baselib.model.ProductModel
import privaza.android.baselib.model.ShoppingCartItem
import privaza.android.baselib.model.Variant
import privaza.android.baselib.prefs.AppConfig
import privaza.android.baselib.prefs.SecurePrefs

// The platform's cart sync (update_metafields / get_metafields) as the app runs it, against the backend stand-in.
@RunWith(RobolectricTestRunner::class)
class CartSyncTest {

    private val context = RuntimeEnvironment.getApplication()
    private val db = CartDataHelper.getInstance(context)
    private val prefs = SecurePrefs(context, context.packageName)
    private val backend = PlatformBackend(0)
    /**
     * The field is set with a null receiver, so it is static; isAccessible lets the test write it.
     */
    private val customerField = SDKUtility::class.java.getDeclaredField("customer").apply { isAccessible = true }

    @Before
    fun signIn() {
        AppConfig.ServerConfig.baseUrl = backend.baseUrl()
        AppConfig.clientBasicInfo.myshopify_domain = "acme.myshopify.com"
        // The customer id 7001 matches the customer_id posted directly in the stale-version test,
        // so both writes reach the same server cart.
        customerField.set(null, Customer("7001", null, null, null, "ann.lee@example.com", null, null, null, null))
        // CartDataHelper.getInstance returns a shared instance, so items from an earlier test
        // would otherwise still be in the cart.
        db.deleteAllCartItems()
    }

    @After
    fun signOut() {
        customerField.set(null, null)
        // The clearing test turns sync on, and it must not stay on for the tests that follow.
        AppConfig.CartState.isCartSyncEnabled = false
        backend.stop()
    }

    /**
     * One product with a single variant 2001 priced 20; variant_id selects that variant, and only
     * the quantity differs between calls.
     */
    private fun tote(quantity: Int) = ShoppingCartItem().apply {
        product = ProductModel().apply {
            product_id = "1001"; title = "Canvas Tote"
            variantList = arrayListOf(Variant().apply { variants_Id = "2001"; title = "Natural"; price = 20f })
        }
        variant_id = "2001"
        this.quantity = quantity
    }

    /**
     * Acts as a second device: with version 0 and an empty table, whatever the fetch returns can
     * only have come from the server.
     */
    private fun fetchOnAnotherDevice(): String {
        prefs.putInt("cart_syncversion", 0)
        db.deleteAllCartItems()
        return CartSyncFetcher(context, "cart").fetchMetafields().blockingFirst()
    }

    @Test
    fun syncsTheCartThatAnotherDeviceThenFetches() {
        db.add(tote(2))
        var answer: Any? = null
        // The same callback receives success and failure, so the loop below ends either way and
        // the assert then checks the content.
        CartSyncManager.syncCart(context, object : TaskCallback {
            override fun onTaskCompleted(response: Any) { answer = response }
            override fun onTaskFailed(response: Any) { answer = response }
        })
        while (answer == null) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) } // the answer comes on the main thread
        // The first upload to an empty server cart is answered with version 1.
        assertEquals(1, JSONObject(answer as String).getInt("version"))
        val cart = JSONArray(fetchOnAnotherDevice())
        // The variant price of 20 comes back from the server as 2000 in final_price.
        assertEquals(2000, cart.getJSONObject(0).getJSONObject("details").getInt("final_price"))
        // The fetch refills the emptied table from the server's cart, so the item returns with the
        // same title, variant and quantity.
        assertEquals(listOf("Canvas Tote 2001 x2"), db.items().map { "${it.product.title} ${it.variant_id} x${it.quantity}" })
        // fetchOnAnotherDevice set the version to 0, so this 1 was written by the fetch from the
        // server's answer.
        assertEquals(1, prefs.getInt("cart_syncversion", 0))
    }

    @Test
    fun aStaleVersionRebuildsTheLocalCartFromTheServers() {
        val mug = JSONObject().put("product_id", "1002").put("variant_id", "2003").put("quantity", 3)
        // Puts version 5 on the server directly, as another device would, with a cart holding only
        // the mug.
        val newer = JSONObject().put("store_url", "acme.myshopify.com").put("customer_id", "7001").put("version", 5).put("to_update", JSONArray().put(mug))
        JsonPostRequest(backend.baseUrl() + "api/mobile/update_metafields", newer, JSONObject()).post().blockingFirst()
        db.add(tote(1))
        // The local version is below the server's 5, so the update does not overwrite the server:
        // the local tote is replaced by the server's mug line and version 5 is adopted.
        CartMetafieldsUpdater(context, db.items()).updateMetafields().blockingFirst()
        assertEquals(listOf("2003 x3"), db.items().map { "${it.variant_id} x${it.quantity}" })
        assertEquals(5, prefs.getInt("cart_syncversion", 0))
    }

    @Test
    fun clearingTheCartSyncsAnEmptyCart() {
        prefs.putInt("cart_syncversion", 0)
        // Version 0 plus sync enabled lets the sync after clearing be seen as a version change.
        AppConfig.CartState.isCartSyncEnabled = true
        db.add(tote(1))
        CartClearer(context, false).observeClear().blockingFirst()
        // The sync after clearing finishes on its own thread, so the test waits at most 50 × 100
        // ms = 5 s for the version to leave 0.
        repeat(50) { if (prefs.getInt("cart_syncversion", 0) == 0) Thread.sleep(100) }
        // The server now holds an empty JSON array for the cart.
        assertEquals("[]", fetchOnAnotherDevice())
    }
}
