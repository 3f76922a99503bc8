/*
 * Runs guest checkout in two steps. CheckoutTask prepares the checkout with the intent's
 * integrations. Its success launches the checkout container with orderId "0", which shows the web
 * checkout. The registered launcher receives the container's result and forwards a real order to
 * OnePageCheckoutActivity.
 */
package lansaza.android.app.activities

import android.content.Intent
import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContracts
import ecommerce.plobalapps.shopify.api.CheckoutTask
import lansaza.android.app.R
import org.json.JSONObject
import privaza.android.baselib.callbacks.TaskCallback
import privaza.android.baselib.model.IntegrationsModel

/**
 * Guest checkout, without an account: the cart's checkout is made (with the integrations the cart
 * passes) and opened in the web checkout, which asks for the buyer's details; its return with an
 * order id opens the thank-you screen.
 */
class GuestLoginActivity : BaseActivity() {

    /**
     * Registered as a field so it exists before the activity starts, as the result API requires.
     */
    private val checkout = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val orderId = result.data?.getStringExtra("orderId")
        // Back, a failed order lookup or orderId "0" all give no order, and the screen just
        // finishes.
        if (!orderId.isNullOrEmpty() && orderId != "0") {
            // The order id goes inside "EXTRA", where OnePageCheckoutActivity reads it. The amount
            // defaults to 0 when absent.
            startActivity(Intent(this, OnePageCheckoutActivity::class.java).putExtra("payment_amount", intent.getFloatExtra("payment_amount", 0f))
                .putExtra("EXTRA", Bundle().apply { putString("orderId", orderId) }))
        }
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setToolbarTitle(getString(R.string.guest_login))
        @Suppress("UNCHECKED_CAST", "DEPRECATION")
        val integrations = intent.getSerializableExtra(getString(R.string.integrations)) as ArrayList<IntegrationsModel>?
        CheckoutTask(-1, null, this, null, "", integrations, null, "", "", object : TaskCallback {
            override fun onTaskCompleted(response: Any) {
                val feature = JSONObject().put("container_id", "1").put("feature_name", getString(R.string.title_checkout))
                checkout.launch(Intent(this@GuestLoginActivity, MainActivityContainer::class.java).putExtra("feature_details", feature.toString())
                    .putExtra("orderId", "0").putExtra("payment_amount", intent.getFloatExtra("payment_amount", 0f)))
            }

            // A failed task finishes the screen without a result.
            override fun onTaskFailed(response: Any) = finish()
        }).execute()
    }
}
