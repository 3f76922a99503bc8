package lansaza.android.app.activities

import android.content.Intent
import android.os.Bundle
import lansaza.android.app.R
import org.json.JSONObject

/**
 * The checkout's last step. Back from the web checkout with an order ("EXTRA" holding "orderId"),
 * it hands on to the checkout container's order confirmation (thank-you); otherwise a screen with
 * its title.
 */
class OnePageCheckoutActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setToolbarTitle(getString(R.string.title_checkout))
        val extra = intent.getBundleExtra("EXTRA")
        // A null EXTRA or an empty orderId leaves this screen showing only its title.
        if (extra?.getString("orderId").isNullOrEmpty()) return
        // Container "1" with an orderId makes MainActivityContainer show the order confirmation.
        val feature = JSONObject().put("container_id", "1").put("feature_name", getString(R.string.title_checkout))
        // EXTRA is non-null here, since the check above returned otherwise. payment_amount is 0
        // when absent.
        startActivity(Intent(this, MainActivityContainer::class.java).putExtras(extra!!).putExtra("feature_details", feature.toString())
            .putExtra("payment_amount", intent.getFloatExtra("payment_amount", 0f)))
        // Finishes so that back does not return to this step.
        finish()
    }
}
