/*
 * Builds GET request URLs for a hosted product search service from either a keyword or a category,
 * runs them with OkHttp inside an RxJava Observable, and turns the JSON reply into a ConfigModel
 * holding products, pagination, facets and sort options. searchProducts and searchByCategory store
 * their arguments in instance fields. The companion's execute helpers then call parseSearchResult,
 * which passes work to parseProduct, parsePagination, parseFacets and parseSortItems. Those
 * helpers read the stored context, keyword, includeOutOfStock and integrationsModel instead of
 * taking them as arguments, so with the single sharedInstance the parsers see whatever the latest
 * call stored when the Observable is subscribed. buildFilterQuery produces the filter string that
 * callers pass back into the two search methods.
 */
package ecommerce.plobalapps.shopify.search

import android.content.Context
import android.text.TextUtils

import com.google.gson.Gson

import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe

import java.net.URLEncoder

import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import ecommerce.plobalapps.shopify.ShopConstants
import ecommerce.plobalapps.shopify.images.ImageUrlBuilder

import privaza.android.baselib.model.CategoryModel
import privaza.android.baselib.model.ConfigModel
import privaza.android.baselib.model.FilterModel
import privaza.android.baselib.model.FilterValueModel
import privaza.android.baselib.model.ImageInfo
import privaza.android.baselib.model.IntegrationsModel
import privaza.android.baselib.model.ProductModel
import privaza.android.baselib.model.SortItems
import privaza.android.baselib.model.Variant
import privaza.android.baselib.prefs.AnalyticsTracker
import privaza.android.baselib.prefs.AppConfig
import privaza.android.baselib.prefs.ErrorReporter
import privaza.android.baselib.prefs.Logger
import privaza.android.baselib.prefs.SecurePrefs

class SearchService {

    /**
     * Assigned from AnalyticsTracker.getInstance inside parseFilterValues, which is the only place
     * in this class that reads it, to format range facet prices.
     */
    lateinit var appFunctions: AnalyticsTracker

    /**
     * The fields below are overwritten by each search call and read later by the parsers; context
     * must be non-null by then, since parsePagination, parseFilterValues and parseSortItems
     * dereference it with !!.
     */
    private var context: Context? = null
    private var integrationsModel: IntegrationsModel? = null
    private var keyword: String? = null
    private var pageNo: String? = null
    private var tag: String? = null
    private var filter: String? = null
    /**
     * Taken from integrationsModel.siteId, or empty when that is null; it replaces the [siteId]
     * placeholder and is appended as a siteId parameter.
     */
    private var siteId: String = ""
    private var sortOrder: String? = null
    /**
     * When false, parseProduct drops items whose ss_available is "0".
     */
    private var includeOutOfStock = true
    /**
     * Fixed page size sent as resultsPerPage on every request.
     */
    private val resultsPerPage = 10

    /**
     * Builds a keyword search URL and returns a cold Observable. No network call happens until it
     * is subscribed, and then the call runs synchronously on the subscribing thread through
     * executeSearchRequest. The filter argument is expected in the form buildFilterQuery produces,
     * without a leading ampersand.
     */
    fun searchProducts(context: Context?, integrationsModel: IntegrationsModel, keyword: String, pageNo: String, filter: String, includeOutOfStock: Boolean, tag: String?): Observable<ConfigModel> {
        this.context = context
        this.integrationsModel = integrationsModel
        this.keyword = keyword
        this.pageNo = pageNo
        this.tag = tag
        this.filter = filter
        siteId = integrationsModel.siteId ?: ""
        this.includeOutOfStock = includeOutOfStock

        // An empty page number falls back to the first page.
        if (TextUtils.isEmpty(pageNo))
            this.pageNo = "1"

        // The integration URL must be non-null; the !! throws otherwise, before any Observable is
        // created.
        var url: String? = this.integrationsModel!!.url
        url = url!!.replace("[siteId]", siteId)
        // Spaces are encoded as plus signs, so "red shoes" is sent as q=red+shoes.
        val query = URLEncoder.encode(keyword, "utf-8")
        // The query string is started with ? or continued with &, depending on whether the
        // configured URL already carries parameters; with no ? and page 2 this appends
        // ?q=red+shoes&page=2&resultsPerPage=10.
        url = url + (if (url.contains("?"))
            "&q=$query&page=" + this.pageNo + "&resultsPerPage=" + resultsPerPage
        else
            "?q=$query&page=" + this.pageNo + "&resultsPerPage=" + resultsPerPage)


        if (filter.isNotEmpty()) {
            url = "$url&$filter"
        }

        // These defaults are added only when the URL does not already contain the name, so a value
        // set in the configured URL is kept.
        if (!url.contains("resultsFormat")) {
            url = "$url&resultsFormat=native"
        }
        if (!url.contains("siteId")) {
            url = "$url&siteId=$siteId"
        }
        Logger.log("Customer URL", url)

        // A new client is built per request, and the Observable captures this service instance, so
        // parsing uses the fields as they are at subscription time.
        val client = OkHttpClient()
        val request = Request.Builder()
                .url(url)
                .get()
                .build()
        return Observable.create(ObservableOnSubscribe<ConfigModel> { subscriber -> executeSearchRequest(client, request, this, subscriber) })
    }

