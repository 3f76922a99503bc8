/*
 * Runs SearchService's shared instance against one PlatformBackend that is started for the whole
 * class; each test instance builds its integration from the backend's URL. Keyword search is paged
 * by a page-number string, and category search adds a filter string and a sort key.
 * buildFilterQuery turns the selected filter values into that filter string. Results come back in
 * a holder: object1 holds the products, object2 the paging status JSON, and object5 the facets.
 */
package ecommerce.plobalapps.shopify.search

import backend.PlatformBackend
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import privaza.android.baselib.model.CategoryModel
import privaza.android.baselib.model.FilterModel
import privaza.android.baselib.model.FilterValueModel
import privaza.android.baselib.model.IntegrationsModel
import privaza.android.baselib.model.ProductModel

@RunWith(RobolectricTestRunner::class)
@Suppress("UNCHECKED_CAST")
class SearchServiceTest {

    companion object {
        /**
         * JUnit's class-level hooks must be static, so the backend lives in the companion and is
         * set in startBackend.
         */
        private lateinit var backend: PlatformBackend

        @BeforeClass @JvmStatic
        fun startBackend() {
            backend = PlatformBackend(0)
        }

        @AfterClass @JvmStatic
        fun stopBackend() = backend.stop()
    }

    private val app = RuntimeEnvironment.getApplication()
    private val search = SearchService.sharedInstance
    /**
     * Built for each test instance, after startBackend has run, so baseUrl is available.
     */
    private val integration = IntegrationsModel().apply { url = backend.baseUrl() + "api/search"; siteId = "shop"; setFilterEnabled(true) }

    @Test
    fun keywordSearchPageByPage() {
        val first = search.searchProducts(app, integration, "acme", "1", "", true, null).blockingFirst()
        // 12 products match, and the first page holds 10.
        assertEquals(10, (first.object1 as List<ProductModel>).size)
        // Compared as an exact string, so the key order of the status JSON matters too.
        assertEquals("""{"keyword":"acme","totalItems":12,"REQUEST_STATUS":true,"products_end":false,"TAG":2}""", first.object2.toString())
        val second = search.searchProducts(app, integration, "acme", "2", "", true, null).blockingFirst()
        // Page 2 holds the remaining 2 of the 12, so products_end becomes true.
        assertEquals(listOf("Cotton Blanket", "Espresso Cups"), (second.object1 as List<ProductModel>).map { it.title })
        assertEquals(true, (second.object2 as JSONObject).getBoolean("products_end"))
        // The whole phrase is searched, its "&" too.
        val phrase = search.searchProducts(app, integration, "Tote & Mug", "1", "", true, null).blockingFirst()
        assertEquals(listOf("Tote & Mug Gift Set"), (phrase.object1 as List<ProductModel>).map { it.title })
    }

    @Test
    fun filterAndSortChangeTheResult() {
        val winter = CategoryModel().apply { category_id = "winter" }
        // The site id takes the place the integration's URL holds for it.
        val placeheld = IntegrationsModel().apply { url = backend.baseUrl() + "api/search?siteId=[siteId]"; siteId = "shop"; setFilterEnabled(true) }
        // PRICE-ASC orders the collection from cheapest up.
        val all = search.searchByCategory(app, placeheld, winter, "1", "", "PRICE-ASC", true, null).blockingFirst()
        assertEquals(listOf("Wool Socks", "Knit Beanie", "Canvas Tote", "Wool Scarf", "Leather Gloves", "Cotton Blanket"),
            (all.object1 as List<ProductModel>).map { it.title })
        // Browsing a collection leaves out the collection facet.
        assertEquals(listOf("product_type", "vendor", "color", "ss_price"), (all.object5 as List<FilterModel>).map { it.id })
        // This call uses the plain integration URL, with the color filter string and PRICE-DESC.
        val grey = search.searchByCategory(app, integration, winter, "1", "filter.color=Grey", "PRICE-DESC", true, null).blockingFirst()
        assertEquals(listOf("Cotton Blanket", "Wool Scarf", "Wool Socks"), (grey.object1 as List<ProductModel>).map { it.title })
    }

    @Test
    fun filterQueryOfSeveralFilters() {
        // Local builders for a facet with its selected values and for a single value.
        fun filter(id: String, vararg values: FilterValueModel) = FilterModel().apply { this.id = id; selectedValues = arrayListOf(*values) }
        fun value(v: String) = FilterValueModel().apply { value = v }
        val query = search.buildFilterQuery(arrayListOf(filter("color", value("Dark Blue"), value("Grey")), filter("vendor"),
            filter("ss_price", FilterValueModel().apply { range_low = "*"; range_high = "10" })))
        // Each value repeats its key, a space becomes "+", the vendor facet with nothing selected
        // is left out, and a range becomes .low and .high entries.
        assertEquals("filter.color=Dark+Blue&filter.color=Grey&filter.ss_price.low=*&filter.ss_price.high=10", query)
    }
}
