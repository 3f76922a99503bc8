/*
 * Checks the order confirmation page that MainActivityContainer shows after a checkout, against a
 * local backend. checkout builds a real cart through CartService with two variants and the SAVE10
 * code and records its id in AppConfig. When paid, it pays through WebCheckout, which returns the
 * order id. open then builds the container with the extras a checkout return carries. Tests wait
 * either on views or on the backend's recorded events. stop clears the checkout id, the completion
 * flag and the SDK and local carts, which all tests share.
 */
package lansaza.android.app.fragments

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import backend.PlatformBackend
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.shopify.buy3.WebCheckout
import ecommerce.plobalapps.shopify.buy3.executors.AppExecutors
import ecommerce.plobalapps.shopify.buy3.model.Checkout
import ecommerce.plobalapps.shopify.buy3.model.Customer
import ecommerce.plobalapps.shopify.buy3.requests.OrderDetailsRequest
import ecommerce.plobalapps.shopify.common.CartService
import ecommerce.plobalapps.shopify.common.SDKUtility
import ecommerce.plobalapps.shopify.db.CartDataHelper
import kotlinx.coroutines.runBlocking
import lansaza.android.app.MainMenuTypeThree
import lansaza.android.app.MyApplication
import lansaza.android.app.R
import lansaza.android.app.activities.MainActivityContainer
import lansaza.android.app.background.HostService
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import privaza.android.baselib.model.LocalCart
import privaza.android.baselib.model.PaymentOptionsModel
import privaza.android.baselib.model.ProductModel
import privaza.android.baselib.model.ShoppingCartItem
import privaza.android.baselib.prefs.AppConfig
import privaza.android.baselib.prefs.CartItemHelper
import java.net.URL

// The order confirmation as the checkout's container shows it, for a cart made through CartService
// and paid (or not) in the storefront stand-in's web checkout.
@RunWith(RobolectricTestRunner::class)
class OrderConfirmationTest {

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var backend: PlatformBackend

    @Before
    fun start() {
        backend = PlatformBackend(0)
        // Set before the config fetch so that every later request reaches this backend.
        AppConfig.ServerConfig.baseUrl = backend.baseUrl()
        MyApplication.getInstance().saveShopConfig(JSONObject(URL(backend.baseUrl() + "api/mobile/config").readText()))
        val service = Robolectric.setupService(HostService::class.java)
        // Without this binder, the app's bindService call would not connect to HostService under
        // Robolectric.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, HostService::class.java), service.onBind(Intent()))
    }

    @After
    fun stop() {
        backend.stop()
        // The checkout id, completion flag and SDK cart state are static. Resetting them keeps one
        // test's checkout out of the next test.
        AppConfig.checkoutId = ""
        AppConfig.isCheckoutCompleted = false
        SDKUtility.getInstance(app).run { clearCheckOut(); clearWebCheckoutdata(); clearCart() }
        CartItemHelper.clearLocalCart(LocalCart.getInstance())
    }

    /** Two totes and a mug with SAVE10: 52.50 - 5.25, 8% tax 3.78, shipping 5.00. The order's id, or "" unpaid. */
    private fun checkout(paid: Boolean): String = runBlocking {
        fun item(variant: String, quantity: Int) = ShoppingCartItem().apply {
            // Variant 2003 belongs to product 1002; the other variant belongs to product 1001.
            product = ProductModel().apply { product_id = if (variant == "2003") "1002" else "1001" }
            variant_id = variant
            this.quantity = quantity
            isAvailableForSale = true
            cartLineItemId = ""
        }
        val service = CartService(app)
        // The cast fails the test if cart creation returns anything other than a Checkout.
        val cart = service.executeCreateCart(listOf(item("2001", 2), item("2003", 1))) as Checkout
        service.executeCartCouponUpdate(cart.id, listOf("SAVE10"))
        AppConfig.checkoutId = cart.id
        // Pays as a guest and passes the backend's order-creation webhook address along with the
        // payment.
        if (paid) WebCheckout.pay(cart.id, "guest@example.com", backend.baseUrl() + "api/mobile/webhooks/orders_create") else ""
    }

    /** The container as the checkout's return opens it. */
    private fun open(orderId: String) = Robolectric.buildActivity(MainActivityContainer::class.java,
        Intent(app, MainActivityContainer::class.java)
            .putExtra("feature_details", JSONObject().put("container_id", "1").toString())
            .putExtra("orderId", orderId).putExtra("payment_amount", 56.03f)
            .putExtra(app.getString(R.string.tag_payment_model), PaymentOptionsModel().apply { name = "Other"; id = "other" })
            .putExtra(app.getString(R.string.tag_is_from_buy_now), false)).setup()

    /**
     * Idles, then sleeps, until the condition holds or 10 seconds pass. Unlike a plain wait, it
     * then asserts the condition, so a timeout fails right here.
     */
    private fun idleUntil(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertTrue(condition())
    }