    /**
     * Same flow as searchProducts, but it filters by the category's collection id and can add a
     * sort parameter. keyword is cleared, so parseFacet treats the reply as a collection browse
     * and parsePagination stores a null keyword.
     */
    fun searchByCategory(context: Context?, integrationsModel: IntegrationsModel, categoryModel: CategoryModel, pageNo: String, filter: String, sortOrder: String, includeOutOfStock: Boolean, tag: String?): Observable<ConfigModel> {
        this.context = context
        this.integrationsModel = integrationsModel
        this.tag = tag
        siteId = integrationsModel.siteId ?: ""

        this.pageNo = pageNo
        this.keyword = null
        this.filter = filter
        this.sortOrder = sortOrder
        this.includeOutOfStock = includeOutOfStock

        if (TextUtils.isEmpty(pageNo))
            this.pageNo = "1"

        var url = this.integrationsModel!!.url!!.replace("[siteId]", siteId)

        // Category browsing adds a collection filter instead of a q keyword.
        url = url + (if (url!!.contains("?")) "&bgfilter.collection_id=" + categoryModel.category_id + "&page=" + this.pageNo + "&resultsPerPage=" + resultsPerPage else "?bgfilter.collection_id=" + categoryModel.category_id + "&page=" + this.pageNo + "&resultsPerPage=" + resultsPerPage)


        if (filter.isNotEmpty()) {
            url = "$url&$filter"
        }

        // getSortParam returns a leading &, so its result is appended directly.
        if (sortOrder.isNotEmpty()) {
            url += getSortParam(sortOrder)
        }

        if (!url.contains("resultsFormat")) {
            url = "$url&resultsFormat=native"
        }
        if (!url.contains("siteId")) {
            url = "$url&siteId=$siteId"
        }
        Logger.log("Customer URL", url)

        val client = OkHttpClient()
        val request = Request.Builder()
                .url(url)
                .get()
                .build()
        return Observable.create(ObservableOnSubscribe<ConfigModel> { subscriber -> executeCategoryRequest(client, request, this, subscriber) })
    }

