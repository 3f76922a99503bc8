/*
 * Drives the home activity's my-orders tab under Robolectric against a local backend. Setup points
 * the server config at the backend, saves the shop config it serves, binds HostService and selects
 * the orders tab, which while signed out starts the sign-in screen. signIn completes that screen
 * and hands its result back to home, then waits for the order list; details and tapAction use that
 * list to open an order and press its action buttons. The customer, login flag and carts are
 * shared static state, so stop resets them after each test and the next test starts signed out
 * with an empty cart.
 */
package lansaza.android.app.fragments

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import backend.PlatformBackend
import com.google.android.material.bottomnavigation.BottomNavigationView
import ecommerce.plobalapps.shopify.common.SDKUtility
import ecommerce.plobalapps.shopify.db.CartDataHelper
import lansaza.android.app.MainMenuTypeThree
import lansaza.android.app.MyApplication
import lansaza.android.app.R
import lansaza.android.app.activities.LoginActivity
import lansaza.android.app.activities.MainActivityContainer
import lansaza.android.app.activities.MyOrdersDetailsActivity
import lansaza.android.app.background.HostService
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import privaza.android.baselib.model.LocalCart
import privaza.android.baselib.prefs.AppConfig
import privaza.android.baselib.prefs.CartItemHelper
import privaza.android.baselib.prefs.SecurePrefs
import java.net.URL

// My orders from the home tab, signed in through the sign-in screen, and an order's details.
@RunWith(RobolectricTestRunner::class)
class MyOrdersFragmentTest {

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var backend: PlatformBackend
    private lateinit var home: MainMenuTypeThree

    @Before
    fun openMyOrders() {
        backend = PlatformBackend(0)
        // Set before the config fetch and before home is built, so every request made while the
        // app starts goes to this backend.
        AppConfig.ServerConfig.baseUrl = backend.baseUrl()
        // Reads the config over HTTP and saves it in the application before any screen reads it.
        MyApplication.getInstance().saveShopConfig(JSONObject(URL(backend.baseUrl() + "api/mobile/config").readText()))
        val service = Robolectric.setupService(HostService::class.java)
        // Robolectric connects a bindService call only to a binder registered this way, so without
        // this the app could not reach HostService.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, HostService::class.java), service.onBind(Intent()))
        home = Robolectric.buildActivity(MainMenuTypeThree::class.java).setup().get()
        home.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.tab_my_orders
        // Selecting the tab queues work on the main looper. Idling runs it, so the orders fragment
        // is attached, and has asked for sign-in, before the test body starts.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @After
    fun stop() {
        backend.stop()
        // These are singletons and static flags that outlive a test. Clearing them keeps the next
        // test signed out with an empty cart, which openMyOrders assumes.
        SDKUtility.setCustomer(null)
        AppConfig.SessionConfig.isShopifyLogin = false
        CartDataHelper.getInstance(app).deleteAllCartItems()
        CartItemHelper.clearLocalCart(LocalCart.getInstance())
        LocalCart.getInstance().cartID = ""
    }

    /**
     * Checks done every 10 ms and runs queued main-looper tasks between checks, so callbacks
     * posted by background work are delivered. After 10 seconds it returns without failing, and
     * the caller's next assertion reports the failure.
     */
    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /** Signs in on the screen my orders asked for and hands its answer back; the list of orders. */
    private fun signIn(password: String = "tote-lover"): RecyclerView {
        // nextStartedActivity also removes the intent from the queue, so the same intent is not
        // picked up again later.
        val asked = shadowOf(home).nextStartedActivity
        val login = Robolectric.buildActivity(LoginActivity::class.java, asked).setup().get()
        login.findViewById<EditText>(R.id.login_email).setText("ann.lee@example.com")
        login.findViewById<EditText>(R.id.login_password).setText(password)
        login.findViewById<TextView>(R.id.login_button).performClick()
        // Success finishes the login screen and a refusal fills the error text; either one ends
        // the wait.
        waitFor { login.isFinishing || login.findViewById<TextView>(R.id.login_error).text.isNotEmpty() }
        // Delivers the login's result code and data to home as if the sign-in screen had returned;
        // this is what lets the orders tab load the list.
        shadowOf(home).receiveResult(asked, shadowOf(login).resultCode, shadowOf(login).resultIntent)
        val list = home.findViewById<RecyclerView>(R.id.ordersRecyclerView)
        // The adapter is null until the orders arrive, and the `?: 0` counts that case as empty.
        waitFor { (list.adapter?.itemCount ?: 0) > 0 }
        return list
    }

    /**
     * The `!!` fails the test if the adapter holds no order list.
     */
    private fun orders(list: RecyclerView) = (list.adapter as MyOrdersFragment.OrdersAdapter).orders!!

    /** Opens the order in row [row]; the details screen once it has bound the order. */
    private fun details(list: RecyclerView, row: Int): ActivityController<MyOrdersDetailsActivity> {
        // Only rows that are laid out have view holders. Scrolling and then idling keeps
        // findViewHolderForAdapterPosition from returning null.
        list.scrollToPosition(row)
        shadowOf(Looper.getMainLooper()).idle()
        list.findViewHolderForAdapterPosition(row)!!.itemView.performClick()
        // Under Robolectric the click only records the started intent. Building the details
        // activity from that intent is what actually opens the screen.
        val screen = Robolectric.buildActivity(MyOrdersDetailsActivity::class.java, shadowOf(home).nextStartedActivity).setup()
        // A non-null adapter on the option list marks that the screen has bound the order.
        waitFor { screen.get().findViewById<RecyclerView>(R.id.option_listview).adapter != null }
        return screen
    }

    /**
     * Clicks the first laid-out child whose repeat-order text equals label. buttons defaults to
     * the screen's action list, but a test can pass another list, such as a fulfillment's. `first`
     * throws if no child matches.
     */
    private fun tapAction(screen: MyOrdersDetailsActivity, label: String, buttons: RecyclerView = screen.findViewById(R.id.option_listview)) {
        // A RecyclerView with no size creates no children. Measuring it and laying it out at
        // 1000x200 makes its action rows exist so they can be found.
        buttons.measure(0, 0)
        buttons.layout(0, 0, 1000, 200)
        (0 until buttons.childCount).map { buttons.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.textview_repeat_order).text.toString() == label }.performClick()
    }

