package lansaza.android.app.activities

import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.Fragment
import ecommerce.plobalapps.shopify.common.SDKUtility
import ecommerce.plobalapps.shopify.tasks.ApiTask
import lansaza.android.app.R
import lansaza.android.app.adapter.ActivityCallback
import lansaza.android.app.cart.CartFragment
import lansaza.android.app.fragments.OrderConfirmationFragment
import lansaza.android.app.fragments.SettingsFragment
import org.json.JSONObject
import privaza.android.baselib.callbacks.TaskCallback
import privaza.android.baselib.model.ConfigModel

/**
 * Shows one feature screen, chosen by the container_id of the "feature_details" JSON it is started
 * with; it finishes at once for a container it does not have. The checkout ("1") shows the order
 * confirmation once it has come back ("orderId" other than "0"), else the web checkout; "4" shows
 * the page of elements_json's webview_url.
 */
class MainActivityContainer : BaseActivity(), ActivityCallback {

    private var page: Fragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_container)
        // A missing extra parses as an empty object. Its container_id is then "", and the screen
        // finishes.
        val feature = JSONObject(intent.getStringExtra("feature_details") ?: "{}")
        setToolbarTitle(feature.optString("feature_name"))
        // After a recreation the fragment manager restores the fragment, so none is added again.
        if (savedInstanceState != null) return
        // An "orderId" that is missing or "0" means the checkout has not come back yet.
        val fragment: Fragment? = when (feature.optString("container_id")) {
            "2" -> CartFragment()
            "1" -> if (intent.getStringExtra("orderId").let { it != null && it != "0" }) OrderConfirmationFragment() else null
            "5" -> SettingsFragment()
            else -> null
        }
        val url = feature.optJSONObject("elements_json")?.optString("webview_url").orEmpty()
        // A checkout without an order and container "4" both show a web page. The URL is
        // elements_json's webview_url, else the checkout's web URL, else the cart's.
        if (fragment == null && feature.optString("container_id") in setOf("1", "4")) {
            val sdkUtility = SDKUtility.getInstance(this)
            // Only container "1" watches for the thank-you page.
            showPage(url.ifEmpty { (sdkUtility.checkoutNew ?: sdkUtility.cart)?.webUrl.orEmpty() }, feature.optString("container_id") == "1")
            return
        }
        if (fragment == null) {
            finish()
            return
        }
        // The fragment gets all extras, including orderId and payment_amount.
        fragment.arguments = intent.extras
        page = fragment
    }

    /** The page goes in once the window is there: the cart loads only while it is visible. */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Cleared after use, so a later attach does not replace the fragment again.
        page?.let { supportFragmentManager.beginTransaction().replace(R.id.container, it).commit() }
        page = null
    }

    /**
     * The web checkout ([checkout]) ends on Shopify's thank-you page: the platform then tells the
     * checkout's order, which goes back as "orderId"; without one the return carries none.
     */
    private fun showPage(url: String, checkout: Boolean) {
        val webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                // Either spelling of the thank-you path counts. Other URLs, and pages that are not
                // the checkout, are ignored.
                if (!checkout || !(url.contains("thank_you") || url.contains("thank-you"))) return
                ApiTask(-1, null, this@MainActivityContainer, null, true, "checkout", object : TaskCallback {
                    // optString gives "" when the response has no "order".
                    override fun onTaskCompleted(response: Any) = done(Intent().putExtra("orderId", (response as JSONObject).optString("order")))
                    override fun onTaskFailed(response: Any) = done(Intent())
                }).execute()
            }
        }
        findViewById<ViewGroup>(R.id.container).addView(webView)
        webView.loadUrl(url)
    }

    private fun done(result: Intent) {
        setResult(RESULT_OK, result)
        finish()
    }

    /**
     * The container has no tabs, so it closes back to the home.
     */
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
        // Other tags leave the title as it is.
        if (tag == "checkout_complete_page") setToolbarTitle(value)
    }
}
