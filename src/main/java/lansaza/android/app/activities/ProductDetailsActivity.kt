package lansaza.android.app.activities

import android.os.Bundle
import android.widget.TextView
import lansaza.android.app.R
import privaza.android.baselib.model.ProductModel

/**
 * A product's screen, opened with the product ("TAG") and, where one is chosen, its variant id
 * ("ID").
 */
class ProductDetailsActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_product_details)
        val product = intent.getParcelableExtra<ProductModel>("TAG")
        setToolbarTitle(product?.title ?: "")
        findViewById<TextView>(R.id.product_title).text = product?.title
        findViewById<TextView>(R.id.product_variant).text = intent.getStringExtra("ID")
    }
}
