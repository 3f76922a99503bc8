/*
 * Loads the shop's product list integration, then fetches page "1" of either category results or
 * keyword results and writes them into one text view. A non-empty keywords extra takes precedence,
 * and the category is then left out of the query. The filter sheet gets the current category,
 * keywords, integration, sort order and filters. An OK result from it replaces the filters and
 * sort order and reloads. Subscriptions go into compositeDisposable, which is cleared when the
 * screen is destroyed.
 */
package lansaza.android.app.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import ecommerce.plobalapps.shopify.common.GetConfigHandlerNew
import ecommerce.plobalapps.shopify.search.SearchService
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import lansaza.android.app.R
import lansaza.android.app.filter.FilterBottomSheet
import privaza.android.baselib.model.CategoryModel
import privaza.android.baselib.model.FilterModel
import privaza.android.baselib.model.IntegrationsModel
import privaza.android.baselib.model.ProductModel

/**
 * A category's product list, opened with the category (getString(categorymodel)) and its title
 * (getString(title)), or the search results for getString(keywords): the first page of the shop's
 * product list integration, narrowed by the filters picked in the filter sheet.
 */
class ProductActivity : BaseActivity(), FilterBottomSheet.FilterListener {

    private var category: CategoryModel? = null
    private var keywords = ""
    private var integration: IntegrationsModel? = null
    private var filters = ArrayList<FilterModel>()
    /**
     * Empty means no chosen order. It is passed only to the category search; the keyword search
     * takes none.
     */
    private var sortOrder = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_product)
        category = intent.getParcelableExtra(getString(R.string.categorymodel))
        keywords = intent.getStringExtra(getString(R.string.keywords)) ?: ""
        // Without a title extra, the keywords become the title, possibly empty.
        setToolbarTitle(intent.getStringExtra(getString(R.string.title)) ?: keywords)
        findViewById<TextView>(R.id.category_name).text = category?.category_name ?: keywords
        findViewById<View>(R.id.filter).setOnClickListener { openFilters() }
        // The config is fetched on an io thread and delivered on the main thread. An error is only
        // printed, so the list stays empty.
        compositeDisposable.add(GetConfigHandlerNew.getPLPConfig(this).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread()).subscribe({
                integration = it.object1 as IntegrationsModel?
                loadProducts()
            }, { it.printStackTrace() }))
    }

    private fun loadProducts() {
        // Until the config has arrived, nothing loads, including after a filter result.
        val integration = integration ?: return
        val search = SearchService.sharedInstance
        val filter = search.buildFilterQuery(filters)
        val request = if (keywords.isEmpty())
            // With no category extra, an empty CategoryModel is searched.
            search.searchByCategory(this, integration, category ?: CategoryModel(), "1", filter, sortOrder, true, null)
        else search.searchProducts(this, integration, keywords, "1", filter, true, null)
        val list = findViewById<TextView>(R.id.products)
        // Only the first emission is used. A stream that completes without one errors and shows
        // the failure text.
        compositeDisposable.add(request.firstOrError().subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread()).subscribe({ config ->
                @Suppress("UNCHECKED_CAST")
                val products = config.object1 as ArrayList<ProductModel>? ?: ArrayList()
                // Each product is one line: title, two spaces, the first variant's formatted
                // price, and a sold-out mark when out of stock.
                list.text = if (products.isEmpty()) getString(R.string.no_products) else products.joinToString("\n") {
                    it.title + "  " + analytics.formatPrice(it.variantList[0].price.toString(), "product.price") +
                        (if (it.isOutOfStock) " " + getString(R.string.sold_out) else "")
                }
            }, { list.setText(R.string.base_url_failure) }))
    }

    private fun openFilters() {
        val sheet = FilterBottomSheet()
        sheet.arguments = Bundle().apply {
            // An empty CategoryModel stands in when there is none, so the sheet always receives a
            // parcelable.
            putParcelable(getString(R.string.categorymodel), category ?: CategoryModel())
            putString(getString(R.string.keywords), keywords)
            putSerializable(getString(R.string.integrations), integration)
            putString("sort_order", sortOrder)
            putParcelableArrayList("filters", filters)
        }
        sheet.setListener(this)
        sheet.show(supportFragmentManager, "filters")
    }

    override fun onFilterResult(resultCode: Int, data: Intent) {
        // A cancelled or non-OK result keeps the current filters and order.
        if (resultCode != Activity.RESULT_OK) return
        @Suppress("UNCHECKED_CAST")
        filters = data.getSerializableExtra(getString(R.string.list)) as ArrayList<FilterModel>? ?: ArrayList()
        // A result without sort_order keeps the previous order.
        sortOrder = data.getStringExtra("sort_order") ?: sortOrder
        loadProducts()
    }
}
