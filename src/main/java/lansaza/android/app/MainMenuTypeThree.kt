/*
 * Hosts the home tabs: the bottom bar's selected item decides which fragment fills main_container
 * and what the toolbar title is. Every selection, whether a touch or navigateToTab setting
 * selectedItemId, passes through the listener to showTab. openFeature turns a feature id into a
 * tab through the analytics tracker's feature link JSON. The companion holds values shared by
 * every instance of this class and its subclass.
 */
package lansaza.android.app

import android.os.Bundle
import androidx.fragment.app.Fragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import lansaza.android.app.activities.BaseActivity
import lansaza.android.app.adapter.ActivityCallback
import lansaza.android.app.cart.CartFragment
import lansaza.android.app.fragments.MyOrdersFragment
import lansaza.android.app.fragments.PullNotificationsFragment
import lansaza.android.app.fragments.SettingsFragment
import org.json.JSONObject
import privaza.android.baselib.model.ConfigModel

/**
 * The home screen: one tab for each of the app's screens.
 */
open class MainMenuTypeThree : BaseActivity(), ActivityCallback {

    private lateinit var tabs: BottomNavigationView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main_menu)
        tabs = findViewById(R.id.bottom_navigation)
        // Returning true lets the bar mark the item as selected.
        tabs.setOnItemSelectedListener { item ->
            showTab(item.itemId)
            true
        }
        // After recreation the fragment manager restores the fragment already shown, so only a
        // fresh start shows the default tab.
        if (savedInstanceState == null) showTab(tabs.selectedItemId)
    }

    private fun showTab(itemId: Int) {
        val fragment: Fragment = when (itemId) {
            R.id.tab_notifications -> PullNotificationsFragment().also { it.onShownToUser() }
            R.id.tab_cart -> CartFragment()
            R.id.tab_my_orders -> MyOrdersFragment().also { it.arguments = Bundle().apply { putString("layout_id", "1") } }
            else -> SettingsFragment()
        }
        // Each selection builds a new fragment and replaces the old one without a back stack
        // entry.
        supportFragmentManager.beginTransaction().replace(R.id.main_container, fragment).commit()
        setToolbarTitle(tabs.menu.findItem(itemId).title)
    }

    override fun navigateToTab(tab: String, action: String?) {
        // Setting selectedItemId fires the listener, which calls showTab. An unknown tab name
        // falls back to the first menu item.
        tabs.selectedItemId = when (tab) {
            getString(R.string.config_shop_profile) -> R.id.tab_settings
            getString(R.string.config_shop_cart) -> R.id.tab_cart
            else -> tabs.menu.getItem(0).itemId
        }
    }

    override fun openFeature(appFeatureId: String, source: String, model: ConfigModel) {
        // With no link for the id nothing happens. A link without feature_id makes getString throw
        // a JSONException.
        val feature = analytics.getFeatureLinkJson(appFeatureId) ?: return
        navigateToTab(JSONObject(feature).getString("feature_id"), source)
    }

    companion object {
        var cartNeedsRefresh = false
        var hasPendingFeature = false
        var pendingFeature = ""
    }
}
