/*
 * Loads the products related to productId off the main thread and, back on the main thread,
 * replaces the rows of container with one row per product. A failed load hides the container. The
 * subscription goes into the caller's disposables, so clearing them drops a load still pending.
 * Tapping a row logs "recommendation_opened" through tracker with pageTag and the product id, then
 * opens ProductDetailsActivity for that product.
 */
package lansaza.android.app.adapter

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import ecommerce.plobalapps.shopify.related.RelatedProductsLoader
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import lansaza.android.app.activities.ProductDetailsActivity
import privaza.android.baselib.model.ProductModel
import privaza.android.baselib.prefs.AnalyticsTracker

/**
 * The recommendations below a completed order: the products related to [productId], a row each
 * (title and price) in [container]; a row opens its product. The block is hidden when none load.
 */
class CheckoutCompleteView(
    private val context: Context,
    private val pageTag: String,
    private val tracker: AnalyticsTracker,
    private val container: LinearLayout,
    private val inflater: LayoutInflater,
    private val productId: String,
    private val disposables: CompositeDisposable
) {

    /**
     * Each call adds a new subscription, but show removes the old rows first, so calling it again
     * does not stack duplicate rows. On error only the visibility changes, and any rows already
     * shown stay in place.
     */
    fun load() {
        disposables.add(RelatedProductsLoader(context, Bundle(), "", productId, "", "").fetchRelatedProducts()
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe({ show(it) }, { container.visibility = View.GONE }))
    }

    fun render() = load()

    private fun show(products: ArrayList<ProductModel>) {
        container.removeAllViews()
        // An empty result hides the whole block instead of leaving an empty container on screen.
        container.visibility = if (products.isEmpty()) View.GONE else View.VISIBLE
        for (product in products) {
            val row = inflater.inflate(android.R.layout.simple_list_item_2, container, false)
            row.findViewById<TextView>(android.R.id.text1).text = product.title
            // Uses the price of the first variant, formatted by tracker; a product with no
            // variants gets an empty price line.
            row.findViewById<TextView>(android.R.id.text2).text =
                product.variantList?.firstOrNull()?.let { tracker.formatPrice(it.price.toString()) } ?: ""
            row.setOnClickListener {
                tracker.trackEvent("recommendation_opened", mapOf("page" to pageTag, "product_id" to product.product_id))
                // ProductDetailsActivity reads the product from "TAG". No "ID" extra is passed, so
                // its variant line is left empty.
                context.startActivity(Intent(context, ProductDetailsActivity::class.java).putExtra("TAG", product))
            }
            container.addView(row)
        }
    }
}
