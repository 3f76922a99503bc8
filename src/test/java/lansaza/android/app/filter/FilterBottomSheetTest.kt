/*
 * Tests the product list's filter bottom sheet under Robolectric. The sheet gets its facets either
 * from the real HostService with the search integration aimed at a local PlatformBackend, or from
 * a Messenger bound in HostService's place that replies with prepared FilterModel lists. The
 * helpers open the product screen and then the sheet, find rows by their header text, expand and
 * tick them, and apply. The sheet's result is read back through its FilterListener or through the
 * product list text. Every wait polls the main looper, because the sheet's host replies are posted
 * there.
 */
package lansaza.android.app.filter

import android.content.ComponentName
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import backend.PlatformBackend
import com.google.android.material.slider.RangeSlider
import lansaza.android.app.R
import lansaza.android.app.activities.ProductActivity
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
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import privaza.android.baselib.model.CategoryModel
import privaza.android.baselib.model.FilterModel
import privaza.android.baselib.model.FilterValueModel
import privaza.android.baselib.prefs.SecurePrefs

/**
 * The tall screen qualifier sets the size the lists are laid out in; the row helpers below only
 * see children that are laid out.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class FilterBottomSheetTest {

    companion object {
        /**
         * One backend for the whole class, started before the first test and stopped after the
         * last.
         */
        private lateinit var backend: PlatformBackend

        @BeforeClass @JvmStatic
        fun startBackend() {
            backend = PlatformBackend(0)
        }

        @AfterClass @JvmStatic
        fun stopBackend() = backend.stop()
    }

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var screen: ProductActivity

    private fun waitFor(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < deadline)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** The winter collection's screen with the shop's search integration, its products listed. */
    private fun openCollection(): TextView {
        // Turns on site search with filters for the product list, sending its requests to this
        // class's backend.
        SecurePrefs(app, app.packageName).putString("product_list_integrations",
            """{"site_search": {"enabled": true, "url": "${backend.baseUrl()}api/search", "siteId": "shop", "filters": {"enabled": true}}}""")
        bind(Robolectric.setupService(HostService::class.java).onBind(Intent()))
        screen = Robolectric.buildActivity(ProductActivity::class.java, Intent(app, ProductActivity::class.java)
            .putExtra(app.getString(R.string.categorymodel), CategoryModel().apply { category_id = "winter" })).setup().get()
        val products = screen.findViewById<TextView>(R.id.products)
        // The winter collection lists six products, one per line.
        waitFor("the products") { products.text.lines().size == 6 }
        return products
    }

    /**
     * The binder returned here is what the app gets from any bindService to HostService, either
     * the real service's or a Messenger's.
     */
    private fun bind(binder: android.os.IBinder) =
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, HostService::class.java), binder)

    /** Opens the filter sheet; its list once the host has answered. */
    private fun openSheet(): RecyclerView {
        screen.findViewById<View>(R.id.filter).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The sheet is added under the tag "filters"; its facet list is only complete once the
        // host has answered, hence the wait.
        val list = (screen.supportFragmentManager.findFragmentByTag("filters") as FilterBottomSheet).requireView()
            .findViewById<RecyclerView>(R.id.elCategory)
        waitFor("the filters") { list.childCount > 0 }
        return list
    }

    /**
     * Matches a laid-out row by its header text; first throws if that row is not on screen.
     */
    private fun RecyclerView.row(name: String): View =
        (0 until childCount).map { getChildAt(it) }.first { it.findViewById<TextView>(R.id.text_category_name).text == name }

    /**
     * Looks the row up again after the idle, because expanding redraws the list and may bind the
     * row to a different view.
     */
    private fun RecyclerView.expand(name: String): View {
        row(name).findViewById<View>(R.id.text_category_name).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return row(name)
    }

    /**
     * Expands the facet and then ticks the first value whose text starts with value.
     */
    private fun RecyclerView.tick(facet: String, value: String) {
        val values = expand(facet).findViewById<RecyclerView>(R.id.recyclerViewChildItems)
        (0 until values.childCount).map { values.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.text_child_item).text.startsWith(value) }
            .findViewById<View>(R.id.checkbox_child_item).performClick()
    }

    /**
     * Looks the id up from the root view, so buttons outside the list, such as apply and clear
     * all, can be clicked from it.
     */
    private fun View.click(id: Int) = rootView.findViewById<View>(id).performClick()

    @Test
    fun showsFacetsAppliesAndClears() {
        val products = openCollection()
        val list = openSheet()
        assertEquals(listOf("Product type", "Brand", "Color", "Price"),
            (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.text_category_name).text })
        list.tick("Color", "Grey")
        list.tick("Price", "Less than")
        list.click(R.id.tvApply)
        // Grey and the lowest price band leave only Wool Socks.
        waitFor("the filtered products") { products.text.startsWith("Wool Socks") && products.text.lines().size == 1 }
        // Clearing in the reopened sheet lists the whole collection again.
        openSheet().click(R.id.tvClearAll)
        waitFor("all products") { products.text.lines().size == 6 }
    }

    /**
     * A slider facet with one value whose label holds its bounds, for example "0,100".
     */
    private fun slider(name: String, bounds: String) = FilterModel().apply {
        id = name; this.name = name; type = "slider"; selectedValues = ArrayList()
        values = arrayListOf(FilterValueModel().apply { label = bounds })
    }

    /** A host that answers the sheet's request with [filters], then the screen; none: it never answers. */
    private fun openScreenWith(filters: ArrayList<FilterModel>?) {
        // Every message gets the same reply: what 33 with a successful status, the tag "list" and
        // the filters. With null it returns true without replying, so the sheet keeps waiting.
        bind(Messenger(Handler(Looper.getMainLooper()) { msg ->
            if (filters != null) msg.replyTo.send(Message.obtain(null, 33).apply {
                data = Bundle().apply {
                    putBoolean("REQUEST_STATUS", true)
                    putString("TAG", "list")
                    putParcelableArrayList("list", filters)
                }
            })
            true
        }).binder)
        // Built with no category extra; the filters come only from the Messenger above.
        screen = Robolectric.buildActivity(ProductActivity::class.java).setup().get()
    }

    /** Apply; the filters the sheet hands back. */
    private fun RecyclerView.applyFilters(): ArrayList<FilterModel> {
        var chosen: ArrayList<FilterModel>? = null
        (screen.supportFragmentManager.findFragmentByTag("filters") as FilterBottomSheet).setListener(object : FilterBottomSheet.FilterListener {
            @Suppress("UNCHECKED_CAST")
            override fun onFilterResult(resultCode: Int, data: Intent) {
                // The result's "list" extra holds the filters as the sheet applied them.
                chosen = data.getSerializableExtra("list") as ArrayList<FilterModel>
            }
        })
        click(R.id.tvApply)
        // Fails if apply did not call the listener before click returned.
        return chosen!!
    }

    @Test
    fun singleChoiceKeepsOneValue() {
        openScreenWith(arrayListOf(slider("Price", "0,100")))
        val list = openSheet()
        val slider = list.expand("Price").findViewById<RangeSlider>(R.id.rangeSlider_items)
        slider.setValues(20f, 80f)
        slider.setValues(30f, 60f)
        val chosen = list.applyFilters()
        // After two moves only the last range is kept, as one selected value "30.0,60.0".
        assertEquals(listOf("30.0,60.0"), chosen[0].selectedValues.map { it.value })
        assertEquals(1, chosen[0].values_selected_count)
    }

    @Test
    fun aSecondTapOnAHeaderBeforeTheListIsRedrawnIsIgnored() {
        openScreenWith(arrayListOf(slider("Price", "0,100")))
        val list = openSheet()
        val header = list.row("Price").findViewById<View>(R.id.text_category_name)
        header.performClick()
        // Both clicks land before the list is redrawn. If both were taken, the slider would open
        // and close again, so the visible slider shows the second was ignored.
        header.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.VISIBLE, list.row("Price").findViewById<View>(R.id.linear_layout_slider).visibility)
    }

    @Test
    fun scrolledSlidersKeepTheirOwnValues() {
        // Sixty sliders with upper bounds 10 to 600, more than the screen holds at once.
        openScreenWith(ArrayList((1..60).map { slider("Range $it", "0,${it * 10}") }))
        val list = openSheet()
        // Rows scrolled off are drawn again for other sliders further down.
        list.scrollBy(0, 1500)
        shadowOf(Looper.getMainLooper()).idle()
        // No slider was touched, so no filter may come back with a selected value, including those
        // drawn in reused rows.
        assertEquals(emptyList<String>(), list.applyFilters().filter { it.selectedValues.isNotEmpty() }.map { it.name })
    }

    @Test
    fun closeWhileTheFiltersLoadClosesTheSheet() {
        // The host never answers, so the sheet is still loading when close is clicked.
        openScreenWith(null)
        screen.findViewById<View>(R.id.filter).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        (screen.supportFragmentManager.findFragmentByTag("filters") as FilterBottomSheet).requireView().click(R.id.ivClose)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(null, screen.supportFragmentManager.findFragmentByTag("filters"))
    }

    @Test
    fun offlineApplyShowsTheError() {
        val products = openCollection()
        val list = openSheet()
        list.tick("Color", "Grey")
        // With no active network, apply must show the error and leave the list at its six
        // products.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        list.click(R.id.tvApply)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(app.getString(R.string.check_internet), ShadowToast.getTextOfLatestToast())
        assertEquals(6, products.text.lines().size)
    }
}
