package lansaza.android.app.activities

import android.os.Bundle
import androidx.fragment.app.Fragment
import lansaza.android.app.R
import lansaza.android.app.adapter.ActivityCallback
import lansaza.android.app.cart.CartFragment
import lansaza.android.app.fragments.OrderConfirmationFragment
import lansaza.android.app.fragments.SettingsFragment
import org.json.JSONObject
import privaza.android.baselib.model.ConfigModel

/**
 * Shows one feature screen, chosen by the container_id of the "feature_details" JSON it is started
 * with; it finishes at once for a container it does not have. The checkout ("1") shows the order
 * confirmation once it has come back ("orderId" other than "0").
 */
class MainActivityContainer : BaseActivity(), ActivityCallback {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_container)
        val feature = JSONObject(intent.getStringExtra("feature_details") ?: "{}")
        setToolbarTitle(feature.optString("feature_name"))
        if (savedInstanceState != null) return
        val fragment: Fragment? = when (feature.optString("container_id")) {
            "2" -> CartFragment()
            "1" -> if (intent.getStringExtra("orderId").let { it != null && it != "0" }) OrderConfirmationFragment() else null
            "5" -> SettingsFragment()
            else -> null
        }
        if (fragment == null) {
            finish()
            return
        }
        fragment.arguments = intent.extras
        supportFragmentManager.beginTransaction().replace(R.id.container, fragment).commit()
    }

    override fun navigateToTab(tab: String, action: String?) {
        finish()
    }

    /**
     * The container has no tabs: back to the home.
     */
    override fun openFeature(appFeatureId: String, source: String, model: ConfigModel) {
        finish()
    }

    /**
     * The order confirmation's payment outcome becomes the page's title.
     */
    override fun onAction(tag: String, value: String) {
        if (tag == "checkout_complete_page") setToolbarTitle(value)
    }
}
