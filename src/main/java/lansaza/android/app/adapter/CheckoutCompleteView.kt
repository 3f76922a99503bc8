package lansaza.android.app.adapter

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import ecommerce.plobalapps.shopify.api.JsonPostRequest
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import lansaza.android.app.R
import lansaza.android.app.activities.ProductDetailsActivity
import org.json.JSONObject
import privaza.android.baselib.model.ProductModel
import privaza.android.baselib.prefs.AppConfig
import privaza.android.baselib.prefs.Logger

/**
 * The products the platform recommends with a product, listed in [container] on the page [pageTag]
 * (title and price; a tap opens the product). Nothing is shown when there are none or the request
 * fails.
 */
class CheckoutCompleteView(
    private val context: Context,
    private val pageTag: String,
    private val tracker: privaza.android.baselib.prefs.AnalyticsTracker,
    private val container: ViewGroup,
    inflater: LayoutInflater,
    private val productId: String,
    private val disposables: CompositeDisposable
) {

    fun load() {
        val request = JSONObject().put("product_id", productId).put("type", "Related")
        disposables.add(JsonPostRequest(context, request, AppConfig.ServerConfig.baseUrl + "api/mobile/recommendations").postJson()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ show(JSONObject(it).optJSONArray("products")?.let { list -> (0 until list.length()).map(list::getJSONObject) }.orEmpty()) },
                { Logger.log(pageTag, "recommendations not loaded: " + it.message) }))
    }

    private fun show(products: List<JSONObject>) {
        container.removeAllViews()
        if (products.isEmpty()) return
        container.addView(TextView(context).apply {
            setText(R.string.txt_recommended)
            setTypeface(typeface, Typeface.BOLD)
        })
        for (product in products) {
            val row = TextView(context)
            row.minHeight = (48 * context.resources.displayMetrics.density).toInt()
            row.text = product.optString("title") + "  " + tracker.getMoneyFormat(product.optString("price"))
            row.setOnClickListener {
                AnalyticsTracker.log(pageTag + "-recommendation-" + product.optString("product_id"))
                val model = ProductModel().apply { product_id = product.optString("product_id"); title = product.optString("title") }
                context.startActivity(Intent(context, ProductDetailsActivity::class.java).putExtra("TAG", model))
            }
            container.addView(row)
        }
    }
}