    /**
     * Returns null when the body is empty or any step throws, for example when the results array
     * is missing; the execute helpers turn that null into an error. Otherwise products go in
     * object1 and pagination in object2, and facets go in object5 only when the integration has
     * filtering enabled. An empty results array leaves object1 unset.
     */
    fun parseSearchResult(result: String?): ConfigModel? {
        val configModel = ConfigModel()
        try {

            if (!TextUtils.isEmpty(result)) {

                val baseObject = JSONObject(result)
                val itemsArray = baseObject.getJSONArray("results")
                if (itemsArray.length() > 0) {

                    val productModelList = ArrayList<ProductModel>()
                    val count = itemsArray.length()

                    // Items that parseProduct rejects, such as those without a price or excluded
                    // as out of stock, are left out, so the list can be shorter than the page
                    // size.
                    for (i in 0 until count) {
                        val product = parseProduct(context, itemsArray.getJSONObject(i))
                        if (product != null)
                            productModelList.add(product)
                    }
                    configModel.object1 = productModelList
                }

                if (baseObject.has("pagination")) {
                    val paginationObject = baseObject.getJSONObject("pagination")
                    val pagination = parsePagination(paginationObject)
                    configModel.object2 = pagination
                }

                if (baseObject.has("facets")) {
                    if (integrationsModel != null && integrationsModel!!.isFilterEnabled) {
                        val faccetsArray = baseObject.getJSONArray("facets")
                        val facetModels = parseFacets(faccetsArray)
                        configModel.object5 = facetModels
                    }

                }

                if (baseObject.has("sorting")) {
                    val sortingObject = baseObject.getJSONObject("sorting")
                    if (sortingObject.has("options")) {
                        val optionsArray = sortingObject.getJSONArray("options")
                        // the parsed options are only stored in the preferences
                        parseSortItems(optionsArray)
                    }
                }

                Logger.log("SearchSprintResult", baseObject.toString())

                return configModel
            }

        } catch (e: Exception) {
            e.printStackTrace()
            // Failures are reported with the app id before control falls through to the null
            // return.
            ErrorReporter(context, e, AppConfig.clientBasicInfo.app_id, "", javaClass.simpleName).execute()

        }

        return null
    }

