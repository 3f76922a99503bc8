/*
 * Drives the whole app in one Robolectric run, through helpers that share the main looper.
 * idleUntil and settle run the looper until screens have loaded. show prints a view tree's visible
 * texts through texts and saves a PNG of it. tick picks a value in the filter sheet, and openEach
 * opens every row of a list. Activities the app starts are only recorded by Robolectric, so each
 * screen is built from the intent the previous one started. The cart database, SDKUtility,
 * AppConfig and SecurePrefs carry state from step to step, so the steps must run in the order
 * written.
 */
package lansaza.android.app

import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RatingBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.shopify.buy3.WebCheckout
import ecommerce.plobalapps.shopify.api.CustomerOrdersTask
import ecommerce.plobalapps.shopify.common.CartService
import ecommerce.plobalapps.shopify.common.SDKUtility
import ecommerce.plobalapps.shopify.db.CartDataHelper
import kotlinx.coroutines.runBlocking
import lansaza.android.app.activities.LoginActivity
import lansaza.android.app.activities.MainActivityContainer
import lansaza.android.app.activities.MyOrdersDetailsActivity
import lansaza.android.app.activities.OnePageCheckoutActivity
import lansaza.android.app.activities.ProductActivity
import lansaza.android.app.activities.ProductDetailsActivity
import lansaza.android.app.fragments.MyOrdersFragment
import lansaza.android.app.background.HostService
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import privaza.android.baselib.model.CategoryModel
import privaza.android.baselib.model.IntegrationsModel
import privaza.android.baselib.model.ProductModel
import privaza.android.baselib.model.integrations.CartLocalDeliveryModel
import privaza.android.baselib.prefs.AppConfig
import privaza.android.baselib.prefs.SecurePrefs
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration

