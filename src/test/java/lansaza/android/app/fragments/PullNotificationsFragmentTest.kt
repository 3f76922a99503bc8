/*
 * Opens the notifications tab of the home activity against a local backend and checks the inbox.
 * It covers the order of the notifications, the end row, the unread count and the last-visited id
 * that opening the inbox updates, and where a tap on each kind of notification leads. Before every
 * test, setup scrolls the list until its end row shows, so the pages the backend serves are loaded
 * before a test reads the adapter. tap then clicks a row and returns the intent home recorded.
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
import lansaza.android.app.MainMenuTypeThree
import lansaza.android.app.MyApplication
import lansaza.android.app.R
import lansaza.android.app.activities.MainActivityContainer
import lansaza.android.app.activities.ProductActivity
import lansaza.android.app.activities.ProductDetailsActivity
import lansaza.android.app.adapter2.NotificationAdapter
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
import privaza.android.baselib.model.CategoryModel
import privaza.android.baselib.model.ProductModel
import privaza.android.baselib.prefs.AppConfig
import privaza.android.baselib.prefs.SecurePrefs
import privaza.android.baselib.utils.AppGlobals
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class PullNotificationsFragmentTest {

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var backend: PlatformBackend
    private lateinit var home: MainMenuTypeThree
    private lateinit var list: RecyclerView

    @Before
    fun openInbox() {
        backend = PlatformBackend(0)
        AppConfig.ServerConfig.baseUrl = backend.baseUrl()
        MyApplication.getInstance().saveShopConfig(JSONObject(URL(backend.baseUrl() + "api/mobile/config").readText()))
        // Starts non-zero so the test can see that opening the inbox resets it to 0.
        AppGlobals.unreadNotificationCount = 3
        // Robolectric binds services only to the binder a test hands it.
        val service = Robolectric.setupService(HostService::class.java)
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, HostService::class.java), service.onBind(Intent()))
        home = Robolectric.buildActivity(MainMenuTypeThree::class.java).setup().get()
        home.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.tab_notifications
        shadowOf(Looper.getMainLooper()).idle()
        list = home.findViewById(R.id.recyclerView)
        // Scrolled to the end until the inbox's end row shows.
        val deadline = System.currentTimeMillis() + 10_000
        // Each pass scrolls to the current last item, which loads the next page. The loop runs at
        // least once and stops when the end row shows or after 10 seconds, without failing.
        do {
            list.adapter?.let { list.scrollToPosition(it.itemCount - 1) }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        } while (list.findViewById<View>(R.id.home_screen_collections_popular_product_ends_textview)?.isShown != true &&
            System.currentTimeMillis() < deadline)
    }

    @After
    fun stop() = backend.stop()

    private fun tap(position: Int): Intent {
        // The row must be laid out before findViewHolderForAdapterPosition can find it. Under
        // Robolectric the click only records the intent, which is then taken from home's queue.
        list.scrollToPosition(position)
        shadowOf(Looper.getMainLooper()).idle()
        list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        return shadowOf(home).nextStartedActivity
    }

    @Test
    fun inboxListsThePagesAndMarksThemSeen() {
        val adapter = list.adapter as NotificationAdapter
        // Seven notifications across the loaded pages, newest first: n7 down to n1.
        assertEquals(listOf("n7", "n6", "n5", "n4", "n3", "n2", "n1"), (0..6).map { adapter.getNotification(it).notificationId })
        assertEquals(app.getString(R.string.notifications_list_end),
            list.findViewById<TextView>(R.id.home_screen_collections_popular_product_ends_textview).text)
        assertEquals(0, AppGlobals.unreadNotificationCount)
        // 0 is the value returned when nothing is stored, so any positive value shows the last
        // visited id was saved.
        assertTrue(SecurePrefs(app, app.packageName).getLong("last_visited_notification_id", 0) > 0)
    }

    @Test
    fun tappingANotificationOpensItsTarget() {
        // The first four rows cover four kinds of target: a product, a category, an outside link
        // opened with ACTION_VIEW, and a feature page in the container with id 5.
        val product = tap(0)
        assertEquals(ProductDetailsActivity::class.java.name, product.component!!.className)
        assertEquals("1001", product.getParcelableExtra<ProductModel>("TAG")!!.product_id)
        val category = tap(1)
        assertEquals(ProductActivity::class.java.name, category.component!!.className)
        assertEquals("winter", category.getParcelableExtra<CategoryModel>(app.getString(R.string.categorymodel))!!.category_id)
        val link = tap(2)
        assertEquals(Intent.ACTION_VIEW, link.action)
        assertEquals("https://www.example.com/care-guide", link.dataString)
        val feature = tap(3)
        assertEquals(MainActivityContainer::class.java.name, feature.component!!.className)
        assertEquals("5", JSONObject(feature.getStringExtra("feature_details")!!).getString("container_id"))
    }
}
