/*
 * Drives the home screen's cart tab end to end under Robolectric, with a local PlatformBackend
 * answering the app's platform and storefront requests. Each test starts from an empty
 * process-wide cart, a fresh backend and a bound HostService, then fills the cart through
 * CartService. openCart builds the home, forces the cart layout and opens the tab. The tests then
 * click views and the footer's JavaScript bridge, and polling with waitFor lets main-looper work
 * and background requests finish. placeOrder follows the flow into sign-in and the web checkout,
 * and the checkout tests check what reached the checkout, the order and the thank-you screens.
 */
package lansaza.android.app.cart

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import android.app.Activity
import android.view.ViewGroup
import android.webkit.WebView
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.widget.CheckBox
import lansaza.android.app.activities.GuestLoginActivity
import lansaza.android.app.activities.LoginRegisterActivity
import privaza.android.baselib.prefs.SecurePrefs
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import android.view.inputmethod.EditorInfo
import privaza.android.baselib.model.IntegrationsModel
import privaza.android.baselib.model.integrations.CartLocalDeliveryModel
import backend.PlatformBackend
import com.shopify.buy3.WebCheckout
import ecommerce.plobalapps.shopify.common.SDKUtility
import lansaza.android.app.activities.MainActivityContainer
import lansaza.android.app.activities.OnePageCheckoutActivity
import privaza.android.baselib.model.AddressModel
import com.google.android.material.bottomnavigation.BottomNavigationView
import ecommerce.plobalapps.shopify.api.CheckoutTask
import ecommerce.plobalapps.shopify.buy3.model.Checkout
import privaza.android.baselib.callbacks.TaskCallback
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
import ecommerce.privaza.shopify.apirequest.JsonPostRequest
import privaza.android.baselib.prefs.AppManager
import java.net.URL

// The cart tab of the home, against the storefront and backend stand-ins.
@RunWith(RobolectricTestRunner::class)
class CartFragmentTest {

    /**
     * The one application object of the Robolectric run; the cart singletons reset in emptyCart
     * live as long as it does.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A new backend per test, created in start and stopped in stop.
     */
    private lateinit var backend: PlatformBackend
    /**
     * Set by openCart; every view lookup below goes through this activity, so openCart must run
     * first in each test.
     */
    private lateinit var home: MainMenuTypeThree
    /**
     * The fragment found in the home's main container once the cart tab is selected; tests call
     * its methods directly.
     */
    private lateinit var cart: CartFragment

    @Before
    fun start() {
        // Runs before the backend exists so that nothing from an earlier test is loaded against
        // the new one.
        emptyCart()
        backend = PlatformBackend(0)
        // Points the app's platform requests at this test's backend; it must be set before the
        // home is built in openCart.
        AppConfig.ServerConfig.baseUrl = backend.baseUrl()
        val service = Robolectric.setupService(HostService::class.java)
        // Makes every bindService to HostService receive this service's binder, so the app's host
        // calls run in-process.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, HostService::class.java), service.onBind(Intent()))
    }

    @After
    fun stop() {
        // Stopped before emptyCart, so any request still running after the test reaches no
        // backend.
        backend.stop()
        emptyCart()
    }

    // The local cart is the process's: no cart (id) of another test is carried over.
    private fun emptyCart() {
        // Clears the lines, the cart id, the stored cart rows, the discount, the coupon, the login
        // flags, the customer and the pending checkout. All of these are process statics, so a
        // test's result could otherwise depend on the test before it.
        CartItemHelper.clearLocalCart(LocalCart.getInstance())
        LocalCart.getInstance().cartID = ""
        CartDataHelper.getInstance(app).deleteAllCartItems()
        Checkout.setDiscount(null)
        AppConfig.applied_coupon_code = ""
        AppConfig.Favorites.loginRequired = false
        SDKUtility.setCustomer(null)
        AppConfig.SessionConfig.isShopifyLogin = false
        SDKUtility.getInstance(app).checkoutNew = null
        AppConfig.shouldRefreshCart = false
    }

