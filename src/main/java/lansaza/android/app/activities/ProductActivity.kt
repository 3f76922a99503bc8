package lansaza.android.app.activities

import android.os.Bundle
import android.widget.TextView
import lansaza.android.app.R
import privaza.android.baselib.model.CategoryModel

/**
 * A category's product list, opened with the category (getString(categorymodel)) and its title
 * (getString(title)).
 */
class ProductActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_product)
        val category = intent.getParcelableExtra<CategoryModel>(getString(R.string.categorymodel))
        setToolbarTitle(intent.getStringExtra(getString(R.string.title)) ?: "")
        findViewById<TextView>(R.id.category_name).text = category?.category_name
    }
}