    @Test
    fun signedOutItAsksForSignInThenListsAndPagesTheOrders() {
        // The tab has already queued the sign-in screen. peek leaves it in the queue for signIn to
        // take.
        assertEquals(LoginActivity::class.java.name, shadowOf(home).peekNextStartedActivity().component!!.className)
        val list = signIn()
        assertEquals("ann.lee@example.com", SDKUtility.getCustomer().email)
        // The first page holds ten orders, newest first: 1011 down to 1002.
        assertEquals((1011 downTo 1002).toList(), orders(list).map { it.orderNumber })
        // Row 10 lies past the ten loaded rows, so scrolling there loads the next page, which adds
        // one order, 1001.
        list.scrollToPosition(10)
        waitFor { orders(list).size == 11 }
        assertEquals(1001, orders(list)[10].orderNumber)
        // Row 11 is the end row, shown once no further orders come.
        list.scrollToPosition(11)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(app.getString(R.string.no_more_order),
            list.findViewById<TextView>(R.id.home_screen_collections_popular_product_ends_textview).text)
    }

    @Test
    fun aWrongPasswordIsRefused() {
        // Takes the queued sign-in intent directly, because signIn would wait for an order list
        // that a refused login never loads.
        val login = Robolectric.buildActivity(LoginActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        assertEquals(android.view.View.GONE, login.findViewById<TextView>(R.id.login_guest).visibility) // no guest checkout asked for
        login.findViewById<EditText>(R.id.login_password).setText("nope")
        login.findViewById<TextView>(R.id.login_button).performClick()
        waitFor { login.findViewById<TextView>(R.id.login_error).text.isNotEmpty() }
        assertEquals("Unidentified customer", login.findViewById<TextView>(R.id.login_error).text.toString())
        assertEquals(null, SDKUtility.getCustomer())
    }

    @Test
    fun anOrderShowsItsLinesAndTotalAndReordersThem() {
        // Row 9 is order 1002, the last of the first page.
        val screen = details(signIn(), 9).get()
        assertEquals("Order #1002", screen.findViewById<TextView>(R.id.text_order_number).text.toString())
        assertEquals("$34.56", screen.findViewById<TextView>(R.id.text_order_total).text.toString())
        val lines = screen.findViewById<LinearLayout>(R.id.linear_order_item_container)
        assertEquals("Quantity: 2", lines.findViewById<TextView>(R.id.textview_quantity).text.toString())
        tapAction(screen, "Reorder")
        // Reorder writes the order's single line into the cart database: variant 2004, quantity 2.
        assertEquals(mapOf("2004" to 2), CartDataHelper.getInstance(app).items().associate { it.variant_id to it.quantity })
        val cart = shadowOf(screen).nextStartedActivity
        // The cart opens as a container intent whose feature_details JSON names container 2.
        assertEquals("2", JSONObject(cart.getStringExtra("feature_details")!!).getString("container_id"))
        val page = Robolectric.buildActivity(MainActivityContainer::class.java, cart).setup().get()
        // Before the cart page shows its line, the safe calls produce "null" text. The wait
        // compares the title and quantity joined by a space.
        val line = { page.findViewById<TextView>(R.id.txt_product_title)?.text.toString() + " " + page.findViewById<TextView>(R.id.txt_quantity)?.text }
        waitFor { line() == "House Coffee Beans Quantity: 2" }
        assertEquals("House Coffee Beans Quantity: 2", line())
    }

    @Test
    fun anActionThatAsksForARefreshFetchesTheOrderAgain() {
        val controller = details(signIn(), 9)
        // The bound order object is kept so a refetch can be detected by identity.
        val shown = controller.get().order
        tapAction(controller.get(), "Cancel")
        val link = shadowOf(controller.get()).nextStartedActivity
        assertEquals(MainActivityContainer::class.java.name, link.component!!.className)
        val page = JSONObject(link.getStringExtra("feature_details")!!)
        // The cancel link is built from the backend URL, the order name with '#' encoded as %23,
        // and the customer's email.
        assertEquals(backend.baseUrl() + "orders/cancel?order=%231002&email=ann.lee@example.com",
            page.getJSONObject("elements_json").getString("webview_url"))
        // Pausing and then resuming the screen, as coming back from the web page would, makes it
        // fetch the order again.
        controller.pause().resume()
        // Identity is compared, not equality, because the refetched order is a new object with the
        // same number.
        waitFor { controller.get().order !== shown }
        assertNotSame(shown, controller.get().order)
        assertEquals(1002, controller.get().order!!.orderNumber)
    }

    @Test
    fun withTheCurrencyShownTheRowAndTheOrderShowTheShopsCurrency() {
        signIn()
        // The flag is set after sign-in. The tab is switched away and back, and the list awaited
        // again, so the orders are shown with the flag in place.
        SecurePrefs(app, app.packageName).putBoolean(app.getString(R.string.tag_shopify_currency), true)
        val tabs = home.findViewById<BottomNavigationView>(R.id.bottom_navigation)
        tabs.selectedItemId = R.id.tab_notifications
        tabs.selectedItemId = R.id.tab_my_orders
        shadowOf(Looper.getMainLooper()).idle()
        val list = home.findViewById<RecyclerView>(R.id.ordersRecyclerView)
        waitFor { (list.adapter?.itemCount ?: 0) > 0 }
        list.scrollToPosition(9)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("$34.56", list.findViewHolderForAdapterPosition(9)!!.itemView.findViewById<TextView>(R.id.textview_order_total).text.toString())
        val screen = details(list, 9).get()
        assertEquals("$34.56", screen.findViewById<TextView>(R.id.text_order_total).text.toString())
    }

    @Test
    fun aFulfilledOrderShowsItsLinesTracksAndReordersOnce() {
        // One enabled action whose URL holds REPLACE_ORDER_ID; the assertion below expects it
        // replaced with 9001.
        SecurePrefs(app, app.packageName).putString("fulfillment_actions", JSONArray().put(JSONObject().put("enabled", true)
            .put("label", "Track shipment").put("link_type", "webview")
            .put("script", JSONObject().put("url", "https://track.example/status?order=REPLACE_ORDER_ID"))).toString())
        val list = signIn()
        list.scrollToPosition(10)
        // Order 1001 is on the second page, so the test scrolls to row 10 and waits for it.
        waitFor { orders(list).size == 11 }
        val order = orders(list)[10]
        // Its fulfillment's button opens the configured page.
        var screen = details(list, 10).get()
        // A lambda, so it reads whichever screen the var holds when it is called.
        val lines = { screen.findViewById<LinearLayout>(R.id.linear_order_item_container) }
        // A fulfillment's buttons sit in their own option list inside the item container, not in
        // the screen's list.
        tapAction(screen, "Track shipment", lines().findViewById(R.id.option_listview))
        assertEquals("https://track.example/status?order=9001", JSONObject(shadowOf(screen).nextStartedActivity
            .getStringExtra("feature_details")!!).getJSONObject("elements_json").getString("webview_url"))
        // Partly fulfilled: the mug not yet, the totes in full; reordered, each comes once.
        order.fulfillmentStatus = "PARTIALLY_FULFILLED"
        // The order is edited in place in the adapter, so reopening row 10 carries the change.
        // Summing quantities per variant makes a line added twice show up as a wrong count.
        order.fulfillments[0].lineItems.removeAll { it.variantId == "2003" }
        screen = details(list, 10).get()
        tapAction(screen, "Reorder")
        assertEquals(mapOf("2001" to 2, "2003" to 1),
            CartDataHelper.getInstance(app).items().groupBy { it.variant_id }.mapValues { (_, items) -> items.sumOf { it.quantity } })
        // Fulfilled without a fulfillment: its lines show.
        order.fulfillmentStatus = "FULFILLED"
        // With no fulfillment to group them, both of the order's lines are still shown directly in
        // the container.
        order.fulfillments.clear()
        screen = details(list, 10).get()
        assertEquals(2, lines().childCount)
    }
}