    /**
     * Polls instead of sleeping a fixed time. Each pass runs whatever is queued on the main looper
     * and then sleeps 20 ms so background threads can answer. The test fails after 10 seconds, and
     * the message names what was awaited.
     */
    private fun waitFor(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            // Checked only while the condition is false, so a condition already true at the first
            // call never fails, however late.
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < deadline)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** Adds the lines as the app does (CartService), then opens the home's cart tab (drawn with [layout]). */
    private fun openCart(vararg lines: Pair<String, Int>, layout: String = "cart_2") {
        // Blocks until every line is added, so the home sees the full cart when it loads. The !!
        // fails the test at once if a variant id is unknown to the backend.
        runBlocking {
            val service = CartService(app)
            for ((variant, quantity) in lines) service.addItem(service.fetchProductByVariantId(variant, LinkedHashMap(), quantity, "")!!, false)
        }
        // setup() runs the activity through create, start and resume, which starts the app's own
        // config load.
        home = Robolectric.buildActivity(MainMenuTypeThree::class.java).setup().get()
        // After the app's own load at start (which may have found another backend on its port).
        val config = JSONObject(URL(backend.baseUrl() + "api/mobile/config").readText())
        // Finds the feature whose feature_id is shop_cart and overwrites its layout_id; first
        // throws if the config has no such feature. For example, layout "cart_29" is the layout
        // that offers the edit dialog used below.
        config.getJSONArray("app_features").let { f -> (0 until f.length()).map { f.getJSONObject(it) } }.first { it.optString("feature_id") == "shop_cart" }.put("layout_id", layout)
        MyApplication.getInstance().saveShopConfig(config)
        // Selecting the tab replaces the main container's fragment; the idle that follows commits
        // it before findFragmentById runs.
        home.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.tab_cart
        shadowOf(Looper.getMainLooper()).idle()
        cart = home.supportFragmentManager.findFragmentById(R.id.main_container) as CartFragment
    }

    private fun list() = home.findViewById<RecyclerView>(R.id.cart_items_list)

    /**
     * Only children holding a product title are lines; other rows of the list are skipped. A line
     * reads as "title price quantity", for example "Canvas Tote $20.00 Quantity: 2", and only rows
     * already laid out are counted.
     */
    private fun rows(): List<String> = (0 until list().childCount).map { list().getChildAt(it) }.filter { it.findViewById<View>(R.id.txt_product_title) != null }
        .map { it.findViewById<TextView>(R.id.txt_product_title).text.toString() + " " + it.findViewById<TextView>(R.id.txt_price).text + " " + it.findViewById<TextView>(R.id.txt_quantity).text }

    private fun text(id: Int) = home.findViewById<TextView>(id).text.toString()

    /**
     * Each order-detail row becomes "title value", and the rows are joined by joinToString's
     * default ", ".
     */
    private fun summary() = (0 until home.findViewById<android.view.ViewGroup>(R.id.layout_order_details).childCount)
        .map { home.findViewById<android.view.ViewGroup>(R.id.layout_order_details).getChildAt(it) }
        .joinToString { it.findViewById<TextView>(R.id.txt_title).text.toString() + " " + it.findViewById<TextView>(R.id.txt_value).text }

    @Test
    fun showsTheLinesTheirPricesAndTheOrderSummary() {
        openCart("2001" to 2, "2003" to 1)
        waitFor("the lines") { rows().size == 2 }
        // The lines keep the order they were added in.
        assertEquals(listOf("Canvas Tote $20.00 Quantity: 2", "Ceramic Mug $12.50 Quantity: 1"), rows())
        // Totes at 20 (25 before sale) x2 and a mug at 12.50; tax 8% of 52.50.
        assertEquals("Subtotal $62.50, Discount $10.00, Tax $4.20", summary())
        // 62.50 subtotal minus 10.00 discount plus 4.20 tax gives 56.70.
        assertEquals("$56.70", text(R.id.txt_order_total))
        // 2 totes plus 1 mug.
        assertEquals("3 items", text(R.id.txt_items_count))
    }

    @Test
    fun plusAndMinusChangeALineAndRemoveTakesItOut() {
        openCart("2001" to 2, "2003" to 1)
        waitFor("the lines") { rows().size == 2 }
        list().getChildAt(0).findViewById<View>(R.id.img_plus).performClick()
        waitFor("the new quantity") { rows().firstOrNull() == "Canvas Tote $20.00 Quantity: 3" }
        // The mug's quantity is 1, so one minus removes its line instead of showing 0.
        list().getChildAt(1).findViewById<View>(R.id.img_minus).performClick()
        waitFor("the mug removed") { rows() == listOf("Canvas Tote $20.00 Quantity: 3") }
        // Checks the stored cart as well as the list: only the tote remains, at 3.
        assertEquals(listOf(3), CartService(app).getShoppingCartItems().map { it.quantity })
    }

