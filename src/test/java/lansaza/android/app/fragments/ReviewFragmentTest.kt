/*
 * Exercises the product reviews sheet. openReviews points the reviews URL at the local backend,
 * opens ProductDetailsActivity for a product, taps its reviews entry and returns the
 * ReviewFragment's view. titlesAtEnd scrolls until the end row shows, then binds each row to read
 * its title. writeReview opens the dialog that the tests fill and submit. One backend serves the
 * whole class, started and stopped once, and each test uses its own product id, so a review posted
 * in one test does not change another test's list.
 */
package lansaza.android.app.fragments

import android.app.AlertDialog
import android.app.Dialog
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.RatingBar
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import backend.PlatformBackend
import io.reactivex.plugins.RxJavaPlugins
import lansaza.android.app.R
import lansaza.android.app.activities.ProductDetailsActivity
import lansaza.android.app.background.HostService
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import privaza.android.baselib.model.ProductModel
import privaza.android.baselib.prefs.AppConfig
import privaza.android.baselib.prefs.SecurePrefs
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class ReviewFragmentTest {

    companion object {
        private lateinit var backend: PlatformBackend

        @BeforeClass @JvmStatic
        fun startBackend() {
            backend = PlatformBackend(0)
        }

        @AfterClass @JvmStatic
        fun stopBackend() = backend.stop()
    }

    private val app = RuntimeEnvironment.getApplication()

    /**
     * Checks before each idle and fails with the given description once 10 seconds have passed and
     * the condition is still false.
     */
    private fun waitFor(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < deadline)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** Opens the product's screen as the cart and the notifications do, and taps its reviews. */
    private fun openReviews(productId: String): View {
        // The reviews address is read from preferences, so the failure test can redirect the next
        // post by changing it after the sheet has loaded.
        SecurePrefs(app, app.packageName).putString(AppConfig.UrlParams.baseUrl, backend.baseUrl() + "api/mobile/reviews")
        val service = Robolectric.setupService(HostService::class.java)
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, HostService::class.java), service.onBind(Intent()))
        val product = ProductModel().apply { product_id = productId; title = "Product $productId" }
        val screen = Robolectric.buildActivity(ProductDetailsActivity::class.java,
            Intent(app, ProductDetailsActivity::class.java).putExtra("TAG", product)).setup().get()
        screen.findViewById<View>(R.id.product_reviews).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The click shows the fragment under the tag "reviews". Idling lets that transaction run
        // so the fragment has a view.
        return (screen.supportFragmentManager.findFragmentByTag("reviews") as ReviewFragment).requireView()
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** The titles of the listed reviews, once the list, scrolled down, has reached its end. */
    private fun titlesAtEnd(sheet: View): List<String> {
        val list = sheet.findViewById<RecyclerView>(R.id.vertical_scroll_review_recyclerView)
        waitFor("the end of the list") {
            list.adapter?.let { list.scrollToPosition(it.itemCount - 1) }
            // A visible end row means no further pages are coming.
            list.findViewById<View>(R.id.home_screen_collections_popular_product_ends_textview)?.visibility == View.VISIBLE
        }
        val adapter = list.adapter!!
        // Every item but the last, the end row, is bound into a fresh view holder of view type 0,
        // because only laid-out rows have views of their own.
        return (0 until adapter.itemCount - 1).map {
            adapter.createViewHolder(list, 0).apply { adapter.bindViewHolder(this, it) }.itemView.findViewById<TextView>(R.id.review_item_title).text.toString()
        }
    }

    private fun writeReview(sheet: View): Dialog {
        sheet.findViewById<View>(R.id.product_review_tv_write_review).performClick()
        // The dialog is found through Robolectric's record of the latest dialog shown.
        return ShadowDialog.getLatestDialog()
    }

    @Test
    fun listsTheReviewsPageByPageWithCountAndAverageUntilAnEmptyPage() {
        val sheet = openReviews("1001")
        val titles = titlesAtEnd(sheet)
        assertEquals(12, titles.size)
        assertEquals(listOf("Goes everywhere", "Okay"), listOf(titles.first(), titles.last()))
        assertEquals("12 reviews", sheet.text(R.id.product_review_textView_reviewcount))
        // The average is compared within a 0.05 tolerance.
        assertEquals(4.1f, sheet.findViewById<RatingBar>(R.id.product_review_rt_review).rating, 0.05f)
        assertEquals(app.getString(R.string.no_more_review), sheet.text(R.id.home_screen_collections_popular_product_ends_textview))
    }

    @Test
    fun aWrittenReviewIsPostedAndShown() {
        val sheet = openReviews("1002")
        // Reading to the end first loads both existing reviews, so the later list shows whether
        // the new review appears exactly once.
        assertEquals(2, titlesAtEnd(sheet).size)
        val dialog = writeReview(sheet)
        fill(dialog)
        dialog.findViewById<View>(R.id.rating_dialog_button).performClick()

        waitFor("the new count") { sheet.text(R.id.product_review_textView_reviewcount) == "3 reviews" }
        // Each review listed once, the new one with them.
        assertEquals(listOf("Chipped", "Keeps coffee warm", "Pretty mug"), titlesAtEnd(sheet).sorted())
        // With the new rating of 3, an average of 4.0 over three reviews means the other two
        // ratings add up to 9.
        assertEquals(4.0f, sheet.findViewById<RatingBar>(R.id.product_review_rt_review).rating, 0.05f)
        // After posting, the success message is shown in an AlertDialog, the latest dialog.
        assertEquals(app.getString(R.string.review_success_message), shadowOf(ShadowDialog.getLatestDialog() as AlertDialog).message.toString())
    }

    private fun fill(dialog: Dialog) {
        dialog.findViewById<EditText>(R.id.editText_display_name).setText("Sam")
        dialog.findViewById<EditText>(R.id.product_editText_email).setText("sam@example.com")
        dialog.findViewById<RatingBar>(R.id.dialog_ratingbar).rating = 3f
        dialog.findViewById<EditText>(R.id.editText_title).setText("Chipped")
        dialog.findViewById<EditText>(R.id.editText_review).setText("Arrived with a chip on the rim.")
    }

    @Test
    fun aReviewThatCannotBeSentStaysInItsDialogWithAMessage() {
        val sheet = openReviews("1005")
        // Set after the sheet has loaded, so only the post goes to an address expected to refuse
        // the connection.
        SecurePrefs(app, app.packageName).putString(AppConfig.UrlParams.baseUrl, "http://localhost:1/api/mobile/reviews")
        val dialog = writeReview(sheet)
        fill(dialog)
        dialog.findViewById<View>(R.id.rating_dialog_button).performClick()
        waitFor("the failure message") { ShadowToast.getTextOfLatestToast() == app.getString(R.string.base_url_failure) }
        // On failure the dialog stays open with its text kept and the button enabled, so the user
        // can send it again.
        assertTrue(dialog.isShowing)
        assertEquals("Chipped", dialog.findViewById<EditText>(R.id.editText_title).text.toString())
        assertTrue(dialog.findViewById<View>(R.id.rating_dialog_button).isEnabled)
    }

    @Test
    fun aReviewPostedAfterTheSheetIsClosedIsKeptWithoutACrash() {
        // What reaches RxJava's error handler would end the app on a device.
        val crashes = ArrayList<Throwable>()
        // Collects errors instead so the test can assert that none arrived. The finally block
        // restores the default handler for other tests.
        RxJavaPlugins.setErrorHandler { crashes.add(it) }
        try {
            val sheet = openReviews("1004")
            val dialog = writeReview(sheet)
            fill(dialog)
            dialog.findViewById<View>(R.id.rating_dialog_button).performClick()
            // The sheet is dismissed right after submitting, so the post's answer arrives after
            // the sheet's view is gone.
            FragmentManager.findFragment<ReviewFragment>(sheet).dismiss()
            // Polls the backend directly, because the closed sheet has nothing left to wait on.
            waitFor("the posted review") { URL(backend.baseUrl() + "api/mobile/reviews?product_id=1004").readText().contains("Chipped") }
            // About half a second more of main-looper idling gives late callbacks time to run and
            // report any errors.
            repeat(25) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() }
            assertEquals(listOf<Throwable>(), crashes)
        } finally {
            RxJavaPlugins.reset()
        }
    }

    @Test
    fun anIncompleteReviewIsRefusedWithItsMessage() {
        val dialog = writeReview(openReviews("1003"))
        // Each call submits and expects the message for the first field still invalid. The fields
        // are then filled in order: name, email, rating, title, review.
        val refused = { message: Int ->
            dialog.findViewById<View>(R.id.rating_dialog_button).performClick()
            assertEquals(app.getString(message), ShadowToast.getTextOfLatestToast())
        }
        refused(R.string.please_enter_valid_name)
        dialog.findViewById<EditText>(R.id.editText_display_name).setText("Sam")
        // An email with nothing after the @ is refused.
        dialog.findViewById<EditText>(R.id.product_editText_email).setText("sam@")
        refused(R.string.please_enter_valid_email)
        dialog.findViewById<EditText>(R.id.product_editText_email).setText("sam@example.com")
        refused(R.string.rate_product)
        dialog.findViewById<RatingBar>(R.id.dialog_ratingbar).rating = 5f
        refused(R.string.enter_title)
        dialog.findViewById<EditText>(R.id.editText_title).setText("Good")
        refused(R.string.enter_review)
    }
}