    /**
     * Builds the paging object: the keyword under a key taken from resources, totalItems and
     * REQUEST_STATUS. When the start index does not exceed totalItems, it also sets products_end
     * and TAG, the next page to request. For page 1 of 3, TAG is 2 and products_end is false; for
     * page 3 of 3, TAG stays 3 and products_end is true. A missing field stops filling at that
     * point, and the partial object is returned.
     */
    private fun parsePagination(pagination: JSONObject): JSONObject {
        var isEnd = false
        val paginationObject = JSONObject()

        try {

            paginationObject.put(context!!.getString(ShopConstants.ActionCodes.search_keyword), keyword)


            val totalItems = pagination.getInt("totalResults")
            val currentPageStartIndex = pagination.getInt("begin")

            paginationObject.put("totalItems", totalItems)
            if (currentPageStartIndex <= totalItems) {
                paginationObject.put("REQUEST_STATUS", true)

                val currentPage = pagination.getInt("currentPage")
                val totalPages = pagination.getInt("totalPages")

                if (currentPage >= totalPages)
                    isEnd = true

                paginationObject.put("products_end", isEnd)

                val nextTag = if (!isEnd) currentPage + 1 else currentPage

                paginationObject.put("TAG", nextTag)
            } else {
                paginationObject.put("REQUEST_STATUS", false)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        return paginationObject
    }


    /**
     * Maps one result item to a ProductModel with a single Variant. Returns null when the price is
     * empty, when name, uid, price or msrp is missing or unparsable, or when the item is
     * unavailable and includeOutOfStock is false.
     */
    private fun parseProduct(context: Context?, itemJsonObject: JSONObject): ProductModel? {

        try {

            val productModel = ProductModel()
            val gson = Gson()
            val urlBuilder = ImageUrlBuilder(context)

            if (!itemJsonObject.isNull("imageUrl")) {
                var imgUrl = itemJsonObject.getString("imageUrl")

                //removing size from image url
                if (!TextUtils.isEmpty(imgUrl)) {
                    val imageInfo = ImageInfo()

                    // The character before the first dot decides whether a size suffix is
                    // stripped: for shirt_200x.jpg it is 'x', so the span from the first
                    // underscore up to the dot is removed, giving shirt.jpg.
                    val imgExt = imgUrl[imgUrl.indexOf(".") - 1].toString()

                    if (imgExt == "x") {
                        imgUrl = imgUrl.replaceRange(imgUrl.indexOf("_"), imgUrl.indexOf("."), "")
                    }

                    imageInfo.src = urlBuilder.buildImageUrl(context, imgUrl)
                    // originalSrc keeps the URL as received, before stripping and rebuilding.
                    imageInfo.originalSrc = itemJsonObject.getString("imageUrl")
                    productModel.setImageInfo(imageInfo)
                }
            }

            if (itemJsonObject.has("handle")) {
                val productHandle = itemJsonObject.getString("handle")
                productModel.productHandle = productHandle
            }

            val productName = itemJsonObject.getString("name")
            productModel.title = productName

            val productId = itemJsonObject.getString("uid")
            productModel.setProduct_id(productId)

            // A missing or null ss_available counts as available; any value other than "1" marks
            // the product out of stock.
            var available = "1"
            if (itemJsonObject.has("ss_available") && !itemJsonObject.isNull("ss_available"))
                available = itemJsonObject.getString("ss_available")

            val inStock = available == "1"


            if (inStock)
                productModel.setIsOutOfStock(false)
            else
                productModel.setIsOutOfStock(true)

            // Tags are optional, and a missing ss_tags array only skips this block. Each tag is
            // followed by a comma, so ["sale","new"] becomes "sale,new,".
            try {
                val productTags = itemJsonObject.getJSONArray("ss_tags")
                if (productTags.length() > 0) {

                    val tags = StringBuilder()
                    val tagCount = productTags.length()

                    for (i in 0 until tagCount) {
                        tags.append(productTags.get(i))
                        tags.append(",")
                    }

                    productModel.tags = tags.toString()

                }
            } catch (e: Exception) {
                e.printStackTrace()
            }


            val variantList = ArrayList<Variant>()

            // Check if the price is valid
            if (!TextUtils.isEmpty(itemJsonObject.getString("price"))) {
                val variant = Variant()
                val sellingPrice = itemJsonObject.getString("price")
                val productPrice = itemJsonObject.getString("msrp")

                // Both prices must parse as floats, or the outer catch drops the whole item.
                val price = java.lang.Float.parseFloat(sellingPrice)
                val oldPrice = java.lang.Float.parseFloat(productPrice)

                variant.price = price
                variant.original_price = oldPrice
                // The discount is a percentage of msrp: price 80 against msrp 100 gives (100 - 80)
                // * 100 / 100 = 20. A zero msrp leaves the discount unset.
                if (oldPrice != 0f)
                    variant.total_discount = (oldPrice - price) * 100 / oldPrice

                if (itemJsonObject.has("ss_inventory_count")) {
                    val totalQuantity = itemJsonObject.getString("ss_inventory_count")
                    variant.quantity = Integer.parseInt(totalQuantity)
                }
                variantList.add(variant)


                // A quantity of zero marks the product out of stock but does not exclude it; only
                // ss_available "0" with includeOutOfStock false does that.
                if (variant.quantity == 0) {
                    productModel.setIsOutOfStock(true)
                }

                productModel.variantList = variantList
                // The serialized copy is taken after the variant list is attached, so it includes
                // the price data.
                productModel.jsonObject = gson.toJson(productModel)

                if (available == "0" && !includeOutOfStock) {
                    return null
                }

                return productModel
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }

        return null
    }


    /**
     * Facets that parseFacet rejects are skipped. A malformed facet throws here uncaught and
     * aborts parseSearchResult, which then returns null.
     */
    private fun parseFacets(faccetsArray: JSONArray): ArrayList<FilterModel> {
        val filterModels = ArrayList<FilterModel>()

        for (i in 0 until faccetsArray.length()) {
            val jsonObject = faccetsArray.getJSONObject(i)
            val filterObject = parseFacet(jsonObject)
            if (filterObject != null)
                filterModels.add(filterObject)
        }

        return filterModels
    }


    /**
     * Every facet becomes a select-type filter with no values selected.
     */
    private fun parseFacet(itemJsonObject: JSONObject): FilterModel? {

        val filterModel = FilterModel()

        val name = itemJsonObject.getString("field")
        filterModel.id = name

        val label = itemJsonObject.getString("label")

        filterModel.name = label

        val filterValues = itemJsonObject.getJSONArray("values")


        val values = parseFilterValues(filterValues)
        filterModel.values = values
        filterModel.selectedValues = ArrayList()
        filterModel.type = "select"

        //skip the collection name facet when browsing a collection
        if (keyword == null && filterModel.id.equals("collection_name")) {
            return null
        }

        return filterModel

    }

    /**
     * Range values keep their raw low and high bounds for the query and get a readable label,
     * where an asterisk bound is treated as open. Low * with high 50 yields "Less than " plus the
     * formatted 50, low 50 with high * yields "More than …", and two bounds yield "X to Y". Other
     * values copy value and label from the reply.
     */
    private fun parseFilterValues(filterValues: JSONArray): ArrayList<FilterValueModel> {
        val values = ArrayList<FilterValueModel>()

        appFunctions = AnalyticsTracker.getInstance(context!!)
        for (i in 0 until filterValues.length()) {
            val jsonObject = filterValues.getJSONObject(i)

            val filterValueModel = FilterValueModel()

            val inputType = jsonObject.getString("type")
            filterValueModel.input_type = inputType

            if (inputType.equals("range", ignoreCase = true)) {
                val rangeLow = jsonObject.getString("low")
                filterValueModel.setRange_low(rangeLow)

                val rangeHigh = jsonObject.getString("high")
                filterValueModel.setRange_high(rangeHigh)

                filterValueModel.setValue(jsonObject.getString("label"))

                var minLabel: String? = null
                var maxLabel: String? = null

                if (!filterValueModel.range_low.equals("*"))
                    minLabel = appFunctions.formatPrice(filterValueModel.range_low, "product.price")
                if (!filterValueModel.range_high.equals("*"))
                    maxLabel = appFunctions.formatPrice(filterValueModel.range_high, "product.price")

                if (minLabel.isNullOrEmpty())
                    filterValueModel.label = "Less than $maxLabel"
                else if (maxLabel.isNullOrEmpty())
                    filterValueModel.label = "More than $minLabel"
                else
                    filterValueModel.label = "$minLabel to $maxLabel"
            } else {
                filterValueModel.value = jsonObject.getString("value")
                filterValueModel.label = jsonObject.getString("label")
            }

            // Every parsed value starts enabled.
            filterValueModel.is_enabled = true

            values.add(filterValueModel)
        }

        return values
    }

    /**
     * Turns the selected filter values back into query parameters joined by &. A color selection
     * of Dark Blue gives filter.color=Dark+Blue, while the ss_price facet sends its bounds as
     * filter.ss_price.low=10&filter.ss_price.high=50. The trailing & is removed, and null or empty
     * input gives an empty string.
     */
    fun buildFilterQuery(filterModels: ArrayList<FilterModel>?): String {
        var queryString = ""
        val stringBuilder = StringBuilder()

        if (filterModels != null && filterModels.size > 0) {
            for (filterModel in filterModels) {
                if (filterModel.selectedValues.size > 0) {
                    for (filterValueModel in filterModel.selectedValues) {
                        if (!filterModel.id.equals("ss_price", ignoreCase = true)) {
                            try {
                                stringBuilder.append("filter." + filterModel.id + "=" + URLEncoder.encode(filterValueModel.value, "utf-8"))
                                stringBuilder.append("&")
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }

                        } else {
                            if (filterValueModel.range_low != null) {
                                stringBuilder.append("filter." + filterModel.id + ".low=" + filterValueModel.range_low)
                                stringBuilder.append("&")
                            }
                            if (filterValueModel.range_high != null) {
                                stringBuilder.append("filter." + filterModel.id + ".high=" + filterValueModel.range_high)
                                stringBuilder.append("&")
                            }
                        }
                    }
                }
            }

            if (stringBuilder.isNotEmpty())
                stringBuilder.deleteCharAt(stringBuilder.length - 1)
        } else {
            stringBuilder.append("")

        }
        queryString = stringBuilder.toString()

        Logger.trace(TAG, "getAlgoliaFilters string >>> $stringBuilder")

        return queryString
    }

    /**
     * Stores the list's toString form in secure preferences under "sorting" once all options are
     * read; a malformed option stops parsing, and then nothing is stored.
     */
    private fun parseSortItems(sortItemsArray: JSONArray): ArrayList<SortItems> {
        val sortList = ArrayList<SortItems>()
        val defaultSharedPreference = SecurePrefs(context!!, context!!.packageName)
        try {

            for (i in 0 until sortItemsArray.length()) {
                val jsonObject = sortItemsArray.getJSONObject(i)

                val sortItems = SortItems()
                val name = jsonObject.getString("field")
                val label = jsonObject.getString("label")
                if (jsonObject.has("direction"))
                    sortItems.sort_by = jsonObject.getString("direction")

                sortItems.id = name
                sortItems.name = label
                sortList.add(sortItems)
            }

            val sortString = sortList.toString()
            defaultSharedPreference.putString("sorting", sortString)

        } catch (e: JSONException) {
            e.printStackTrace()
        }

        return sortList
    }

    /**
     * Maps the app's sort codes to the search API's sort parameter. An unrecognised code such as
     * "BEST-SELLING" gets the same parameter as CREATED-DESC.
     */
    private fun getSortParam(sortOrder: String): String {

        when (sortOrder) {
            "TITLE-ASC" -> return "&sort.title=asc"

            "TITLE-DESC" -> return "&sort.title=desc"
            "PRICE-ASC" -> return "&sort.ss_price=asc"
            "PRICE-DESC" -> return "&sort.ss_price=desc"
            "CREATED-ASC" -> return "&sort.ss_days_since_published=asc"

            "CREATED-DESC" -> return "&sort.ss_days_since_published=desc"
        }

        return "&sort.ss_days_since_published=desc"
    }

    companion object {

        private val TAG = SearchService::class.java.simpleName

        private var instance: SearchService? = null

        private fun setInstance(service: SearchService) {
            instance = service
        }

        /**
         * Lazily creates one shared service, and the synchronized getter keeps concurrent first
         * calls from creating two. Because all callers share this object, the per-search fields
         * are shared as well.
         */
        @JvmStatic
        @get:Synchronized
        val sharedInstance: SearchService
            get() {
                if (instance == null)
                    setInstance(SearchService())

                return instance as SearchService
            }


        /**
         * Runs the request on the subscribing thread and emits either one parsed ConfigModel or an
         * error. An unsuccessful status, a null parse result and a thrown exception all lead to
         * onError, and nothing is emitted once the subscriber is disposed.
         */
        private fun executeSearchRequest(client: OkHttpClient, request: Request, service: SearchService, subscriber: ObservableEmitter<ConfigModel>) {
            try {

                val response = client.newCall(request).execute()
                var isSuccessfulResponse = false


                if (response.isSuccessful) {
                    val responseBody = response.body!!.string()
                    val productModels = service.parseSearchResult(responseBody)
                    if (productModels != null && !subscriber.isDisposed) {
                        subscriber.onNext(productModels)
                        isSuccessfulResponse = true
                    }
                }
                // On the normal path the response is closed after its body has been read.
                response.close()

                if (!isSuccessfulResponse && !subscriber.isDisposed)
                    subscriber.onError(Throwable(""))
            } catch (e: Exception) {
                if (!subscriber.isDisposed)
                    subscriber.onError(e)
            }

        }

        /**
         * Takes the same steps as executeSearchRequest, so category and keyword searches report
         * results and failures the same way.
         */
        private fun executeCategoryRequest(client: OkHttpClient, request: Request, service: SearchService, subscriber: ObservableEmitter<ConfigModel>) {
            try {
                val response = client.newCall(request).execute()
                var isSuccessfulResponse = false

                if (response.isSuccessful) {
                    val responseBody = response.body!!.string()
                    val productModels = service.parseSearchResult(responseBody)
                    if (productModels != null && !subscriber.isDisposed) {
                        subscriber.onNext(productModels)
                        isSuccessfulResponse = true
                    }
                }
                response.close()

                if (!isSuccessfulResponse && !subscriber.isDisposed)
                    subscriber.onError(Throwable(""))
            } catch (e: Exception) {
                if (!subscriber.isDisposed)
                    subscriber.onError(e)
            }

        }
    }
}