    @Test
    fun aValidCodeShowsItsAmountAndAnUnknownOneTheError() {
        openCart("2001" to 2, "2003" to 1)
        waitFor("the lines") { rows().size == 2 }
        home.findViewById<View>(R.id.layout_coupon).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The coupon sheet is a child of the cart fragment under the tag "CarPg-"; the cast fails
        // if another fragment holds that tag.
        val sheet = cart.childFragmentManager.findFragmentByTag("CarPg-") as CouponSheet
        fun apply(code: String) {
            sheet.requireDialog().findViewById<EditText>(R.id.coupon_code).setText(code)
            sheet.requireDialog().findViewById<View>(R.id.coupon_apply).performClick()
        }
        // An unknown code must keep the sheet open and show its error, so the same sheet takes the
        // valid code next.
        apply("NOSUCHCODE")
        waitFor("the error") { sheet.requireDialog().findViewById<View>(R.id.coupon_error).isShown }
        apply("SAVE10")
        waitFor("the discount") { home.findViewById<View>(R.id.txt_coupon_message).isShown }
        // 5.25 is a tenth of the 52.50 the cart costs after the sale price.
        assertEquals("You save $5.25", text(R.id.txt_coupon_message))
        assertTrue(text(R.id.txt_applied_coupon).startsWith("SAVE10"))
        // A valid code closes the sheet.
        assertTrue(!sheet.isAdded)
    }

    /**
     * Reads the text of the app's custom toast layout. If no toast was shown, the null chain turns
     * into the string "null", so the assertion fails rather than throwing.
     */
    private fun toast() = ShadowToast.getLatestToast()?.view?.findViewById<TextView>(R.id.tvMessage)?.text.toString()

    @Test
    fun aQuantityTooLargeToReadIsRefusedWithAMessage() {
        openCart("2001" to 2)
        waitFor("the line") { rows().size == 1 }
        val field = list().getChildAt(0).findViewById<EditText>(R.id.edt_quantity)
        // Eleven digits exceed Int.MAX_VALUE (2,147,483,647), so the text cannot be read as an Int
        // quantity.
        field.setText("99999999999")
        field.onEditorAction(EditorInfo.IME_ACTION_DONE)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(app.getString(R.string.cart_edit_quantity_empty), toast())
        // The refused edit leaves the stored quantity at 2.
        assertEquals(listOf(2), CartService(app).getShoppingCartItems().map { it.quantity })
    }