    private fun paidPage(): MainActivityContainer {
        val page = open(checkout(true)).get()
        // A non-empty order number shows that the page has loaded the paid order.
        idleUntil { page.findViewById<TextView>(R.id.tvOrderNumber).text.isNotEmpty() }
        return page
    }

    private fun MainActivityContainer.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun paidCheckoutShowsTheOrderSummary() {
        val page = paidPage()
        assertEquals(2, page.findViewById<RecyclerView>(R.id.rvOrderItems).adapter!!.itemCount)
        // Worked totals: subtotal 52.50, minus 10% = 5.25, leaves 47.25. Tax of 8% on 47.25 is
        // 3.78, and shipping is 5.00. The total, 47.25 + 3.78 + 5.00 = 56.03, matches the
        // payment_amount that open passes.
        assertEquals(listOf("$52.50", "-$5.25", "$3.78", "$5.00", "$56.03"),
            listOf(R.id.tvSubtotal, R.id.tvDiscount, R.id.tvTax, R.id.tvShippingPrice, R.id.tvTotal).map { page.text(it) })
        // The backend assigns the order number, so only its form is checked.
        assertTrue(page.text(R.id.tvOrderNumber).matches(Regex("Order number 10\\d\\d")))
        assertEquals("Thank you!", page.text(R.id.tvThankYou))
        // The success event reaches the backend asynchronously, so it is awaited after the views
        // are checked.
        idleUntil { backend.events.any { it.contains("\"Payment successful\"") } }
    }

    @Test
    fun unpaidCheckoutShowsTheFailurePage() {
        checkout(false)
        // The cart exists but was never paid, so the page opens with an empty order id, which
        // leads to the failure page.
        val page = open("").get()
        idleUntil { page.supportActionBar!!.title == "Payment failed" }
        assertEquals(View.GONE, page.findViewById<View>(R.id.layoutOrderItems).visibility)
        idleUntil { backend.events.any { it.contains("payment_fail") } }
    }

    @Test
    fun viewOrderOpensTheOrderDetails() {
        val page = paidPage()
        page.findViewById<View>(R.id.btnViewOrder).performClick()
        idleUntil { shadowOf(page).peekNextStartedActivity() != null }
        val details = shadowOf(page).nextStartedActivity
        assertEquals("lansaza.android.app.activities.MyOrdersDetailsActivity", details.component!!.className)
        // The Customer.Order passed as extra_details must carry the number the page shows.
        assertEquals(page.text(R.id.tvOrderNumber), "Order number " + details.getParcelableExtra<Customer.Order>("extra_details")!!.orderNumber)
        assertEquals(app.getString(R.string.order_confirmation_screen), details.getStringExtra("source_screen"))
    }

    @Test
    fun closingClearsTheCheckoutAndTheCart() {
        // Puts variant 2003 into the cart first, so there is something for closing the page to
        // clear.
        runBlocking { CartService(app).run { addItem(fetchProductByVariantId("2003", LinkedHashMap(), 2, "")!!, false) } }
        val controller = open(checkout(true))
        idleUntil { controller.get().findViewById<TextView>(R.id.tvOrderNumber).text.isNotEmpty() }
        controller.get().findViewById<View>(R.id.btnContinueShopping).performClick()
        assertEquals(MainMenuTypeThree::class.java.name, shadowOf(controller.get()).nextStartedActivity.component!!.className)
        // Continue shopping starts home, but the cart database is emptied asynchronously, hence
        // the wait.
        idleUntil { CartDataHelper.getInstance(app).items().isEmpty() }
        controller.destroy()
        // These are checked only after destroy, the point by which the checkout and cart must be
        // null.
        assertNull(SDKUtility.getInstance(app).checkoutNew)
        assertNull(SDKUtility.getInstance(app).cart)
        // A fresh home whose cart tab shows its empty state confirms that the app now sees no
        // cart.
        val home = Robolectric.buildActivity(MainMenuTypeThree::class.java).setup().get()
        home.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.tab_cart
        idleUntil { home.findViewById<View>(R.id.empty_state_container)?.isShown == true }
    }

    @Test
    fun sheetShowsTheSameTotalsForACheckoutPassedIn() {
        val page = paidPage()
        // Fetches the checkout again by the order id the SDK kept, so the sheet receives the same
        // data by a separate path.
        val checkout = OrderDetailsRequest(AppExecutors.getInstance(), SDKUtility.graphClient(), app, "test")
            .fetchCheckout(SDKUtility.getInstance(app).orderId)
        val totals = listOf(R.id.tvItemsSubtotal, R.id.tvTax, R.id.tvShippingPrice, R.id.tvTotal)
        val shown = totals.map { page.text(it) }
        OrderConfirmationSheet(checkout).show(page.supportFragmentManager, "sheet")
        shadowOf(Looper.getMainLooper()).idle()
        val sheet = (page.supportFragmentManager.findFragmentByTag("sheet") as OrderConfirmationSheet).requireView()
        // The sheet uses the same view ids as the page, so one id list reads both.
        assertEquals(shown, totals.map { sheet.findViewById<TextView>(it).text.toString() })
    }
}
