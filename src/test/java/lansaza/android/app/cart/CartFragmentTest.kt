package lansaza.android.app.cart

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import backend.PlatformBackend
import com.google.android.material.bottomnavigation.BottomNavigationView
import ecommerce.plobalapps.shopify.buy3.model.Checkout
import ecommerce.plobalapps.shopify.common.CartService
import ecommerce.plobalapps.shopify.db.CartDataHelper
import kotlinx.coroutines.runBlocking
import lansaza.android.app.MainMenuTypeThree
import lansaza.android.app.MyApplication
import lansaza.android.app.R
import lansaza.android.app.activities.LoginActivity
import lansaza.android.app.background.HostService
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import privaza.android.baselib.model.LocalCart
import privaza.android.baselib.prefs.AppConfig
import privaza.android.baselib.prefs.CartItemHelper
import privaza.android.baselib.prefs.LocalStorage
import java.net.URL

// The cart tab of the home, against the storefront and backend stand-ins.
@RunWith(RobolectricTestRunner::class)
class CartFragmentTest {

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var backend: PlatformBackend
    private lateinit var home: MainMenuTypeThree
    private lateinit var cart: CartFragment

    @Before
    fun start() {
        emptyCart()
        backend = PlatformBackend(0)
        AppConfig.ServerConfig.baseUrl = backend.baseUrl()
    }

    @After
    fun stop() {
        backend.stop()
        emptyCart()
    }

    // The local cart is the process's: no cart (id) of another test is carried over.
    private fun emptyCart() {
        CartItemHelper.clearLocalCart(LocalCart.getInstance())
        LocalCart.getInstance().cartID = ""
        CartDataHelper.getInstance(app).deleteAllCartItems()
        Checkout.setDiscount(null)
        AppConfig.applied_coupon_code = ""
        AppConfig.Favorites.loginRequired = false
    }

    private fun waitFor(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < deadline)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** Adds the lines as the app does (CartService), then opens the home's cart tab. */
    private fun openCart(vararg lines: Pair<String, Int>) {
        runBlocking {
            val service = CartService(app)
            for ((variant, quantity) in lines) service.addItem(service.fetchProductByVariantId(variant, LinkedHashMap(), quantity, "")!!, false)
        }
        val service = Robolectric.setupService(HostService::class.java)
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, HostService::class.java), service.onBind(Intent()))
        home = Robolectric.buildActivity(MainMenuTypeThree::class.java).setup().get()
        // After the app's own load at start (which may have found another backend on its port).
        MyApplication.getInstance().saveShopConfig(JSONObject(URL(backend.baseUrl() + "api/mobile/config").readText()))
        home.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.tab_cart
        shadowOf(Looper.getMainLooper()).idle()
        cart = home.supportFragmentManager.findFragmentById(R.id.main_container) as CartFragment
    }

    private fun list() = home.findViewById<RecyclerView>(R.id.cart_items_list)

    private fun rows(): List<String> = (0 until list().childCount).map { list().getChildAt(it) }.filter { it.findViewById<View>(R.id.txt_product_title) != null }
        .map { it.findViewById<TextView>(R.id.txt_product_title).text.toString() + " " + it.findViewById<TextView>(R.id.txt_price).text + " " + it.findViewById<TextView>(R.id.txt_quantity).text }

    private fun text(id: Int) = home.findViewById<TextView>(id).text.toString()

    private fun summary() = (0 until home.findViewById<android.view.ViewGroup>(R.id.layout_order_details).childCount)
        .map { home.findViewById<android.view.ViewGroup>(R.id.layout_order_details).getChildAt(it) }
        .joinToString { it.findViewById<TextView>(R.id.txt_title).text.toString() + " " + it.findViewById<TextView>(R.id.txt_value).text }

    @Test
    fun showsTheLinesTheirPricesAndTheOrderSummary() {
        openCart("2001" to 2, "2003" to 1)
        waitFor("the lines") { rows().size == 2 }
        assertEquals(listOf("Canvas Tote $20.00 Quantity: 2", "Ceramic Mug $12.50 Quantity: 1"), rows())
        // Totes at 20 (25 before sale) x2 and a mug at 12.50; tax 8% of 52.50.
        assertEquals("Subtotal $62.50, Discount $10.00, Tax $4.20", summary())
        assertEquals("$56.70", text(R.id.txt_order_total))
        assertEquals("3 items", text(R.id.txt_items_count))
    }

    @Test
    fun plusAndMinusChangeALineAndRemoveTakesItOut() {
        openCart("2001" to 2, "2003" to 1)
        waitFor("the lines") { rows().size == 2 }
        list().getChildAt(0).findViewById<View>(R.id.img_plus).performClick()
        waitFor("the new quantity") { rows().firstOrNull() == "Canvas Tote $20.00 Quantity: 3" }
        list().getChildAt(1).findViewById<View>(R.id.img_minus).performClick()
        waitFor("the mug removed") { rows() == listOf("Canvas Tote $20.00 Quantity: 3") }
        assertEquals(listOf(3), CartService(app).getShoppingCartItems().map { it.quantity })
    }

    @Test
    fun aValidCodeShowsItsAmountAndAnUnknownOneTheError() {
        openCart("2001" to 2, "2003" to 1)
        waitFor("the lines") { rows().size == 2 }
        home.findViewById<View>(R.id.layout_coupon).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val sheet = cart.childFragmentManager.findFragmentByTag("CarPg-") as CartEventBus
        fun apply(code: String) {
            sheet.requireDialog().findViewById<EditText>(R.id.coupon_code).setText(code)
            sheet.requireDialog().findViewById<View>(R.id.coupon_apply).performClick()
        }
        apply("NOSUCHCODE")
        waitFor("the error") { sheet.requireDialog().findViewById<View>(R.id.coupon_error).isShown }
        apply("SAVE10")
        waitFor("the discount") { home.findViewById<View>(R.id.txt_coupon_message).isShown }
        assertEquals("You save $5.25", text(R.id.txt_coupon_message))
        assertTrue(text(R.id.txt_applied_coupon).startsWith("SAVE10"))
        assertTrue(!sheet.isAdded)
    }

    @Test
    fun anEmptyCartShowsTheEmptyState() {
        openCart()
        waitFor("the empty state") { home.findViewById<View>(R.id.empty_state_container).isShown }
        assertEquals(app.getString(R.string.shopping_cart_is_empty), text(R.id.empty_message_text))
        assertEquals(app.getString(R.string.continue_shopping), text(R.id.action_button_view))
    }

    @Test
    fun moveToFavouritesSendsTheWishlistRequestOrAsksForLogin() {
        openCart("2001" to 2, "2003" to 1)
        waitFor("the lines") { rows().size == 2 }
        val items = CartService(app).getShoppingCartItems()
        AppConfig.Favorites.loginRequired = true
        cart.onSaveForLater(items[1])
        assertEquals(LoginActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
        AppConfig.Favorites.loginRequired = false
        cart.onSaveForLater(items[1])
        waitFor("the mug in the wishlist") { LocalStorage.getInstance(app).getWishlistIndex(items[1].product, "2003") == 0 }
        waitFor("the mug out of the cart") { rows() == listOf("Canvas Tote $20.00 Quantity: 2") }
    }
}
