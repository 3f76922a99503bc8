/*
 * Checks the app's start against a PlatformBackend kept running for the whole class: the shop
 * configuration saved in SecurePrefs, the home screen's tabs, the settings push switch and the
 * update prompt. Each test sets a FakeAppUpdateManager on ShadowAppUpdateManagerFactory before a
 * screen is built, because the shadow hands that field to the app. home() registers HostService's
 * binder and then builds MainMenuTypeThree. waitFor runs the main looper until a condition holds
 * and fails the test after ten seconds.
 */
package lansaza.android.app

import android.app.AlertDialog
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import backend.PlatformBackend
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import lansaza.android.app.background.HostService
import lansaza.android.app.fragments.SettingsFragment
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import privaza.android.baselib.prefs.AppManager
import privaza.android.baselib.prefs.SecurePrefs

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowAppUpdateManagerFactory::class], instrumentedPackages = ["com.google.android.play.core.appupdate"])
class StartTest {

    companion object {
        /**
         * Created before the first test and stopped after the last. Its events list holds what the
         * app sent it.
         */
        private lateinit var backend: PlatformBackend

        @BeforeClass @JvmStatic
        fun startBackend() {
            backend = PlatformBackend(8089)
        }

        @AfterClass @JvmStatic
        fun stopBackend() = backend.stop()
    }

    private val app = RuntimeEnvironment.getApplication()

    /**
     * Returns at once if the condition already holds. Otherwise it idles and sleeps 20 ms per
     * round, and once 10 s have passed it fails with the name of what was awaited.
     */
    private fun waitFor(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < deadline)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    private fun home(): MainMenuTypeThree {
        // Robolectric binds services only to the binder a test hands it.
        val service = Robolectric.setupService(HostService::class.java)
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, HostService::class.java), service.onBind(Intent()))
        // Each call builds a new home activity, so state read from it comes from storage rather
        // than from an earlier screen.
        return Robolectric.buildActivity(MainMenuTypeThree::class.java).setup().get()
    }

    @Test
    fun startLoadsTheShopConfigAndShowsHomeWithItsTabs() {
        // Set before home is built, since the screens get their update manager from the shadowed
        // factory.
        ShadowAppUpdateManagerFactory.manager = FakeAppUpdateManager(app)
        val prefs = SecurePrefs(app, app.packageName)
        // The configuration is fetched after start and saved in SecurePrefs; the presence of
        // menu_type is taken to mean it has been saved.
        waitFor("the shop configuration") { prefs.contains("menu_type") }
        assertEquals("optional", prefs.getString("customer_accounts", null))
        assertTrue(prefs.getString("review_client_details", "")!!.contains("default_attributes"))

        val home = home()
        val tabs = home.findViewById<BottomNavigationView>(R.id.bottom_navigation)
        assertEquals("Settings", tabs.menu.findItem(R.id.tab_settings).title)
        assertEquals("Settings", home.supportActionBar!!.title)
        assertNotNull(home.findViewById(R.id.notificationSwitch))
    }

    @Test
    fun settingsSwitchPersistsThePushSettingAndTellsTheBackend() {
        ShadowAppUpdateManagerFactory.manager = FakeAppUpdateManager(app)
        val switch = home().findViewById<SwitchCompat>(R.id.notificationSwitch)
        // The push setting starts on.
        assertTrue(switch.isChecked)
        switch.performClick()

        // A newly built home reads the switch as off, so the change was stored and not just shown
        // on the old view.
        assertFalse(home().findViewById<SwitchCompat>(R.id.notificationSwitch).isChecked)
        // Reads the backend's recorded events while holding their lock, and waits for one whose
        // JSON has enabled set to false.
        waitFor("the event") { synchronized(backend.events) { backend.events.any { it.contains("\"enabled\":false") } } }
    }

    @Test
    fun updatePromptAppearsWhileTheStoredTapCountIsThreeOrLess() {
        val manager = FakeAppUpdateManager(app)
        // Marks an update as available, with 2 as the available version code.
        manager.setUpdateAvailable(2)
        ShadowAppUpdateManagerFactory.manager = manager
        // With a stored tap count of 4, no prompt is expected; the count is then lowered to 3 and
        // a prompt is expected.
        AppManager.getInstance().putInt(app, app.packageName, "tap_count", 4)
        val home = home()
        // A screen opened over a visible one checks for an update.
        val openScreen = {
            home.supportFragmentManager.beginTransaction().add(R.id.main_container, SettingsFragment()).commitNow()
            shadowOf(Looper.getMainLooper()).idle()
        }
        openScreen()
        assertNull(ShadowDialog.getLatestDialog())

        AppManager.getInstance().putInt(app, app.packageName, "tap_count", 3)
        openScreen()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertEquals(app.getString(R.string.update), dialog.findViewById<TextView>(R.id.btn_update).text)
        // After the prompt, the stored tap count reads 4, one more than the 3 set above.
        assertEquals(4, AppManager.getInstance().getInt(app, app.packageName, "tap_count", 0))
    }
}