    @Test
    fun theEditDialogRefusesAQuantityTooLargeToRead() {
        // Layout "cart_29" draws an edit button on each line instead of an inline quantity field.
        openCart("2001" to 2, layout = "cart_29")
        waitFor("the line") { rows().size == 1 }
        list().getChildAt(0).findViewById<View>(R.id.img_edit).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.edt_quantity).setText("99999999999")
        dialog.findViewById<View>(R.id.btn_add_edited_item).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(app.getString(R.string.cart_edit_quantity_empty), toast())
        // The dialog stays open after the refusal so the quantity can be corrected.
        assertTrue(dialog.isShowing)
    }

    @Test
    fun aStoredCodeWithoutTheCheckoutsDiscountStillShowsTheCart() {
        // The code is stored before the cart opens while the checkout carries no discount, and the
        // cart must still draw.
        AppConfig.applied_coupon_code = "SAVE10"
        openCart("2001" to 1)
        waitFor("the line") { rows().size == 1 }
        assertTrue(text(R.id.txt_applied_coupon).startsWith("SAVE10"))
    }

    @Test
    fun aFinishedTaskWithNoDiscountStoredOrOnTheCheckoutRefreshesNothing() {
        openCart("2001" to 1)
        waitFor("the line") { rows().size == 1 }
        AppConfig.shouldRefreshCart = true
        // A null result with no stored code and no checkout discount must leave the refresh flag
        // as it was.
        DiscountTaskCallback(cart).onTaskCompleted(null)
        assertTrue(AppConfig.shouldRefreshCart)
    }

    /** A cart of one tote, its footer's web-view block drawn; the block's AndroidBridge. */
    private fun openFooterBridge(): CartJsBridge {
        openCart("2001" to 1)
        waitFor("the line") { rows().size == 1 }
        // The footer's blocks are drawn with the cart after a change.
        list().getChildAt(0).findViewById<View>(R.id.img_plus).performClick()
        waitFor("the footer block") { home.findViewById<WebView>(R.id.webview_1_webview) != null }
        // getJavascriptInterface returns the object the footer web view registered under
        // "AndroidBridge"; the cast fails if it is not a CartJsBridge.
        return shadowOf(home.findViewById<WebView>(R.id.webview_1_webview)).getJavascriptInterface("AndroidBridge") as CartJsBridge
    }

    @Test
    fun thePlaceOrderCallWithAnExtraProductAddsItToTheCart() {
        val bridge = openFooterBridge()
        // Lets one second pass on the main looper, past the double-tap guard on place order.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
        bridge.ctaClick("""{"cta_type": "place_order", "type": "add_extra_product", "variant_id": "2003"}""")
        waitFor("the mug added") { rows().size == 2 }
        // The tote is at 2 because openFooterBridge clicked plus once.
        assertEquals(listOf(2, 1), CartService(app).getShoppingCartItems().map { it.quantity })
    }

    @Test
    fun theCartOpensInAPageOfItsOwnAsTheReorderOpensIt() {
        openCart("2001" to 1)
        // The page is opened with only a feature_details JSON whose container_id "2" and
        // feature_name "Cart" select the cart.
        val page = Robolectric.buildActivity(MainActivityContainer::class.java, Intent(app, MainActivityContainer::class.java)
            .putExtra("feature_details", JSONObject().put("container_id", "2").put("feature_name", "Cart").toString())).setup().get()
        waitFor("the line on the page") { page.findViewById<TextView>(R.id.txt_product_title)?.text.toString() == "Canvas Tote" }
    }

    @Test
    fun theFooterShowsTheRelatedProductsOnceTheRecommendationTokenIsThere() {
        openCart("2001" to 1)
        waitFor("the line") { rows().size == 1 }
        // The first drawing of the footer fetches the token; the next shows the list.
        for (quantity in 2..3) {
            list().getChildAt(0).findViewById<View>(R.id.img_plus).performClick()
            waitFor("$quantity totes") { rows() == listOf("Canvas Tote $20.00 Quantity: $quantity") }
        }
        // The safe call keeps polling while the related-products list is not drawn yet.
        waitFor("the related products") { home.findViewById<RecyclerView>(R.id.cart_horizontal_scroll_products_recyclerView)?.adapter?.itemCount == 2 }
    }

    @Test
    fun anEmptyCartShowsTheEmptyState() {
        // Called with no pairs, so nothing is added before the home opens.
        openCart()
        waitFor("the empty state") { home.findViewById<View>(R.id.empty_state_container).isShown }
        assertEquals(app.getString(R.string.shopping_cart_is_empty), text(R.id.empty_message_text))
        assertEquals(app.getString(R.string.continue_shopping), text(R.id.action_button_view))
    }

    @Test
    fun moveToFavouritesSendsTheWishlistRequestOrAsksForLogin() {
        openCart("2001" to 2, "2003" to 1)
        waitFor("the lines") { rows().size == 2 }
        // Items keep the order they were added in, so items[1] is the mug.
        val items = CartService(app).getShoppingCartItems()
        AppConfig.Favorites.loginRequired = true
        cart.onSaveForLater(items[1])
        // With login required, saving for later only starts LoginActivity and leaves the cart as
        // it was.
        assertEquals(LoginActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
        AppConfig.Favorites.loginRequired = false
        cart.onSaveForLater(items[1])
        // A wishlist index of 0 means the mug is the first wishlist entry.
        waitFor("the mug in the wishlist") { LocalStorage.getInstance(app).getWishlistIndex(items[1].product, "2003") == 0 }
        waitFor("the mug out of the cart") { rows() == listOf("Canvas Tote $20.00 Quantity: 2") }
    }

    /**
     * The sign-in request from the last placeOrder that asked for one; later assertions read the
     * hooks it carried.
     */
    private var askedSignIn: Intent? = null

    /** Place order; signed out, signs in on the screen it asks for. Returns the web checkout it then opens. */
    private fun placeOrder(start: () -> Unit = { home.findViewById<View>(R.id.btn_place_order).performClick() }): Intent {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1)) // past the double-tap guard
        start()
        waitFor("the next screen") { shadowOf(home).peekNextStartedActivity() != null }
        val asked = shadowOf(home).nextStartedActivity
        if (asked.component!!.className != LoginActivity::class.java.name) return asked
        askedSignIn = asked
        // The login activity is built from the intent the home sent, so it receives the same
        // extras the real flow would.
        val login = Robolectric.buildActivity(LoginActivity::class.java, asked).setup().get()
        login.findViewById<EditText>(R.id.login_email).setText("ann.lee@example.com")
        login.findViewById<EditText>(R.id.login_password).setText("tote-lover")
        login.findViewById<View>(R.id.login_button).performClick()
        waitFor("the sign-in") { login.isFinishing }
        // Hands the login's result back to the home as the real activity result, which lets the
        // home go on to the checkout.
        shadowOf(home).receiveResult(asked, shadowOf(login).resultCode, shadowOf(login).resultIntent)
        waitFor("the checkout") { shadowOf(home).peekNextStartedActivity() != null }
        return shadowOf(home).nextStartedActivity
    }

    @Test
    fun theWebCheckoutsReturnWithoutAnOrderUpdatesTheCheckoutAndWithOneOpensTheThankYou() {
        openCart("2001" to 2, "2003" to 1)
        waitFor("the lines") { rows().size == 2 }
        // Back without an order: the checkout is made again with what the cart holds now.
        integration("checkbox").findViewById<CheckBox>(R.id.checkBox).isChecked = true
        val first = placeOrder()
        // The address is set on the customer who signed in during the first placeOrder.
        SDKUtility.getCustomer().address = AddressModel().apply { city = "Leeds" }
        // isFromPreviousMenu marks a return from the web checkout without an order; the wait below
        // shows the checkout was rebuilt with the Leeds address.
        shadowOf(home).receiveResult(first, Activity.RESULT_OK, Intent().putExtra("isFromPreviousMenu", true))
        waitFor("the updated checkout") { SDKUtility.getInstance(app).checkoutNew?.shippingAddress?.city == "Leeds" }
        // Already signed in, so this placeOrder returns the checkout intent without showing
        // LoginActivity.
        val checkout = placeOrder()
        val page = Robolectric.buildActivity(MainActivityContainer::class.java, checkout).setup().get()
        // The web checkout's WebView is the first child of the page's container.
        val webView = page.findViewById<ViewGroup>(R.id.container).getChildAt(0) as WebView
        assertEquals(SDKUtility.getInstance(app).cart.webUrl, shadowOf(webView).lastLoadedUrl)
        // Pays the checkout on the storefront, then makes the web view report a page ending in
        // "/thank_you". That makes the page finish and return the order id.
        val order = WebCheckout.pay(AppConfig.checkoutId, "ann.lee@example.com", backend.baseUrl() + "api/mobile/webhooks/orders_create")
        shadowOf(webView).webViewClient.onPageStarted(webView, shadowOf(webView).lastLoadedUrl + "/thank_you", null)
        waitFor("the order") { page.isFinishing }
        assertEquals(order, shadowOf(page).resultIntent.getStringExtra("orderId"))
        shadowOf(home).receiveResult(checkout, shadowOf(page).resultCode, shadowOf(page).resultIntent)
        // The home answers the page's result by starting OnePageCheckoutActivity, which starts the
        // confirmation page (container "1") with the same order id.
        val thanks = Robolectric.buildActivity(OnePageCheckoutActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        val confirmation = shadowOf(thanks).nextStartedActivity
        assertEquals("1", JSONObject(confirmation.getStringExtra("feature_details")!!).getString("container_id"))
        assertEquals(order, confirmation.getStringExtra("orderId"))
    }

    /** The view of the cart's body integration of [type] (note, checkbox, local_delivery). */
    private fun integration(type: String): View = home.findViewById<ViewGroup>(R.id.section_integrations)
        .let { section -> (0 until section.childCount).map { section.getChildAt(it) }.first { (it.tag as IntegrationsModel).type == type } }

    /**
     * Idles first so that a start posted to the main looper is not missed.
     */
    private fun nothingStarted() {
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(null, shadowOf(home).peekNextStartedActivity())
    }

    @Test
    fun placeOrderWaitsForTheRequiredBoxThenAsksForSignInAndOpensTheCheckoutWithTheNoteAndAttributes() {
        openCart("2001" to 2, "2003" to 1)
        // The three integrations are note, checkbox and local_delivery.
        waitFor("the lines and integrations") { rows().size == 2 && home.findViewById<ViewGroup>(R.id.section_integrations)?.childCount == 3 }
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
        home.findViewById<View>(R.id.btn_place_order).performClick()
        // The required box is still unticked, so the click must start nothing.
        nothingStarted() // the gift-wrap box is required
        integration("note").findViewById<EditText>(R.id.editText).setText("Ring twice")
        integration("checkbox").findViewById<CheckBox>(R.id.checkBox).isChecked = true
        integration("local_delivery").findViewById<View>(R.id.ui_datepicker_btn).performClick()
        val date = ShadowDialog.getLatestDialog() as DatePickerDialog
        // DatePicker months count from 0, so this is 15 January 2030.
        date.updateDate(2030, 0, 15)
        date.onClick(date, DialogInterface.BUTTON_POSITIVE)
        val delivery = integration("local_delivery").tag as IntegrationsModel
        // Choosing a date fetches the time slots for it; three are expected.
        waitFor("the time slots") { (delivery.detailsObject as CartLocalDeliveryModel).timeListArrayList?.size == 3 }
        shadowOf(Looper.getMainLooper()).idle() // the section drawn again with them
        integration("local_delivery").findViewById<View>(R.id.ui_timepicker_btn).performClick()
        // Picks the second slot, which the attributes below show as "between 12:00 - 15:00".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        val checkout = placeOrder()
        assertTrue("signed in on the way", SDKUtility.getCustomer() != null)
        assertEquals(MainActivityContainer::class.java.name, checkout.component!!.className)
        assertEquals("1", JSONObject(checkout.getStringExtra("feature_details")!!).getString("container_id"))
        // Before payment, the checkout intent carries the order id "0".
        assertEquals("0", checkout.getStringExtra("orderId"))
        val created = SDKUtility.getInstance(app).checkoutNew
        // The checkout reuses the cart's id, and AppConfig.checkoutId holds the same id.
        assertEquals(LocalCart.getInstance().cartID, created.id)
        assertEquals(AppConfig.checkoutId, created.id)
        assertEquals(listOf(2, 1), created.checkoutLineItems.map { it.quantity })
        assertEquals("Ring twice", created.note)
        val attributes = mapOf("Gift wrap" to "yes", "Delivery" to "Tue Jan 15 2030  between 12:00 - 15:00")
        assertEquals(attributes, created.customAttributes)
        // Paid in the web checkout: the order the platform hears of carries the note and attributes.
        WebCheckout.pay(created.id, "ann.lee@example.com", backend.baseUrl() + "api/mobile/webhooks/orders_create")
        // Posts the checkout id as JSON to the backend's status endpoint. The reply is the order
        // the backend recorded for that checkout.
        val status = URL(backend.baseUrl() + "api/mobile/checkout/status").openConnection() as java.net.HttpURLConnection
        status.doOutput = true
        status.outputStream.use { it.write(JSONObject().put("checkout_id", created.id).toString().toByteArray()) }
        val order = JSONObject(status.inputStream.reader().readText())
        assertEquals("Ring twice", order.getString("note"))
        val received = order.getJSONArray("note_attributes")
        assertEquals(attributes, (0 until received.length()).associate { received.getJSONObject(it).let { a -> a.getString("name") to a.getString("value") } })
        // The paid cart is gone from the storefront: a checkout made from it fails.
        var failure: Any? = null
        // A checkout made after payment must fail with the storefront's cart-missing message; the
        // callback records the failure so waitFor can see it.
        CheckoutTask(-1, null, app, null, "", null, null, "", "", object : TaskCallback {
            override fun onTaskCompleted(response: Any) {}
            override fun onTaskFailed(response: Any) { failure = response }
        }).execute()
        waitFor("the failure") { failure != null }
        assertTrue(failure.toString().endsWith("The specified cart does not exist."))
    }

    @Test
    fun withoutCustomerAccountsPlaceOrderGoesToTheGuestCheckoutAndItsOrderToTheThankYou() {
        openCart("2001" to 1)
        waitFor("the lines and integrations") { rows().size == 1 && home.findViewById<ViewGroup>(R.id.section_integrations)?.childCount == 3 }
        // With customer accounts disabled, place order goes to the guest screen, so placeOrder
        // returns that intent instead of driving a login.
        SecurePrefs(app, app.packageName).putString("customer_accounts", "disabled")
        integration("checkbox").findViewById<CheckBox>(R.id.checkBox).isChecked = true
        val guest = Robolectric.buildActivity(GuestLoginActivity::class.java, placeOrder()).setup().get()
        waitFor("the web checkout") { shadowOf(guest).peekNextStartedActivity() != null }
        val web = shadowOf(guest).nextStartedActivity
        assertEquals("1", JSONObject(web.getStringExtra("feature_details")!!).getString("container_id"))
        assertEquals(LocalCart.getInstance().cartID, SDKUtility.getInstance(app).checkoutNew.id)
        // Returns an order id from the web checkout as its result. The guest screen then starts
        // the thank-you with that id in its "EXTRA" bundle and finishes.
        shadowOf(guest).receiveResult(web, Activity.RESULT_OK, Intent().putExtra("orderId", "gid://shopify/Order/9100"))
        assertEquals("gid://shopify/Order/9100", shadowOf(guest).nextStartedActivity.getBundleExtra("EXTRA")!!.getString("orderId"))
        assertTrue(guest.isFinishing)
    }

    /**
     * Signs in from a login screen started directly, with no result sent to the home.
     */
    private fun signIn() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.login_email).setText("ann.lee@example.com")
        login.findViewById<EditText>(R.id.login_password).setText("tote-lover")
        login.findViewById<View>(R.id.login_button).performClick()
        waitFor("the sign-in") { login.isFinishing }
    }

    @Test
    fun aSignedInCustomersCartShowsOnHerOtherDevice() {
        signIn()
        openCart("2004" to 2)
        waitFor("the beans") { rows() == listOf("House Coffee Beans $16.00 Quantity: 2") }
        val held = JSONObject().put("store_url", "shop.example").put("customer_id", SDKUtility.getCustomer().id)
        // Polls until the platform's stored cart shows a quantity of 2.
        waitFor("two bags kept on the platform") {
            JsonPostRequest(backend.baseUrl() + "api/mobile/get_metafields", held, JSONObject()).post().blockingFirst().contains("\"quantity\":2")
        }
        // Another device: no local cart, no sign-in.
        emptyCart()
        // Clears the stored cart id, the logged-in flag and the sync version. The next sign-in
        // then behaves as on a device that never held this cart.
        AppManager.getInstance().putString(app, app.packageName, app.getString(R.string.pref_cart_id), null)
        SecurePrefs(app, app.packageName).run { putBoolean(app.getString(R.string.is_user_loged_in), false); putInt("cart_syncversion", 0) }
        signIn()
        openCart()
        // The empty local cart is filled from the platform's copy after the sign-in.
        waitFor("the beans from the platform") { rows() == listOf("House Coffee Beans $16.00 Quantity: 2") }
    }

    @Test
    fun withOptionalAccountsTheSignInScreenOffersTheGuestCheckout() {
        openCart("2001" to 1)
        waitFor("the lines and integrations") { rows().size == 1 && home.findViewById<ViewGroup>(R.id.section_integrations)?.childCount == 3 }
        integration("checkbox").findViewById<CheckBox>(R.id.checkBox).isChecked = true
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
        home.findViewById<View>(R.id.btn_place_order).performClick()
        waitFor("the sign-in") { shadowOf(home).peekNextStartedActivity() != null }
        val login = Robolectric.buildActivity(LoginActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        // The guest option finishes the login screen and starts GuestLoginActivity, passing along
        // the cart's integrations, including the required checkbox.
        login.findViewById<View>(R.id.login_guest).performClick()
        assertTrue(login.isFinishing)
        val asked = shadowOf(login).nextStartedActivity
        assertEquals(GuestLoginActivity::class.java.name, asked.component!!.className)
        assertEquals(1, (asked.getSerializableExtra(app.getString(R.string.integrations)) as ArrayList<*>).count { (it as IntegrationsModel).type == "checkbox" })
        val guest = Robolectric.buildActivity(GuestLoginActivity::class.java, asked).setup().get()
        waitFor("the web checkout") { shadowOf(guest).peekNextStartedActivity() != null }
        assertEquals("1", JSONObject(shadowOf(guest).nextStartedActivity.getStringExtra("feature_details")!!).getString("container_id"))
    }

    @Test
    fun eachBridgeMethodChangesTheCartOrTheScreen() {
        val bridge = openFooterBridge()
        bridge.addToCart("""{"variant_id": "2003", "quantity": 1}""")
        waitFor("the mug added") { rows().size == 2 }
        val tote = CartService(app).getShoppingCartItems().first { it.variant_id == "2001" }
        // setQuantity names the line by its line_item_unique_id and takes the quantity as a
        // string.
        bridge.setQuantity("""{"quantity": "3", "line_item_id": "${tote.line_item_unique_id}"}""")
        waitFor("three totes") { rows()[0] == "Canvas Tote $20.00 Quantity: 3" }
        bridge.removeFromCart("""{"variant_id": "2003"}""")
        waitFor("the mug removed") { rows().size == 1 }
        bridge.complexCartUpdate("""{"add": [{"variant_id": "2003", "quantity": 2}]}""")
        waitFor("two mugs") { rows() == listOf("Canvas Tote $20.00 Quantity: 3", "Ceramic Mug $12.50 Quantity: 2") }
        // ${'$'} puts a literal dollar sign into a raw string, which has no backslash escapes.
        bridge.setMessage("""{"type": "cart", "position": "top", "message": "Free shipping over ${'$'}50"}""")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Free shipping over ${'$'}50", text(R.id.message_text))
        bridge.openURLNew("""{"type": "in_app", "url": "https://shop.example/sizes", "title": "Sizes"}""")
        val page = JSONObject(shadowOf(home).nextStartedActivity.getStringExtra("feature_details")!!)
        // An in-app link opens container "4" with the URL as its webview_url; a browser link
        // starts an intent whose data is the URL.
        assertEquals("4" to "https://shop.example/sizes", page.getString("container_id") to page.getJSONObject("elements_json").getString("webview_url"))
        bridge.openURLNew("""{"type": "browser", "url": "https://shop.example/care"}""")
        assertEquals("https://shop.example/care", shadowOf(home).nextStartedActivity.dataString)
        bridge.redirectTo("""{"app_feature_id": "loginscreen"}""")
        assertEquals(LoginActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
        // Order attributes, a failed validation and the place-order call to action.
        integration("checkbox").findViewById<CheckBox>(R.id.checkBox).isChecked = true
        bridge.addOrderAttributeProperty("""{"Gift receipt": "yes", "Source": "web"}""")
        // Of the two bridge attributes, only "Gift receipt" is left; "Gift wrap" comes from the
        // ticked checkbox.
        bridge.removeOrderAttributeProperty("Source")
        bridge.validateData("""{"valid": false, "id": "size", "message": "Pick a size"}""")
        val placeOrder = { bridge.ctaClick("""{"cta_type": "place_order", "type": "checkout"}""") }
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
        // The failed "size" validation blocks place order, so nothing starts.
        placeOrder()
        nothingStarted()
        bridge.validateData("""{"valid": true, "id": "size"}""")
        // Passes the bridge's call to action as placeOrder's start, so the same sign-in handling
        // follows the bridge's place order.
        placeOrder(placeOrder)
        assertEquals(mapOf("Gift wrap" to "yes", "Gift receipt" to "yes"), SDKUtility.getInstance(app).checkoutNew.customAttributes)
        // The footer's onload hook set the checkout's address behaviour, which the sign-in is handed.
        assertEquals(backend.baseUrl() + "checkout/address",
            JSONObject((askedSignIn!!.getSerializableExtra("hooks") as Map<*, *>)["setCheckoutBehaviourWithAddress"] as String).getString("url"))
        bridge.redirectTo("""{"app_feature_id": "registerscreen"}""")
        // Registering with an email already in use shows the backend's refusal; a new email signs
        // the new account in. The result then carries login 10.
        val register = Robolectric.buildActivity(LoginRegisterActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        register.findViewById<EditText>(R.id.login_email).setText("ann.lee@example.com")
        register.findViewById<EditText>(R.id.login_password).setText("secret-1")
        register.findViewById<View>(R.id.login_button).performClick()
        waitFor("the refusal") { register.findViewById<TextView>(R.id.login_error).text == "Email has already been taken" }
        register.findViewById<EditText>(R.id.login_email).setText("new.buyer@example.com")
        register.findViewById<View>(R.id.login_button).performClick()
        waitFor("the new account signed in") { register.isFinishing }
        assertEquals("new.buyer@example.com" to 10, SDKUtility.getCustomer().email to shadowOf(register).resultIntent.getIntExtra("login", 0))
        // "previousmenu" finishes the home activity itself.
        bridge.redirectTo("""{"app_feature_id": "previousmenu"}""")
        assertTrue(home.isFinishing)
    }
}
