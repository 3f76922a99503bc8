package lansaza.android.app.activities

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.core.os.bundleOf
import lansaza.android.app.R
import lansaza.android.app.fragments.ReviewFragment
import privaza.android.baselib.model.ProductModel

/**
 * A product's screen, opened with the product ("TAG") and, where one is chosen, its variant id
 * ("ID"); its reviews open in a sheet over it.
 */
class ProductDetailsActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_product_details)
        val product = intent.getParcelableExtra<ProductModel>("TAG")
        setToolbarTitle(product?.title ?: "")
        findViewById<TextView>(R.id.product_title).text = product?.title
        // Shows the variant id as passed; it is null when none was chosen.
        findViewById<TextView>(R.id.product_variant).text = intent.getStringExtra("ID")
        val reviews = findViewById<View>(R.id.product_reviews)
        // Hidden without a product, so the click below runs only when a product exists.
        reviews.visibility = if (product == null) View.GONE else View.VISIBLE
        reviews.setOnClickListener {
            ReviewFragment().apply {
                // "type" is the review integration from prefs, or an empty string when none is
                // stored.
                arguments = bundleOf("Product_id" to product!!.product_id, "product" to product,
                    "type" to prefs.getString(REVIEW_INTEGRATION, ""))
            }.show(supportFragmentManager, "reviews")
        }
    }

    companion object {
        /** Shop-configuration key of the review integration the reviews are asked from. */
        const val REVIEW_INTEGRATION = "review_integration"
    }
}