/**
 * The start command's host (README): launches the app from its launcher activity against the
 * running backend stand-in, opens each tab of the home screen and prints what it shows, with a
 * screenshot of each in target/screens (the cart with two lines added at start); then a product's
 * screen as the cart and the notifications open it, its reviews, and the reviews again after
 * writing one; a collection filtered in the filter sheet and cleared again, and a search; then signs
 * in from my orders, pages through the orders, opens one and reorders it; then the cart's
 * integrations filled in, place order through the web checkout, and the confirmation page the
 * checkout's return opens, with the order the platform received; continue shopping, the emptied cart.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {

    /**
     * Each step depends on the ones before it. The lines added here are what the cart tab shows.
     * The sign-in intent captured after the tab loop is the one my orders started. The reordered
     * lines are what checkout sends. Most waits poll for visible state with idleUntil; settle only
     * gives freshly selected screens time.
     */
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val service = Robolectric.setupService(HostService::class.java)
        // Robolectric binds services only to a binder registered this way, so the service's own
        // binder is handed over before any screen binds to HostService.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, HostService::class.java), service.onBind(Intent()))
        // Lines in the cart, added as the app adds them.
        runBlocking {
            val cart = CartService(app)
            // Each variant is fetched with the wanted quantity and then added, giving two lines:
            // 2001 with quantity 2 and 2003 with quantity 1. The !! stops the run if a variant is
            // not found.
            for ((variant, quantity) in listOf("2001" to 2, "2003" to 1)) cart.addItem(cart.fetchProductByVariantId(variant, LinkedHashMap(), quantity, "")!!, false)
        }
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // The launcher activity is read from the package's launch intent rather than named, so the
        // run starts where a device would. The unchecked cast lets buildActivity take the loaded
        // class.
        val home = Robolectric.buildActivity(Class.forName(launcher.component!!.className) as Class<Activity>, launcher).setup().get()
        val tabs = home.findViewById<BottomNavigationView>(R.id.bottom_navigation)
        for (i in 0 until tabs.menu.size()) {
            // Selecting each menu item in turn and settling lets every tab's content load before
            // its texts and screenshot are taken.
            tabs.selectedItemId = tabs.menu.getItem(i).itemId
            settle()
            show(home, "home, tab " + tabs.menu.getItem(i).title)
        }
        // nextStartedActivity removes the intent it returns, so later reads see only activities
        // started after this point.
        val signIn = shadowOf(home).nextStartedActivity // my orders, signed out, asks for sign-in
        tabs.selectedItemId = R.id.tab_notifications
        settle()
        // Taps every notification row and shows whatever screen each tap opens.
        openEach(home, home.findViewById(R.id.recyclerView), "notification")

        // The product screen gets only an id and a title through the TAG extra.
        val product = ProductModel().apply { product_id = "1002"; title = "Ceramic Mug" }
        val screen = Robolectric.buildActivity(ProductDetailsActivity::class.java,
            Intent(app, ProductDetailsActivity::class.java).putExtra("TAG", product)).setup().get()
        show(screen, "product")
        // The review endpoint comes with the shop configuration the app loads at start.
        idleUntil { SecurePrefs(app, app.packageName).contains(AppConfig.UrlParams.baseUrl) }
        screen.findViewById<View>(R.id.product_reviews).performClick()
        // The sheet is looked up again on each call, because the fragment and its dialog exist
        // only after the click has been handled on the looper.
        val sheet = { (screen.supportFragmentManager.findFragmentByTag("reviews") as androidx.fragment.app.DialogFragment).requireDialog() }
        // The review count stays empty until the reviews have loaded, so its being filled marks
        // the load as done.
        idleUntil { sheet().findViewById<TextView>(R.id.product_review_textView_reviewcount).text.isNotEmpty() }
        show(sheet().window!!.decorView, "reviews")
        // Kept as text so that the wait after posting can notice any change to it.
        val count = sheet().findViewById<TextView>(R.id.product_review_textView_reviewcount).text.toString()
        sheet().findViewById<View>(R.id.product_review_tv_write_review).performClick()
        // Idling lets the write-a-review dialog show, so getLatestDialog returns that dialog
        // rather than the sheet.
        shadowOf(Looper.getMainLooper()).idle()
        val write = ShadowDialog.getLatestDialog()
        write.findViewById<EditText>(R.id.editText_display_name).setText("Sam")
        write.findViewById<EditText>(R.id.product_editText_email).setText("sam@example.com")
        write.findViewById<RatingBar>(R.id.dialog_ratingbar).rating = 3f
        write.findViewById<EditText>(R.id.editText_title).setText("Chipped")
        write.findViewById<EditText>(R.id.editText_review).setText("Arrived with a chip on the rim.")
        show(write.window!!.decorView, "write a review")
        write.findViewById<View>(R.id.rating_dialog_button).performClick()
        // A count that differs from the saved one shows the posted review was counted. If it never
        // changes, idleUntil gives up after ten seconds and the run goes on.
        idleUntil { sheet().findViewById<TextView>(R.id.product_review_textView_reviewcount).text.toString() != count }
        show(ShadowDialog.getLatestDialog().window!!.decorView, "review posted")
        val list = sheet().findViewById<RecyclerView>(R.id.vertical_scroll_review_recyclerView)
        // Scrolls to the last adapter position so the bottom rows appear in the screenshot.
        list.scrollToPosition(list.adapter!!.itemCount - 1)
        shadowOf(Looper.getMainLooper()).idle()
        show(sheet().window!!.decorView, "reviews after writing one, scrolled down")

        // The winter collection (as its notification opens it), filtered in the filter sheet and
        // cleared again; then the products a search finds.
        val winter = Robolectric.buildActivity(ProductActivity::class.java, Intent(app, ProductActivity::class.java)
            .putExtra(app.getString(R.string.categorymodel), CategoryModel().apply { category_id = "winter"; category_name = "Winter sale" })).setup().get()
        val products = winter.findViewById<TextView>(R.id.products)
        // More than one line of text in the products view is taken as the collection having
        // loaded. The wait after applying filters expects exactly one line instead.
        idleUntil { products.text.lines().size > 1 }
        show(winter, "winter collection")
        // Like the reviews sheet, the filter dialog is fetched on each call, since it exists only
        // after the filter button has been pressed.
        val filters = { (winter.supportFragmentManager.findFragmentByTag("filters") as androidx.fragment.app.DialogFragment).requireDialog() }
        winter.findViewById<View>(R.id.filter).performClick()
        // The category list has rows only once the filters are in.
        idleUntil { filters().findViewById<RecyclerView>(R.id.elCategory).childCount > 0 }
        // tick opens the named filter's row and ticks the first value whose text starts with the
        // given prefix; for Price that is the value beginning "Less than".
        tick(filters().findViewById(R.id.elCategory), "Color", "Grey")
        tick(filters().findViewById(R.id.elCategory), "Price", "Less than")
        show(filters().window!!.decorView, "filters picked")
        filters().findViewById<View>(R.id.tvApply).performClick()
        // The filtered result is expected to fit on a single line.
        idleUntil { products.text.lines().size == 1 }
        show(winter, "winter collection, filtered")
        winter.findViewById<View>(R.id.filter).performClick()
        idleUntil { filters().findViewById<RecyclerView>(R.id.elCategory).childCount > 0 }
        // Clear all drops both ticks, and the wait below expects the full list of more than one
        // line back.
        filters().findViewById<View>(R.id.tvClearAll).performClick()
        idleUntil { products.text.lines().size > 1 }
        show(winter, "winter collection, filters cleared")
        // A search is a ProductActivity started with keywords instead of a category model.
        val search = Robolectric.buildActivity(ProductActivity::class.java, Intent(app, ProductActivity::class.java)
            .putExtra(app.getString(R.string.keywords), "mug")).setup().get()
        idleUntil { search.findViewById<TextView>(R.id.products).text.isNotEmpty() }
        show(search, "search for mug")

        // signIn was taken while the my orders tab showed a signed-out state, so this prints which
        // activity it asked for.
        println("=== my orders asked for: " + signIn.component!!.className)
        // The sign-in screen is built from that very intent, so it gets the extras my orders
        // passed.
        val login = Robolectric.buildActivity(LoginActivity::class.java, signIn).setup().get()
        login.findViewById<EditText>(R.id.login_email).setText("ann.lee@example.com")
        login.findViewById<EditText>(R.id.login_password).setText("tote-lover")
        show(login, "sign in")
        login.findViewById<View>(R.id.login_button).performClick()
        // The sign-in screen finishes once sign-in succeeds, so isFinishing marks it done.
        idleUntil { login.isFinishing }
        // Prints the signed-in customer's email and the "login" extra of the result intent, which
        // reads 0 when the extra is absent.
        println("=== signed in as " + SDKUtility.getCustomer().email + ", result login=" + shadowOf(login).resultIntent.getIntExtra("login", 0))
        tabs.selectedItemId = R.id.tab_my_orders
        settle()
        val orders = home.findViewById<RecyclerView>(R.id.ordersRecyclerView)
        // Returns the order names from the adapter, or an empty list while the adapter is missing
        // or of another type. This lets the waits poll before the list exists.
        val listed = { (orders.adapter as? MyOrdersFragment.OrdersAdapter)?.orders?.map { it.name } ?: emptyList() }
        idleUntil { listed().isNotEmpty() }
        show(home, "my orders, first page " + listed())
        orders.scrollToPosition(orders.adapter!!.itemCount - 1)
        // Scrolling to the last row and then waiting for more than PAGE_SIZE names checks that a
        // second page is appended once the end is reached.
        idleUntil { listed().size > CustomerOrdersTask.PAGE_SIZE }
        // Scrolls again so the view ends on the new last row.
        orders.scrollToPosition(orders.adapter!!.itemCount - 1)
        settle()
        show(home, "my orders, scrolled to the end " + listed())
        // Taps the last listed order; its holder exists because the list was just scrolled there.
        orders.findViewHolderForAdapterPosition(listed().size - 1)!!.itemView.performClick()
        // The details screen is built from the intent the tap started.
        val details = Robolectric.buildActivity(MyOrdersDetailsActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        val actions = details.findViewById<RecyclerView>(R.id.option_listview)
        // The action list has no adapter until the order's details are in.
        idleUntil { actions.adapter != null }
        settle()
        show(details, "order details")
        (0 until actions.childCount).map { actions.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.textview_repeat_order).text.toString() == "Reorder" }.performClick()
        // The intent the reorder started; the cart page is built from it below.
        val reordered = shadowOf(details).nextStartedActivity
        // Reads the cart straight from the database, so the print shows what the reorder stored as
        // variant and quantity pairs.
        println("=== reordered; the cart holds " + CartDataHelper.getInstance(app).items().map { it.variant_id + " x" + it.quantity }
            + ", opening " + reordered.getStringExtra("feature_details"))

        // The cart with the reordered lines: its note, gift-wrap box and delivery slot, then place
        // order, the storefront's web checkout (paid there, which tells the platform of the order)
        // and the checkout's return to the thank-you page.
        val cartPage = Robolectric.buildActivity(MainActivityContainer::class.java, reordered).setup().get()
        settle()
        val section = { cartPage.findViewById<ViewGroup>(R.id.section_integrations) }
        // Waits for three integration rows. The steps below find the note, checkbox and
        // local_delivery rows among them by tag.
        idleUntil { section()?.childCount == 3 }
        // Each row's tag is its IntegrationsModel, so a row is found by that model's type. first
        // throws if no row has that type.
        val integration = { type: String -> (0 until section().childCount).map { section().getChildAt(it) }.first { (it.tag as IntegrationsModel).type == type } }
        integration("note").findViewById<EditText>(R.id.editText).setText("Please ring twice")
        integration("checkbox").findViewById<CheckBox>(R.id.checkBox).isChecked = true
        integration("local_delivery").findViewById<View>(R.id.ui_datepicker_btn).performClick()
        val date = ShadowDialog.getLatestDialog() as DatePickerDialog
        // Sends the positive-button click straight to the date picker, accepting the date it
        // shows.
        date.onClick(date, DialogInterface.BUTTON_POSITIVE)
        // Time slots arrive after a date is picked; the wait ends once the local-delivery model
        // holds at least one.
        idleUntil { ((integration("local_delivery").tag as IntegrationsModel).detailsObject as CartLocalDeliveryModel).timeListArrayList?.isNotEmpty() == true }
        integration("local_delivery").findViewById<View>(R.id.ui_timepicker_btn).performClick()
        // Picks the first time slot in the list dialog.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        settle()
        show(cartPage, "cart with its note, gift wrap and delivery slot")
        // Advances the main looper by a second of simulated time, so posts delayed up to then run
        // before place order is tapped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        cartPage.findViewById<View>(R.id.btn_place_order).performClick()
        // peekNextStartedActivity looks without removing, so the intent is still there for the
        // next line to take.
        idleUntil { shadowOf(cartPage).peekNextStartedActivity() != null }
        val checkout = shadowOf(cartPage).nextStartedActivity
        val web = Robolectric.buildActivity(MainActivityContainer::class.java, checkout).setup().get()
        // The checkout screen is a MainActivityContainer whose container holds a WebView as its
        // first child.
        val webView = web.findViewById<ViewGroup>(R.id.container).getChildAt(0) as WebView
        // Prints the checkout held by SDKUtility, with its note and custom attributes, and the URL
        // the WebView loaded last.
        println("=== the checkout " + SDKUtility.getInstance(app).checkoutNew.let { it.id + ": note " + it.note + ", " + it.customAttributes }
            + "; the web checkout opens " + shadowOf(webView).lastLoadedUrl)
        // Keeps the id of the checkout being paid, for the status request at the end.
        val paid = AppConfig.checkoutId
        // The third argument is the orders-create webhook address on the configured backend base
        // URL.
        val order = WebCheckout.pay(AppConfig.checkoutId, "ann.lee@example.com", AppConfig.ServerConfig.baseUrl + "api/mobile/webhooks/orders_create")
        // A page start at the loaded URL plus /thank_you is fed to the WebView's client, and the
        // wait below expects the web screen to finish on it.
        shadowOf(webView).webViewClient.onPageStarted(webView, shadowOf(webView).lastLoadedUrl + "/thank_you", null)
        idleUntil { web.isFinishing }
        // Robolectric does not pass results between activities on its own. The web screen's result
        // code and intent are therefore handed to the cart page as the result of the checkout
        // intent.
        shadowOf(cartPage).receiveResult(checkout, shadowOf(web).resultCode, shadowOf(web).resultIntent)
        // The cart page answers the result by starting OnePageCheckoutActivity, which in turn
        // starts the container built on the next line.
        val thanks = Robolectric.buildActivity(OnePageCheckoutActivity::class.java, shadowOf(cartPage).nextStartedActivity).setup().get()
        val confirmation = Robolectric.buildActivity(MainActivityContainer::class.java, shadowOf(thanks).nextStartedActivity).setup().get()
        // A filled order number marks the confirmation page as loaded.
        idleUntil { confirmation.findViewById<TextView>(R.id.tvOrderNumber).text.isNotEmpty() }
        settle()
        // Posts the kept checkout id as JSON to the backend's status endpoint. Writing to the
        // output with doOutput set makes this a POST.
        val status = URL(AppConfig.ServerConfig.baseUrl + "api/mobile/checkout/status").openConnection() as HttpURLConnection
        status.doOutput = true
        status.outputStream.use { it.write(JSONObject().put("checkout_id", paid).toString().toByteArray()) }
        // The reply is the order as the backend recorded it; its note and note_attributes are
        // printed below.
        val received = JSONObject(status.inputStream.reader().readText())
        println("=== order $order placed; the platform received it with note " + received.getString("note") + ", attributes " + received.getJSONArray("note_attributes"))
        show(confirmation, "order confirmation")
        confirmation.findViewById<View>(R.id.btnContinueShopping).performClick()
        // Continue shopping starts another screen, which is built here from its class name alone,
        // without that intent's extras.
        val again = Robolectric.buildActivity(Class.forName(shadowOf(confirmation).nextStartedActivity.component!!.className) as Class<Activity>).setup().get()
        again.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.tab_cart
        // The cart tab shows its empty-state view once the order has emptied the cart. The ?.
        // covers the view not existing yet while the tab loads.
        idleUntil { again.findViewById<View>(R.id.empty_state_container)?.isShown == true }
        show(again, "continue shopping, the cart tab")
    }

    /** Opens the filter's row in the sheet's list and ticks the value starting with [value]. */
    private fun tick(list: RecyclerView, filter: String, value: String) {
        // The row is found by its name text and looked up again after the click, so the view read
        // is the one shown once it has expanded.
        val row = { (0 until list.childCount).map { list.getChildAt(it) }.first { it.findViewById<TextView>(R.id.text_category_name).text == filter } }
        row().findViewById<View>(R.id.text_category_name).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The values sit in a list nested in the row. first throws if no laid-out value starts
        // with the prefix.
        val values = row().findViewById<RecyclerView>(R.id.recyclerViewChildItems)
        (0 until values.childCount).map { values.getChildAt(it) }.first { it.findViewById<TextView>(R.id.text_child_item).text.startsWith(value) }
            .findViewById<View>(R.id.checkbox_child_item).performClick()
    }

    /** Runs the main looper for a second, so what screens load from the backend shows. */
    private fun settle() = repeat(20) {
        // Twenty rounds of idling followed by a 50 ms real sleep let work on other threads post
        // back between rounds.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(50)
    }

    /** Taps each row of the list and shows what it opens. */
    private fun openEach(host: Activity, list: RecyclerView, name: String) {
        // Walks adapter positions rather than laid-out children, scrolling each into view so it
        // has a holder to tap.
        for (i in 0 until list.adapter!!.itemCount) {
            list.scrollToPosition(i)
            shadowOf(Looper.getMainLooper()).idle()
            // A position with no holder after scrolling is skipped by ?., and a tap that starts
            // nothing is skipped by continue.
            list.findViewHolderForAdapterPosition(i)?.itemView?.performClick()
            val opened = shadowOf(host).nextStartedActivity ?: continue
            val target = opened.component?.className
            // An intent without a component is printed as its action and data instead of being
            // built.
            if (target == null) println("=== $name ${i + 1} opens: ${opened.action} ${opened.dataString}")
            else show(Robolectric.buildActivity(Class.forName(target) as Class<Activity>, opened).setup().get(), "$name ${i + 1} opened")
        }
    }

    /**
     * Idles the main looper and sleeps 20 ms until the condition holds, giving up silently after
     * 10 s of wall time. The body runs at least once, so the looper is idled even when the
     * condition already holds.
     */
    private fun idleUntil(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        do {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        } while (!condition() && System.currentTimeMillis() < deadline)
    }

    /**
     * Shows the whole window and appends the activity's title to the printed heading.
     */
    private fun show(activity: Activity, name: String) = show(activity.window.decorView, name, ": " + activity.title)

    /**
     * Prints the visible texts under root, then draws root into a bitmap and saves it as a PNG
     * under target/screens. Any failure while drawing or writing only prints a note, so the run
     * goes on.
     */
    private fun show(root: View, name: String, title: String = "") {
        println("=== $name$title")
        texts(root).forEach { println("  $it") }
        try {
            // A view not yet laid out has size 0, which createBitmap rejects, so each side is kept
            // at least 1 pixel.
            val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            // Each run of characters other than letters and digits becomes one underscore; for
            // example "home, tab Cart" gives home_tab_Cart.png.
            val file = File("target/screens/" + name.replace(Regex("[^A-Za-z0-9]+"), "_") + ".png")
            file.parentFile.mkdirs()
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("  (screenshot: $file)")
        } catch (e: Throwable) {
            println("  (no screenshot: $e)")
        }
    }

    /**
     * Lists visible texts depth-first as "ClassName: text" lines, and a hidden view hides its
     * whole subtree. Rating bars print their rating, and checkable buttons, being TextViews, add
     * [on] or [off].
     */
    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is RatingBar -> listOf("RatingBar: " + view.rating)
        view is TextView -> listOf(view.javaClass.simpleName + ": " + view.text + (if (view is android.widget.CompoundButton) " [" + (if (view.isChecked) "on" else "off") + "]" else ""))
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
