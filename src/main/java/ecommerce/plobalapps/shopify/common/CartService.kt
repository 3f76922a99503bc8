package ecommerce.plobalapps.shopify.common

import android.content.Context
import android.util.Log
import android.annotation.SuppressLint
import android.os.Bundle
import android.os.Message
import android.text.TextUtils

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.shopify.buy3.GraphClient
import com.shopify.buy3.Storefront
import com.shopify.buy3.GraphError
import com.shopify.buy3.Storefront.AttributeInput
import com.shopify.buy3.Storefront.CartBuyerIdentityInput
import com.shopify.buy3.Storefront.CartDiscountCodesUpdatePayload
import com.shopify.buy3.Storefront.CartDiscountCodesUpdatePayloadQueryDefinition
import com.shopify.buy3.Storefront.CartLineInput
import com.shopify.buy3.Storefront.CartLineUpdateInput
import com.shopify.buy3.Storefront.CountryCode
import com.shopify.buy3.Storefront.MutationQuery.CartDiscountCodesUpdateArgumentsDefinition
import com.shopify.graphql.support.ID
import com.shopify.graphql.support.Input

import ecommerce.plobalapps.shopify.R
import ecommerce.plobalapps.shopify.ShopConstants
import ecommerce.plobalapps.shopify.api.CartApiTask
import ecommerce.plobalapps.shopify.api.StoreCustomerAccountHandler
import ecommerce.plobalapps.shopify.api.recommendation.LimeSpotAuthenticator
import ecommerce.plobalapps.shopify.api.recommendation.RecommendationRequest
import ecommerce.plobalapps.shopify.images.ImageUrlBuilder
import ecommerce.plobalapps.shopify.model.CartLine
import ecommerce.plobalapps.shopify.related.RelatedProductsLoader
import ecommerce.plobalapps.shopify.search.LocalDeliveryHandler
import ecommerce.plobalapps.shopify.db.CartDataHelper
import ecommerce.plobalapps.shopify.buy3.query.CartQueryFactory
import ecommerce.plobalapps.shopify.buy3.query.ProductMetafieldsQuery
import ecommerce.plobalapps.shopify.buy3.repository.CartDbRepository
import ecommerce.plobalapps.shopify.buy3.repository.GraphNetworkRepository
import ecommerce.plobalapps.shopify.buy3.repository.LocalDbRepository
import ecommerce.plobalapps.shopify.buy3.repository.NetworkRepository
import ecommerce.plobalapps.shopify.buy3.util.CartMapper
import ecommerce.plobalapps.shopify.buy3.util.CollectionChecks
import ecommerce.plobalapps.shopify.buy3.util.ProductMapper
import ecommerce.plobalapps.shopify.buy3.model.CartLineItem
import ecommerce.plobalapps.shopify.buy3.model.Checkout
import ecommerce.plobalapps.shopify.buy3.model.Customer
import ecommerce.plobalapps.shopify.buy3.model.Discount
import ecommerce.plobalapps.shopify.buy3.model.LineItem
import ecommerce.plobalapps.shopify.buy3.model.Settings

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import privaza.android.baselib.prefs.AnalyticsTracker
import privaza.android.baselib.prefs.AppConfig
import privaza.android.baselib.prefs.AppManager
import privaza.android.baselib.prefs.CartItemHelper
import privaza.android.baselib.prefs.ErrorReporter
import privaza.android.baselib.prefs.Logger
import privaza.android.baselib.prefs.SecurePrefs
import privaza.android.baselib.model.ImageInfo
import privaza.android.baselib.model.InitModel
import privaza.android.baselib.model.IntegrationsModel
import privaza.android.baselib.model.LocalCart
import privaza.android.baselib.model.OrderDetailsItemModel
import privaza.android.baselib.model.ProductModel
import privaza.android.baselib.model.ProductOptions
import privaza.android.baselib.model.ShoppingCartItem
import privaza.android.baselib.model.UserErrors
import privaza.android.baselib.model.Variant

// Creates the Storefront cart and adds or updates its lines, keeping the resulting cart in the
// shared preferences, the local database and the SDK utility.
@SuppressLint("CheckResult")
class CartService(val mContext: Context) {
    /**
     * Same Context as mContext; the methods below use both names for it interchangeably.
     */
    var context: Context = mContext
    /**
     * Assigned in init before anything reads it; networkRepository wraps it lazily, so the
     * repository picks up this no-cache client on first use.
     */
    private var graphClient: GraphClient
    /**
     * Cart selection set built from CartQueryFactory in init and passed as the cart field of every
     * mutation payload in this class, so each mapped Checkout carries the same fields whichever
     * mutation produced it.
     */
    private var queryDef: Storefront.CartQueryDefinition
    /**
     * Captured once per service. Every sync map read or written here is on this instance, and the
     * methods that start with localCart?.let do nothing when getInstance returned null.
     */
    private val localCart: LocalCart? = LocalCart.getInstance()

    /**
     * Builds an image selection whose url is transformed to half the screen width and half the
     * present_photo_height dimension. With an image config, the styles square and vertical pass
     * true as the first flag and every other style passes false for both; with no config the
     * second flag is true instead. Example: a 1080-pixel-wide screen asks for 540-pixel-wide
     * images.
     */
    private fun getImageQuery(): Storefront.ImageQueryDefinition {

        return Storefront.ImageQueryDefinition { query: Storefront.ImageQuery ->
            val imageWidth = AnalyticsTracker.getInstanceOfPlobalFunctions(context!!.applicationContext).getScreenWidth() / 2
            val imageHeight = context!!.resources.getDimension(R.dimen.present_photo_height).toInt() / 2
            if (AppConfig.clientBasicInfo.imageConfigModel != null) {
                val imageStyle =
                    AppConfig.clientBasicInfo.imageConfigModel.image_view_type
                if (imageStyle == "square" || imageStyle == "vertical") {
                    query.id().url { arguments: Storefront.ImageQuery.UrlArguments ->
                        arguments.transform(
                            ImageQueryGenerator.imageTransformInput(true, false, imageHeight, imageWidth)
                        )
                    }.altText()
                } else {
                    query.id().url { arguments: Storefront.ImageQuery.UrlArguments ->
                        arguments.transform(
                            ImageQueryGenerator.imageTransformInput(false, false, imageHeight, imageWidth)
                        )
                    }.altText()
                }
            } else {
                query.id().url { arguments: Storefront.ImageQuery.UrlArguments ->
                    arguments.transform(ImageQueryGenerator.imageTransformInput(false, true, imageHeight, imageWidth))
                }.altText()
            }
        }

    }

    /**
     * AppManager singleton holding the cart id under pref_cart_id, the internationalization flag
     * and the excluded_attributes string used when building unique line ids.
     */
    private var sharedPreferenceUtility: AppManager? = null
    /**
     * Scope owned by this service: addDataToDB, executeBuyerIdentity, matchDiscount and
     * localDeliveryIntegrationRequest launch on it and performDBOperation runs inside its context.
     * clearService cancels its job, after which work started on it is cancelled at once.
     */
    private val scope = CoroutineScope(Dispatchers.IO)

    // shopping cart item
    private var notAvailableShippingProtectionItem: ShoppingCartItem? = null
    /**
     * Parsed from the review_client_details preference on the first defaultAttributeConfig call
     * that finds a non-empty value and reused afterwards, so later changes to that preference are
     * not seen by this instance.
     */
    private var initJsonModel: InitModel? = null

    /**
     * Lazy so the repository is created only after init has set graphClient.
     */
    private val networkRepository: NetworkRepository by lazy { GraphNetworkRepository(graphClient) }

    /**
     * Lazy for the same reason: dataHelper is assigned in init, after this declaration.
     */
    private val dbRepository: CartDbRepository by lazy { LocalDbRepository(dataHelper) }

    internal fun getNetworkRepository(): NetworkRepository {
        return networkRepository
    }

    internal fun getDbRepository(): CartDbRepository {
        return dbRepository
    }

    private var dataHelper: CartDataHelper

    /**
     * Receives each mapped cart through setCart; getExternalDiscountApplied reads its cart and
     * removeDiscountFromCheckout reads its localDiscount.
     */
    private var sdkUtility: SDKUtility? = null
    private var utility: Utility? = null
    private var requestHandler: RequestHandler? = null

    private var plobalFunctions: AnalyticsTracker
    /**
     * Read once in init from preferences, defaulting to false when the key is absent; it enables a
     * buyer identity on cart creation when a currency is selected and is passed to the repository
     * on add or update.
     */
    private var internationalization: Boolean
    private var gson: Gson = Gson()

    /**
     * Kotlin runs property initializers and this block in source order, so gson and scope above
     * already exist here, while mainSharedPreferences and productQuery below are created
     * afterwards; they only need mContext.
     */
    init {
        graphClient = SDKUtility.getNoCacheGraphClient()
        queryDef = CartQueryFactory(mContext)
        dataHelper = CartDataHelper.getInstance(context)
        sdkUtility = SDKUtility.getInstance(mContext)
        utility = Utility.getInstance(context)
        requestHandler = RequestHandler(context)
        plobalFunctions = AnalyticsTracker.getInstanceOfPlobalFunctions(context)
        sharedPreferenceUtility = AppManager.getInstance()
        internationalization = sharedPreferenceUtility?.getBoolean(context!!, context!!.packageName, context!!.getString(
            R.string.internationalization), false)!!
    }

    /**
     * Separate SecurePrefs file named by the package; read for the hide_tax_manually_on_cart flag
     * when order summary rows are built.
     */
    private val mainSharedPreferences:SecurePrefs = SecurePrefs(mContext, mContext.packageName)

    /**
     * Builds the input for cart creation. Default line attributes come from
     * defaultAttributeConfig, a buyer identity is added when the user is logged in or
     * internationalization is on with a selected currency, and the current Checkout discount code,
     * when non-empty, is sent as the only discount code.
     */
    private fun cartInput(listItem: List<ShoppingCartItem>): Storefront.CartInput {
        // Null when the init JSON is missing, has a non-zero error or holds no default attributes;
        // getAttributes then uses only the item's own attributes.
        var attributes: LinkedHashMap<String, Any>? = context?.let { defaultAttributeConfig(it)?.first }
        CollectionChecks.checkNotEmpty(listItem, "lineItems can't be empty")
        val input = Storefront.CartInput()
        if (utility!!.IsUserLoggedIn() || (internationalization && AppConfig.clientBasicInfo.selectedCurrency != null)) {
            Logger.log(
                "cartCreateBuyerIdentity",
                "" + utility!!.IsUserLoggedIn() + internationalization
            )
            /* a non-null customer can be passed here if needed */
            input.buyerIdentity = getCartBuyerIdentityUpdateInput(null)
        }
        // Only items without a cart line id that are available for sale become lines, so a list
        // made only of existing lines gives an empty lines list here.
        val cartLineInput = getCartLineInput(attributes,listItem)
        input.lines = cartLineInput
        Checkout.getDiscount()?.apply {
            if(code.isNotEmpty()){
                val discountCodes = ArrayList<String>()
                discountCodes.add(code)
                input.discountCodes = discountCodes
            }
        }
        return input
    }


    /**
     * Returns the mapped Checkout when the payload has a cart, null when it has none, and the
     * repository's GraphError or other object unchanged otherwise, so callers must check the type.
     * User errors in the payload are recorded on the local cart even when a cart came back.
     */
    suspend fun executeCreateCart(listItem: List<ShoppingCartItem>): Any? {
        val input = cartInput(listItem)
        var res: Any? = null
        // The userErrors selection asks for message, code and field, the three values
        // updateErrorInLocalCart copies.
        when (val cartCreateRes = getNetworkRepository().createCart(input, Storefront.CartCreatePayloadQueryDefinition { q -> q.cart(queryDef).userErrors { query -> query.message().code().field() } })) {
            is Storefront.CartCreatePayload -> {
                cartCreateRes.cart?.let {
                    res = CartMapper.mapCart(it)
                    (res as Checkout).also { cart ->
                        sharedPreferenceUtility?.putString(mContext, mContext.packageName, mContext.resources.getString(R.string.pref_cart_id), cart.id)
                        // Published to SDKUtility before the local sync, so
                        // getExternalDiscountApplied reads the new lines' discount allocations
                        // when order rows are built.
                        sdkUtility?.setCart(cart)
                        updateInLocalCartAndDB(cart)
                    }
                }
                // Only the first error is kept; see updateErrorInLocalCart.
                cartCreateRes.userErrors?.let { updateErrorInLocalCart(it) }
            }
            is GraphError -> {
                // Errors are passed through untouched; no local state changes on this path.
                res = cartCreateRes
            }
            else -> {
                res = cartCreateRes
            }
        }
        return res
    }


    /**
     * Sends one request set that can both add new lines and update existing ones: editLine holds
     * items with no cart line id and updateLine holds those with one, both built from the same
     * list. The buyer identity always has a null customer. Only a CartLinesUpdatePayload result is
     * mapped and synced locally; a GraphError or any other result is returned as it is.
     */
    suspend fun executeAddUpdateCart(
        listItem: List<ShoppingCartItem>,
        cartId: String,
    ): Any? {

        val editLine = getCartLineInputArray(listItem)
        val updateLine = getCartLineUpdateInputArray(listItem)
        val updateBuyerInfo: Storefront.CartBuyerIdentityInput? = getCartBuyerIdentityUpdateInput(customer = null)
        // Falls back to an empty string when the local cart holds no country code from a previous
        // sync.
        val updateBuyerCountry: String = localCart?.buyerIdentityCountryCode ?: ""

        var res: Any? = null
        when (val addLinesRes = getNetworkRepository().addUpdateCart(
            cartId = ID(cartId),
            supportInternational = internationalization, updateBuyerCountry,
            cartLineInput = editLine, cartLineUpdate = updateLine, updateBuyerInfo,
            defaultShopifyCartLineAdd =Storefront.CartLinesAddPayloadQueryDefinition { q -> q.cart(queryDef).userErrors { query -> query.message().code().field() } },
            defaultShopifyBuyerIdentityPayload =Storefront.CartBuyerIdentityUpdatePayloadQueryDefinition { q -> q.cart(queryDef).userErrors { query -> query.message().code().field() } },
            defaultShopifyCartLineUpdate =Storefront.CartLinesUpdatePayloadQueryDefinition { q -> q.cart(queryDef).userErrors { query -> query.message().code().field() } },
        )){
            is Storefront.CartLinesUpdatePayload ->{
               // Mapped, published to SDKUtility and synced locally in that order, mirroring
               // executeCreateCart; the cart id preference is written inside
               // updateInLocalCartAndDB.
               res =  CartMapper.mapCart(addLinesRes.cart).also {
                    sdkUtility?.setCart(it)
                    Log.e("CART RESPONSE::", it.toString())
                    updateInLocalCartAndDB(it)
                }
                addLinesRes.userErrors?.let { updateErrorInLocalCart(it) }
            }
            is GraphError -> res= addLinesRes
            else -> res = addLinesRes
        }
        return res
    }


    /**
     * Variant selection shared by the two variant fetches below: title, price, availability,
     * compare-at price, quantity available, image, product title and type, and selected options.
     * ProductMapper turns the result into ProductModels.
     */
    private val productQuery = ImageQueryGenerator.run {
        Storefront.ProductVariantQueryDefinition { query ->
            query
                .title()
                .price { price -> price.amount() }
                .availableForSale()
                .compareAtPrice { compareAtPrice -> compareAtPrice.amount() }
                .quantityAvailable()
                .image { productImage -> ImageQueryGenerator.constructImageRequest(productImage) }
                .product { product ->
                    product.title().productType()
                }
                .selectedOptions { options ->
                    options.name().value()
                }
        }
    }

    /**
     * Looks up one or more comma-separated variant ids and wraps the result as a cart item.
     * Example: "101,102" becomes two ProductVariant ids in one fetch. createShoppingCartItem keeps
     * only the last mapped product, so with several ids the item describes the last one. Returns
     * null only when the repository returns null.
     */
    suspend fun fetchProductByVariantId(variantIds: String, customAttributes: LinkedHashMap<String, String>?, quantity: Int, productType: String): ShoppingCartItem? {
        var shoppingCartItem: ShoppingCartItem? = null
        val ids = variantIds.split(",")
                .toTypedArray()
        val idList: MutableList<ID> = ArrayList()
        for (id in ids) {
            // Builds a ProductVariant global id from the raw id; the same call builds ids of this
            // kind throughout the class.
            val modifiedEndpointWithID = IDutility.getEndPointwithID("gid://shopify/ProductVariant/", id)
            val sfIdentifier = ID(modifiedEndpointWithID)
            idList.add(sfIdentifier)
        }
        val responseDeferred = networkRepository.fetchProductVariants(idList, productQuery)
        if (responseDeferred != null) {
            val productArraylist = ProductMapper.getInstance(context).mapProducts(responseDeferred)
            shoppingCartItem = createShoppingCartItem(productArraylist, customAttributes, quantity, productType)
        }
        return shoppingCartItem
    }

    /**
     * One network fetch per call; the item's type is carried into the fetched item so
     * createShoppingCartItem keeps it.
     */
    private suspend fun isItemAvailableForSaleInLocalCart(item: ShoppingCartItem): Boolean {
        val itemVariantId = item.variant_id
        val customAttributes = item.customAttributes
        val quantity = item.quantity
        val productType = if (item.product.product_type != null) item.product.product_type else ""
        val productModel = fetchProductByVariantId(itemVariantId, customAttributes, quantity, productType)
        // Availability follows createShoppingCartItem: a variant with quantity checking on is
        // available only when its quantity is not zero, any other variant is available.
        return productModel != null && productModel.isAvailableForSale
    }

    /**
     * Fetches the variants listed by productIDsList, which comes from the local cart's not synced
     * items and their linked products, not from the products argument. The argument is only used
     * to pick which items to return: those whose variant appears in the response, marked
     * available. Items whose variant is missing from the response are left out of the result.
     */
    suspend fun sendOnlyAvailableProducts(products: List<ShoppingCartItem>): ArrayList<ShoppingCartItem> {
        var productModels: ArrayList<ShoppingCartItem> = ArrayList()
        val productIds = productIDsList
        val ids = productIds.split(",")
                .toTypedArray()
        val idList_new: MutableList<ID> = ArrayList()
        for (id in ids) {
            val modifiedEndpointWithID = IDutility.getEndPointwithID("gid://shopify/ProductVariant/", id)
            val sfIdentifier = ID(modifiedEndpointWithID)
            idList_new.add(sfIdentifier)
        }

        val productModelsDeferred = networkRepository.fetchProductVariants(idList_new, productQuery)
        if (productModelsDeferred != null) {
            val productModelList = ProductMapper.getInstance(context).mapProducts(productModelsDeferred)
            productModels = parseProductsResponse(productModelList, products)
        }
        return productModels
    }

    /**
     * Mutates the given items in place and returns them. An item is added once for every response
     * variant whose id equals its variant_id, so the same item can appear twice if two products
     * carry that variant id. availQuantity is reset to -1, the value setShoppingCartItemData gives
     * lines that are for sale.
     */
    private fun parseProductsResponse(productModelList: ArrayList<ProductModel>, products: List<ShoppingCartItem>): ArrayList<ShoppingCartItem> {
        val arrayList: ArrayList<ShoppingCartItem> = ArrayList()
        for (item in products) {
            for (productModel in productModelList) {
                for (variants in productModel.variantList) {
                    if (item.variant_id == variants.variants_Id) {
                        item.product = productModel
                        item.isAvailableForSale = true
                        item.isItemAvailableOnShopify = true
                        item.availQuantity = -1
                        arrayList.add(item)
                    }
                }
            }
        }
        return arrayList
    }

    // Comma-separated variant ids of the unsynced cart items, including their linked products.
    private val productIDsList: String
        /**
         * Collects variant ids into a set, so duplicates are sent once, and joins them with
         * commas; set order is not fixed, so the order in the string can vary. The excluded
         * property is removed from each item's attributes first, so linked products are skipped
         * when the excluded key is pa_linked_products itself. Example: an item for variant 7 with
         * pa_linked_products [{"variant_id":"9"}] contributes 7 and 9.
         */
        private get() {
            val idList: MutableSet<String?> = HashSet()
            var ids: String = ""
            val notSyncedCartItems = localCart?.notSyncedCartItems
            if (notSyncedCartItems != null) {
                for ((_, value) in notSyncedCartItems) {
                    for (item in value) {
                        val product = item.product
                        idList.add(item.variant_id)
                        var customAttributes = LinkedHashMap<String?, String?>()
                        if (item.customAttributes != null) {
                            customAttributes = item.customAttributes
                        }
                        var excludePropertiesIncluded = false
                        val customAttributesHM = LinkedHashMap<String?, String?>()
                        if (product.excludeProperties != null) {
                            val excludeProperties = product.excludeProperties
                            if (!TextUtils.isEmpty(excludeProperties)) {
                                excludePropertiesIncluded = true
                                val set: Set<MutableMap.MutableEntry<String?, String?>> = customAttributes.entries
                                for ((key, value) in set) {
                                    // The excluded key is compared ignoring case, so "Gift" also
                                    // removes an attribute named "gift".
                                    if (!excludeProperties.equals(key, ignoreCase = true)) customAttributesHM[key!!] = value!!
                                }
                            }
                        }
                        if (excludePropertiesIncluded) customAttributes = customAttributesHM
                        if (customAttributes.containsKey("pa_linked_products")) {
                            try {
                                val linkedProducts: String? = customAttributes["pa_linked_products"]
                                // A malformed pa_linked_products value is printed and skipped; the
                                // item's own variant id was already added above.
                                val jsonArray = JSONArray(linkedProducts)
                                for (j in 0 until jsonArray.length()) {
                                    val jsonObject = jsonArray.getJSONObject(j)
                                    val variantId = jsonObject.getString("variant_id")
                                    if (!TextUtils.isEmpty(variantId)) idList.add(variantId)
                                }
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                        // Rejoined after each item; only the value after the last item matters.
                        ids = TextUtils.join(",", idList)
                    }
                }
            }
            return ids
        }

    /**
     * True as soon as one item is neither known to the Storefront nor tied to a cart line; an
     * empty list gives false.
     */
    fun isNotAvailableProduct(items: List<ShoppingCartItem?>): Boolean {
        for (item in items) {
            if (!item!!.isItemAvailableOnShopify && item.cartLineItemId.isEmpty()) return true
        }
        return false
    }

    /**
     * Single-item form used by updateCartItem, which then sets the quantity to zero instead of
     * updating the local cart.
     */
    private fun isNotAvailableProductToRemove(item: ShoppingCartItem): Boolean {
        if (!item.isItemAvailableOnShopify && item.cartLineItemId.isEmpty()) return true
        return false
    }

    /**
     * Fetches products by id with the given metafield identifiers and merges them into the listed
     * ProductModels through CartMapper. Returns null when the repository returns null. Each entry
     * of productsList must be non-null.
     */
    suspend fun fetchProductsMetaFieldsAndPrice(productsList: ArrayList<ProductModel?>, metafieldIdentifiers: ArrayList<Storefront.HasMetafieldsIdentifier>): ArrayList<ProductModel>? {
        var productModelList: ArrayList<ProductModel>? = null
        val idList: ArrayList<ID> = ArrayList()
        val productsQuery = ProductMetafieldsQuery(metafieldIdentifiers)
        for (i in productsList.indices) {
            val product = productsList[i]
            val searchProductId = IDutility.getEndPointwithID("gid://shopify/Product/", product!!.product_id)
            val sfIdentifier = ID(searchProductId)
            idList.add(sfIdentifier)
        }
        val productDeferred = networkRepository.fetchProducts(idList, productsQuery)
        if (productDeferred != null) {

            productModelList = CartMapper.mapProductsToCart(context, productDeferred, productsList, true, "")

        }
        return productModelList
    }

    /**
     * Fire-and-forget on the IO scope: the caller does not wait, and errors are not returned.
     */
    fun executeBuyerIdentity(cartId: String, customer: Customer) {
        // The payload selects only the error message and nothing is mapped back, so the local
        // cart, preferences and database stay as they were.
        scope.launch {
            networkRepository.updateCartBuyerIdentity(cartId, getCartBuyerIdentityUpdateInput(customer)) { mutationObj ->
                mutationObj.cart(queryDef).userErrors {
                    it.message()
                }
            }
        }
    }


    /**
     * An input object that represents a customer’s information.
     */
    private fun getCartBuyerIdentityUpdateInput(customer: Customer?): CartBuyerIdentityInput {
        // Email and access token come from the customer when one is given and are cleared
        // otherwise; the country code is set independently from the selected currency in both
        // cases.
        val cartBuyerIdentityInput = CartBuyerIdentityInput()
        if (customer != null) {
            cartBuyerIdentityInput.email = customer.email
            cartBuyerIdentityInput.setCustomerAccessToken(customer.customerAccessToken?.accessToken)
        } else {
            cartBuyerIdentityInput.email = null
            cartBuyerIdentityInput.setCustomerAccessToken(null)
        }

        // Both the currency and its country code must be present; otherwise the country code is
        // explicitly set to null.
        if (AppConfig.clientBasicInfo.selectedCurrency != null
            && AppConfig.clientBasicInfo.selectedCurrency.countryCode != null
        ) {
            cartBuyerIdentityInput.setCountryCode(
                CountryCode.fromGraphQl(
                    AppConfig.clientBasicInfo
                        .selectedCurrency.countryCode
                )
            )
        } else {
            cartBuyerIdentityInput.setCountryCode(null)
        }
        return cartBuyerIdentityInput
    }

    /**
     * Updates the discountcodes applied to the cart.
     *
     * @param checkoutId  The ID of the cart.
     * @param couponCodes The array of Coupons which need to be applied.
     * @return the updated cart, or the repository's result when it is not an update payload.
     */
    suspend fun executeCartCouponUpdate(checkoutId: String?, couponCodes: List<String>?): Any? {
        val networkRepository = getNetworkRepository()
        val checkoutIdValue = ID(checkoutId)

        val discountCodesArguments = CartDiscountCodesUpdateArgumentsDefinition { args -> args.discountCodes(couponCodes) }

        val payloadQueryDefinition = CartDiscountCodesUpdatePayloadQueryDefinition { query ->
            query.cart(queryDef)
                .userErrors { q -> q.message().code() }
        }

        val cartData = networkRepository.updateCartDiscountCodes(checkoutIdValue, discountCodesArguments, payloadQueryDefinition)
        var result: Any? = cartData
        // On this path the mapped cart replaces the return value and goes through the same
        // SDKUtility and local sync steps as cart creation; user errors are recorded afterwards.
        if (cartData is CartDiscountCodesUpdatePayload) {
            val payload = cartData
            payload.cart
            val updatedCart = CartMapper.mapCart(payload.cart)
            result = updatedCart
            sdkUtility?.setCart(updatedCart)
            updateInLocalCartAndDB(updatedCart)
            val userErrors = payload.userErrors
            if (userErrors != null) {
                updateErrorInLocalCart(userErrors)
            }
        }
        return result
    }


    /**
     * Uses the default line attributes from defaultAttributeConfig, the same source as cartInput;
     * only items without a cart line id come back.
     */
    private fun getCartLineInputArray(shoppingCartItems: List<ShoppingCartItem>): List<CartLineInput> {
        val default = if(context != null) context?.let { defaultAttributeConfig(it) } else null
        return getCartLineInput(default?.first, shoppingCartItems)
    }

    /**
     * Counterpart for existing lines: only items that carry a cart line id produce an update
     * input.
     */
    private fun getCartLineUpdateInputArray(shoppingCartItems: List<ShoppingCartItem>): List<CartLineUpdateInput> {
        val default =  if(context != null) context?.let {  defaultAttributeConfig(it) } else null
        return getCartLineUpdateInput(default?.first, shoppingCartItems)
    }

    /**
     * Merges default attributes with the item's own attributes into AttributeInputs. Each item
     * attribute is added first. For hide_from_display present on both sides, the item's JSON array
     * and the default list are joined into one array and the default is dropped; example: item
     * ["a"] and default [b] give ["a","b"]. Any default key left in the map is added afterwards,
     * so a shared key other than hide_from_display appears twice, item value first.
     */
    fun getAttributes(
        triorPricingKeyValue: HashMap<String, Any>?,
        shoppingCartItem: ShoppingCartItem,
    ): MutableList<AttributeInput> {
        val attributeList = ArrayList<AttributeInput>()
        val customAttributes: HashMap<String?, Any?> = HashMap()
        if (triorPricingKeyValue != null) {
            customAttributes.putAll(triorPricingKeyValue)
        }
        if (shoppingCartItem!!.customAttributes != null && shoppingCartItem.customAttributes!!.size > 0) {
            val keys: Iterator<String> = shoppingCartItem.customAttributes!!.keys.iterator()
            while (keys.hasNext()) {
                val key = keys.next()
                if (customAttributes!!.isNotEmpty() && customAttributes.containsKey(key) &&
                    key.equals("hide_from_display", ignoreCase = true)) {
                    // The item's value must be JSON array text; a JSONException here is not caught
                    // in this method.
                    val hide_from_display: JSONArray = JSONArray(shoppingCartItem.customAttributes!![key])
                    // Default values come from Gson parsing into a map of Any, where a JSON array
                    // becomes an ArrayList, which this cast relies on.
                    val iterator: MutableIterator<*> = (customAttributes[key] as ArrayList<*>).iterator()
                    while (iterator.hasNext()) {
                        hide_from_display.put(iterator.next())
                    }
                    attributeList.add(AttributeInput(key, hide_from_display.toString()))
                    customAttributes.remove(key)
                } else {
                    attributeList.add(AttributeInput(key, shoppingCartItem.customAttributes!![key]))
                }
            }
        }

        // Remaining defaults are sent with toString, so a Gson-parsed number 1 arrives as "1.0"
        // and a list as "[x, y]" rather than JSON text.
        if (customAttributes!!.isNotEmpty()) {
            val keys: Iterator<String?> = customAttributes!!.keys.iterator()
            while (keys.hasNext()) {
                val key = keys.next()
                val value = customAttributes!![key]

                try {
                    attributeList.add(AttributeInput(key, value.toString()))
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
        return attributeList
    }

    /**
     * Creates a CartLineInput for each item that has no cart line id and is available for sale;
     * other items are skipped without notice. The variant id is built as a global id and trimmed
     * of leading and trailing spaces and control characters.
     */
    private fun getCartLineInput(
        triorPricingKeyValue: HashMap<String, Any>?,
        shoppingCartItems: List<ShoppingCartItem>,
    ): List<CartLineInput> {
        val cartLineInputs = ArrayList<CartLineInput>()
        var i = 0
        while (i < shoppingCartItems.size) {
            val cartLineItem = shoppingCartItems[i]
            val cartLineItemId = cartLineItem!!.cartLineItemId
            if ((cartLineItemId == null || cartLineItemId.length == 0) && cartLineItem!!.isAvailableForSale) {
                val cartLineInput = CartLineInput(
                    ID(
                        IDutility.getEndPointwithID("gid://shopify/ProductVariant/", cartLineItem.variant_id).trim { it <= ' ' }
                    )
                )
                cartLineInput.quantity = cartLineItem.quantity
                // A selling plan id that already contains the SellingPlan global id base is used
                // as is; a bare id is turned into one first. A null or empty id leaves the input
                // without a selling plan.
                if (cartLineItem.selling_plan_id != null && cartLineItem.selling_plan_id!!.isNotEmpty()) {
                    if (cartLineItem.selling_plan_id!!.contains("gid://shopify/SellingPlan/")) {
                        cartLineInput.sellingPlanIdInput = Input.value(ID(cartLineItem.selling_plan_id))
                    } else {
                        val selling_plan_id = cartLineItem.selling_plan_id as String
                        val selling_plan_idbyID = selling_plan_id.let {
                            IDutility.getEndPointwithID("gid://shopify/SellingPlan/",
                                it
                            )
                        }
                        cartLineInput.sellingPlanIdInput = Input.value(ID(selling_plan_idbyID))
                    }

                }
                val attributeList = getAttributes(triorPricingKeyValue, cartLineItem)
                // Attributes are set only when some exist, so a line without any leaves the
                // input's attributes unset.
                if (attributeList.isNotEmpty()) {
                    cartLineInput.setAttributes(attributeList)
                }
                cartLineInputs.add(cartLineInput)
            }
            i++
        }
        return cartLineInputs
    }

    /**
     * Creates an update input for every item that has a cart line id. The quantity is capped by
     * variantAvailableQuantity when the user changed it with the stepper and the stock is known,
     * meaning above -1. A Buy X get Y line that was not changed by the stepper gets no quantity
     * set on its input.
     */
    private fun getCartLineUpdateInput(
        triorPricingKeyValue: HashMap<String, Any>?,
        shoppingCartItems: List<ShoppingCartItem>,
    ): List<CartLineUpdateInput> {
        val cartLineUpdateInputs: MutableList<CartLineUpdateInput> = ArrayList<CartLineUpdateInput>()
        for (i in shoppingCartItems.indices) {
            val cartLineItem = shoppingCartItems[i]
            var cartLineItemId = cartLineItem!!.cartLineItemId
            if (cartLineItemId == null || cartLineItemId.length == 0) {
                cartLineItemId = ""
            } else {
                cartLineItemId = cartLineItem.cartLineItemId
            }
            // Items without a line id were handled by getCartLineInput and produce nothing here.
            if (cartLineItemId.length > 0) {
                val cartLineUpdateInput = CartLineUpdateInput(ID(cartLineItemId))
                // Buy X get Y lines are capped by the stock left after the lines that are not being updated
                if(isBuy1Get1ItemPresent(cartLineItem.variant_id)){
                    if(cartLineItem.isStepperClicked){
                        val totalQuantity  = getQuantityTotalForBxGy(shoppingCartItems)
                        if(cartLineItem.variantAvailableQuantity > -1 && totalQuantity > cartLineItem.variantAvailableQuantity){
                            val availableQty  = cartLineItem.variantAvailableQuantity - getNotUpdatedBxGyQuantity(shoppingCartItems)
                            cartLineUpdateInput.quantity = availableQty
                        }else{
                            cartLineUpdateInput.quantity = cartLineItem.quantity

                        }
                    }
                }else{
                    if(cartLineItem.isStepperClicked){
                        // Example: quantity 7 with stock 5 sends 5; with stock -1 no cap applies
                        // and 7 is sent.
                        if(cartLineItem.variantAvailableQuantity > -1 && cartLineItem.quantity > cartLineItem.variantAvailableQuantity){
                            cartLineUpdateInput.quantity = cartLineItem.variantAvailableQuantity
                        }else{
                            cartLineUpdateInput.quantity = cartLineItem.quantity
                        }
                    }else
                        cartLineUpdateInput.quantity = cartLineItem.quantity
                }
                // Same selling plan rule as for new lines.
                if (cartLineItem.selling_plan_id != null && cartLineItem.selling_plan_id!!
                        .isNotEmpty()
                ) {
                    if (cartLineItem.selling_plan_id!!.contains("gid://shopify/SellingPlan/")) {
                        cartLineUpdateInput.sellingPlanIdInput = Input.value(ID(cartLineItem.selling_plan_id))
                    } else {
                        cartLineUpdateInput.sellingPlanIdInput = Input.value(ID(cartLineItem.selling_plan_id?.let { IDutility.getEndPointwithID("gid://shopify/SellingPlan/", it) }))
                    }
                }
                val attributeList = getAttributes(triorPricingKeyValue, cartLineItem)
                if (attributeList.isNotEmpty()) {
                    cartLineUpdateInput.attributes = (attributeList)
                }
                cartLineUpdateInputs.add(cartLineUpdateInput)
            }
        }
        return cartLineUpdateInputs
    }

    /**
     * Builds the order summary rows in this order: subtotal, an extra price row when linked
     * products add a positive amount, discount, then tax unless hidden or zero. Each item whose
     * variant is found adds its discount, compare-at total, sale total and linked product total
     * from calculateTotalAndDiscountForOrderDetails. Any exception is printed and the list built
     * so far, possibly empty, is returned.
     */
    fun handleOrderDetailRequest(itemList: ArrayList<ShoppingCartItem>?): ArrayList<OrderDetailsItemModel> {
        val orderDetailsItemModelList = ArrayList<OrderDetailsItemModel>()
        try {
            orderDetailsItemModelList.clear()
            val totalAndSubtotal = OrderDetailsItemModel()
            val discount = OrderDetailsItemModel()
            val taxAmount = OrderDetailsItemModel()
            totalAndSubtotal.name = mContext.getString(ShopConstants.ActionCodes.subtotalTitle)
            discount.name = mContext.getString(ShopConstants.ActionCodes.discountTitle)
            discount.setIsAdd(false)
            totalAndSubtotal.setIsAdd(true)
            taxAmount.setIsAdd(true)
            if (itemList != null && itemList.size > 0) {
                var totalPrice = 0.0f
                var discountAmount = 0.0f
                var subTotal = 0.0f
                var subtotalFEP = 0.0f
                val cartItemsCount = itemList.size
                for (count in 0 until cartItemsCount) {
                    val cartItem = itemList[count]
                    val productModel = cartItem!!.product
                    // Items whose variant id matches no variant of their product are skipped and
                    // add nothing to any sum.
                    val variant = utility?.getVariantByVariantId(cartItem.variant_id, cartItem.product.variantList)
                    if (variant != null) {
                        val resultSet = calculateTotalAndDiscountForOrderDetails(cartItem, variant, productModel!!)
                        discountAmount += resultSet!![0]
                        totalPrice += resultSet!![1]
                        subTotal += resultSet!![2]
                        subtotalFEP += resultSet!![3]
                    }
                }
                // Cart-level discounts from the last Storefront cart, or the Checkout discount,
                // are added on top of the per-item amounts.
                discountAmount += getExternalDiscountApplied()
                addOrderDetailsItem(discountAmount, totalPrice, subTotal, subtotalFEP, totalAndSubtotal, discount, orderDetailsItemModelList, taxAmount)
            } else {
                displayEmptyShoppingCartOrderDetails(totalAndSubtotal, discount, orderDetailsItemModelList)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return orderDetailsItemModelList
    }

    /**
     * The subtotal shows the larger of the compare-at total and the sale total. Example: two items
     * at 15 with a compare-at price of 20 give 40 and 30, so 40 is shown and the 10 difference
     * appears in the discount row.
     */
    private fun addOrderDetailsItem(discountAmt: Float, totalPrice: Float, subTotal: Float, subtotalFEP: Float, totalAndSubtotal: OrderDetailsItemModel, discount: OrderDetailsItemModel, orderDetailsItemModelList: ArrayList<OrderDetailsItemModel>, taxAmount: OrderDetailsItemModel) {
        if (totalPrice > subTotal) {
            totalAndSubtotal.setAmount(totalPrice)
        } else totalAndSubtotal.setAmount(subTotal)
        discount.setAmount(discountAmt)
        orderDetailsItemModelList.add(totalAndSubtotal)
        if (subtotalFEP > 0) {
            orderDetailsItemModelList.add(setExtraPriceOrderModel(subtotalFEP))
        }
        orderDetailsItemModelList.add(discount)
        // Tax comes from the local cart's total tax, set by the last Storefront response in
        // updateInLocalCartAndDB, not from the items passed in.
        val hideTax = mainSharedPreferences.getBoolean("hide_tax_manually_on_cart", false)
        if (!hideTax) {
            createTotalTaxAmountForOrderDetails(taxAmount, orderDetailsItemModelList)
        }
    }

    /**
     * Returns four floats in the order handleOrderDetailRequest sums them: discount, compare-at
     * total, sale total, linked products total. The discount is the line discount attribute when
     * positive, else the compare-at gap when there is one, else the subscription discount.
     * Example: price 15, compare-at 20, quantity 2, no attributes: [10, 40, 30, 0]. JSON or number
     * errors propagate to the caller's catch.
     */
    @Throws(JSONException::class)
    private fun calculateTotalAndDiscountForOrderDetails(cartItem: ShoppingCartItem, variant: Variant, productModel: ProductModel): Array<Float> {
        var finalPrice: Float = variant.getPrice()
        var totalfinalPrice: Float = finalPrice * cartItem.quantity.toFloat()
        var totalPrice = 0.0f
        val originalPrice = variant.getOriginal_price()
        // The compare-at price is used only when it is positive and higher than the sale price;
        // otherwise the sale price fills totalPrice.
        finalPrice = if (originalPrice > 0 && originalPrice > finalPrice) {
            (originalPrice * cartItem.quantity.toFloat()).also {
                totalPrice = totalPrice + it
            }
        } else {
            (finalPrice * cartItem.quantity.toFloat()).also {
                totalPrice = totalPrice + it
            }
        }
        // Kept only when neither of the two checks below replaces it.
        var parchadeAmt: Float = fetchSubscriptionDiscount(cartItem, variant)
        val discountResultSet = calculateExtraDiscount(cartItem, productModel, 0f, 0f)
        val discount = discountResultSet!!.first
        val autoSelectCartItemPrice = discountResultSet!!.second
        if (discount!! > 0) {
            parchadeAmt = discount
        } else {
            if (totalPrice > totalfinalPrice) {
                parchadeAmt = totalPrice - totalfinalPrice
            }
        }
        return arrayOf(parchadeAmt, totalPrice, totalfinalPrice, autoSelectCartItemPrice)
    }

    /**
     * Adds the tax row only when the local cart holds a positive total tax; otherwise no tax row
     * appears at all.
     */
    private fun createTotalTaxAmountForOrderDetails(taxAmount: OrderDetailsItemModel, orderDetailsItemModelList: ArrayList<OrderDetailsItemModel>) {
        taxAmount.setName(mContext.getString(ShopConstants.ActionCodes.taxTitle))
        if (localCart != null) {
            val shopifyTax = localCart.totalTaxAmount
            if (shopifyTax != null && shopifyTax.toFloat() > 0) {
                taxAmount.setAmount(shopifyTax.toFloat())
                orderDetailsItemModelList.add(taxAmount)
            }
        }
    }

    /**
     * Used when there are no items: subtotal and discount rows at zero, with no extra price or tax
     * rows.
     */
    private fun displayEmptyShoppingCartOrderDetails(
        totalAndSubtotal: OrderDetailsItemModel,
        discount: OrderDetailsItemModel,
        orderDetailsItemModelList: ArrayList<OrderDetailsItemModel>
    ) {
        totalAndSubtotal.setAmount(0f)
        discount.setAmount(0f)
        orderDetailsItemModelList.add(totalAndSubtotal)
        orderDetailsItemModelList.add(discount)
    }



    /**
     * A non-positive amount returns a blank row; addOrderDetailsItem calls this only with a
     * positive one.
     */
    private fun setExtraPriceOrderModel(excessPrice: Float): OrderDetailsItemModel {
        val orderDetailsItemModel = OrderDetailsItemModel()
        if (excessPrice > 0) {
            orderDetailsItemModel.name = mContext.getString(ShopConstants.ActionCodes.extraPrice)
            orderDetailsItemModel.isAdd = true
            orderDetailsItemModel.amount = excessPrice
        }
        return orderDetailsItemModel
    }

    /*
   * Calculates the discount given for cart_item or order which has a subscription.
   * Return discount */
    private fun fetchSubscriptionDiscount(cartItem: ShoppingCartItem, currentVariant: Variant): Float {
        // Example: variant price 30, subscription JSON price "25", quantity 2 gives (30 - 25) * 2
        // = 10. Both a selling plan id and a subscription string are required, and the JSON must
        // hold a price string.
        var subscriptionDiscount = 0F
        if (!cartItem.selling_plan_id.isNullOrEmpty() && cartItem.subscriptionString.isNotEmpty()) {
            val json = JSONObject(cartItem.subscriptionString)
            subscriptionDiscount = (currentVariant.price - json.getString("price").toFloat()) * cartItem.quantity
        }
        return subscriptionDiscount
    }

    /**
     * Returns the line discount and the linked products total, both starting from the values
     * passed in, which are zero at the only call. The excluded property key is dropped before
     * either attribute is read. Example: line_item_discounted_amount "3" with quantity 2 gives 6;
     * pa_linked_products [{"product_id":"1","price":"5","qty":"2"}] adds 10. On a parse error the
     * amounts reached so far are returned.
     */
    private fun calculateExtraDiscount(cartItem: ShoppingCartItem, product: ProductModel, finalDiscount: Float, totalPrice: Float): Pair<Float, Float> {
        var totalPrice = totalPrice
        var finalDiscount = finalDiscount
        var customAttribute = cartItem.customAttributes
        val copyOfProps = LinkedHashMap<String, String>()
        if (customAttribute != null) {
            val excludeAttr = product.excludeProperties
            var flag = false
            if (excludeAttr != null && !cartItem.product.excludeProperties.isNullOrEmpty()) {
                for ((key, value) in customAttribute) {
                    if (!cartItem.product.excludeProperties.equals(key, true)) {
                        copyOfProps.put(key, value)
                    }
                }
                flag = true
            }
            customAttribute = if (flag) copyOfProps else customAttribute

            try {
                if (customAttribute.containsKey("pa_linked_products")) {
                    val linkedProductsList = customAttribute["pa_linked_products"]
                    val jsonArray = JSONArray(linkedProductsList)
                    for (i in 0 until jsonArray.length()) {
                        val linkProdJSONObject = jsonArray.getJSONObject(i)
                        // Linked entries need a non-empty product_id and a non-null price; a
                        // missing qty throws and ends the loop through the catch below.
                        if (!linkProdJSONObject.getString("product_id").isNullOrEmpty() && !linkProdJSONObject.isNull("price")) {
                            val price = linkProdJSONObject.getString("price")
                            val qty = linkProdJSONObject.getString("qty")
                            if (!price.isNullOrEmpty())
                                totalPrice += (price.toFloat() * qty.toFloat())
                        }
                    }
                }
                if (customAttribute.containsKey("line_item_discounted_amount")) {
                    val discountedAmount = customAttribute["line_item_discounted_amount"]

                    if (!discountedAmount.isNullOrEmpty())
                        finalDiscount = (discountedAmount.toFloat() * cartItem.quantity)

                }

            } catch (e1: Exception) {
                e1.printStackTrace()
            }

        }
        return Pair(finalDiscount, totalPrice)
    }

    /**
     * Sums every discount allocation on every line of the SDKUtility cart. When that cart is
     * absent or has no lines, the Checkout discount amount is used instead, and only if it is
     * marked applicable.
     */
    private fun getExternalDiscountApplied(): Float {
        var discount = 0F
        val cart = sdkUtility?.cart
        if (cart != null && cart.lineItems.size > 0) {
            val cartItems = cart.lineItems
            for (i in 0 until cartItems.size) {
                val discountApplied = cartItems[i].discountAllocations
                if (discountApplied != null && discountApplied.size > 0) {
                    for (j in 0 until discountApplied.size) {
                        discount += discountApplied[j].amount.toFloat()
                    }
                }
            }
        } else {
            if (Checkout.getDiscount() != null) {

                if (Checkout.getDiscount().applicable) {
                    discount += Checkout.getDiscount().amount.toFloat()
                }
            }
        }
        return discount
    }

    /**
     * Reads default attributes from the stored init JSON. Returns the line item and order
     * attribute maps when the JSON's error field is 0 and a default attribute block exists, a pair
     * of nulls when the block is missing, and null when the preference is empty, the error field
     * is absent or non-zero, or parsing throws.
     */
    private fun defaultAttributeConfig(mContext: Context): Pair<LinkedHashMap<String, Any>?, LinkedHashMap<String, String>?>? {
        val prefs = SecurePrefs(mContext, mContext.packageName)
        val all = prefs.getString(mContext.resources.getString(R.string.review_client_details), "")
        try {
            if (!all.isNullOrEmpty()) {
                if (initJsonModel == null) initJsonModel = gson.fromJson(all, InitModel::class.java)
                initJsonModel?.let { ijm ->
                    ijm.error?.let { err ->
                        if (err == 0) {
                            val defaultAttribute = ijm.app?.dependencyJSON?.eComm?.settings?.global?.defaultAttribute
                            defaultAttribute?.let {
                                val type = object : TypeToken<LinkedHashMap<String, Any>>() {}.type
                                val itemAttributes = defaultAttribute.lineItemAttributes?.let {
                                    gson.fromJson<LinkedHashMap<String, Any>>(it.toString(), type)
                                }
                                val orderAttributes = defaultAttribute.orderAttributes?.let {
                                    gson.fromJson<LinkedHashMap<String, String>>(it.toString(), type)
                                }
                                return Pair(itemAttributes, orderAttributes)
                            } ?: return Pair(null, null)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * Syncs one returned cart into local state. All previous items, synced ones included, are
     * first merged into the not synced map and the synced map is emptied, so each returned line
     * can be matched to any earlier item by unique id. Then lines are converted, the database is
     * rewritten, the local cart is reloaded from the database and finally split again by
     * updateDataToLocalCart. The cart id is stored in the local cart only when it had none, but
     * the preference is overwritten every time.
     */
    private fun updateInLocalCartAndDB(checkout: Checkout?) {
        localCart?.let { cart ->
            cart.let { if (it.cartID.isNullOrEmpty()) it.cartID = checkout?.id }
            sharedPreferenceUtility?.putString(mContext, mContext.packageName, mContext.getString(R.string.pref_cart_id), checkout?.id)
            cart.let {
                it.checkoutUrl = checkout?.webUrl
                it.cartTotal = checkout?.totalPrice?.toDouble()
                it.subTotalAmount = checkout?.subtotalPrice?.toDouble()
                it.totalTaxAmount = checkout?.taxPrice?.toDouble()
                it.buyerIdentityCountryCode = checkout?.countryCode
            }
            val temp = cart.notSyncedCartItems
            temp?.putAll(cart.syncedCartItems!!)
            cart.syncedCartItems?.clear()
            // Built before the reload below, so it uses the item data held in memory rather than
            // what the database returns.
            val lineItemListMap = convertCartToShoppingCartItemList(checkout, cart.notSyncedCartItems!!)
            // addDataToDB only launches its work, so the rewrite may still be running when the
            // reload reads the table; the 200 ms pause sits between the two.
            addDataToDB(checkout)
            Thread.sleep(200)
            // The reload clears and refills the same singleton, and its maps are the ones
            // updateDataToLocalCart then edits.
            fetchAllItemsFromDBToLocalCart()?.let { localCart ->
                updateDataToLocalCart(lineItemListMap, localCart)
            }
        }
    }

    /**
     * Empties the cart table, then, when the cart has lines, prepares the write and inserts and
     * updates them. The caller is not suspended; it returns as soon as the coroutine is launched.
     * A cart with no lines leaves the table empty.
     */
    private fun addDataToDB(checkout: Checkout?) {
        scope.launch {
            val lineItemsAttributesMap = HashMap<String, Int>()
            dataHelper?.clearItems()
            if (checkout?.lineItems?.size!! > 0) {
                dataHelper?.prepareWrite()
                // Each step is joined before the next starts, so the lines are inserted before
                // their rows are updated by line id, both with one map of local quantities.
                scope.launch {
                    insertCartLineItems(checkout, lineItemsAttributesMap)
                }.join()
                scope.launch {
                    updateCartLineItems(checkout, lineItemsAttributesMap)
                }.join()
            }
        }
    }

    /**
     * Copies a returned line's attributes and removes the default attributes from the copy, so its
     * unique id is built from the same attributes as the local item, since getAttributes adds the
     * defaults only when lines are sent. Most keys are simply dropped. For hide_from_display only
     * the default entries are removed from the line's JSON array and the key is kept if anything
     * is left; example: line ["a","b"] with default [b] keeps ["a"].
     */
    fun removeDefaultAttributes(item: CartLineItem): LinkedHashMap<String, String> {
        val temp = LinkedHashMap<String, Any>()
        val defaultsAttributes = defaultAttributeConfig(mContext)?.first ?: temp
        val copyOfAttr = LinkedHashMap<String, String>()
        copyOfAttr.putAll(item.attributes)
        defaultsAttributes?.let { attrMap ->
            for (keys in attrMap.keys) {

                if (keys.equals("hide_from_display", true)) {
                    val type = object : TypeToken<ArrayList<Any?>?>() {}.type
                    val list = gson.fromJson<Any>(JSONArray(copyOfAttr["hide_from_display"]).toString(), type) as ArrayList<Any>
                    val removeList = attrMap[keys] as ArrayList<*>
                    list.removeAll(removeList.toList())
                    if (list.size > 0) {
                        val json = JSONArray(list).toString()
                        copyOfAttr.put(keys, json)
                    } else {
                        copyOfAttr.remove(keys)
                    }
                } else {
                    if (copyOfAttr.containsKey(keys)) copyOfAttr.remove(keys)
                }
            }
        }
        return copyOfAttr
    }

    /**
     * Groups returned lines by unique id into fresh ShoppingCartItems. An earlier item with the
     * same id and matching line-detail state is reused only for its quantity, which
     * setShoppingCartItemData keeps when the line is not for sale. When a group holds fewer items
     * than before, each item in it gets availQuantity set to the line's quantity. Example: two
     * earlier items under key K and the first returned line for K: 1 is below 2, so that item's
     * availQuantity becomes the line quantity.
     */
    private fun convertCartToShoppingCartItemList(checkout: Checkout?, lineItemMap: LinkedHashMap<String, List<ShoppingCartItem>>): LinkedHashMap<String, List<ShoppingCartItem>> {
        val itemMap = LinkedHashMap<String, List<ShoppingCartItem>>()
        if (checkout?.lineItems?.size!! > 0) {
            checkout?.lineItems?.let { listItems ->
                for (item in listItems) {
                    val uniqueId = generateCartLineItemUniqueID(item)
                    val cartItem: ShoppingCartItem = if (lineItemMap.containsKey(uniqueId)) {
                        val previousItems = lineItemMap[uniqueId]!!
                        getPreviousShoppingCartItem(previousItems, item)
                    } else {
                        ShoppingCartItem()
                    }

                    // Counted from the earlier items, not from the map being built, so the check
                    // below compares the group size before and after.
                    val previousCount = CartItemHelper.countItems(lineItemMap, uniqueId)
                    val eachItem = setShoppingCartItemData(cartItem, item, uniqueId)

                    if (itemMap.containsKey(uniqueId)) {
                        (itemMap[uniqueId] as ArrayList<ShoppingCartItem>?)?.add(eachItem)
                    } else {
                        itemMap[uniqueId] = arrayListOf(eachItem)
                    }

                    if (itemMap.containsKey(uniqueId)) {
                        val otherThanContainedInMap = itemMap[uniqueId] as ArrayList<ShoppingCartItem>
                        if (CartItemHelper.countItems(itemMap, uniqueId) < previousCount) {
                            for (i in otherThanContainedInMap) {
                                if (i.cartLineDetailsModel != null && i.cartLineDetailsModel.size > 0 && item.discountAllocations.size > 0) {
                                    i.availQuantity = item.quantity
                                } else {
                                    i.availQuantity = item.quantity
                                }
                            }
                        }
                        itemMap[uniqueId] = otherThanContainedInMap
                    }
                } //for item in listItems
            }
        }
        return itemMap
    }


    /*
    Responsible to update data to Local Cart for Synced and Not-Synced items list
     */
    private fun updateDataToLocalCart(cartStatus: LinkedHashMap<String, List<ShoppingCartItem>>, localCart: LocalCart) {

        Thread.sleep(100)

        //created new map to keep track items deleted
        val deletedItems: LinkedHashMap<String, List<ShoppingCartItem>> = LinkedHashMap()
        var notSyncedCartItems: LinkedHashMap<String, List<ShoppingCartItem>> = localCart.notSyncedCartItems!!

        /*
        Moves items that are neither available for sale nor in stock from the cart status to the not synced items list
        And adds the remaining items to the Shopify synced items list
         */
        val syncedCartItems = localCart.syncedCartItems!!
        syncedCartItems.clear()

        // Iterates over a copy because cartStatus loses entries inside the loop; the lists
        // themselves are shared with cartStatus.
        val cartData: MutableMap<String, List<ShoppingCartItem>> = LinkedHashMap()
        cartData.putAll(cartStatus)
        for (itemModel in cartData.entries) {
            val key = itemModel.key
            if (notSyncedCartItems.containsKey(key)) {
                for (item in itemModel.value as ArrayList<ShoppingCartItem>) {
                    if (!item.isAvailableForSale && item.availQuantity == 0) {
                        // line_item_unique_id equals the map key here, since
                        // setShoppingCartItemData sets it from the same unique id, so the whole
                        // group for that key moves.
                        notSyncedCartItems[item.line_item_unique_id] = cartStatus[item.line_item_unique_id] as ArrayList<ShoppingCartItem>
                        cartStatus.remove(item.line_item_unique_id)
                    }
                }
            }
        }

        syncedCartItems.putAll(cartStatus)
        notSyncedCartItems = localCart.notSyncedCartItems!!

        // Remove entries that are now synced from the not synced items
        for (entry in cartStatus.entries) {
            if (notSyncedCartItems.containsKey(entry.key)) {
                notSyncedCartItems.remove(entry.key)
            }
        }
        /*
        Items left in the not synced items are checked for availability
         */
        deletedItems.putAll(notSyncedCartItems)

        // deletedItems copies the map but not the lists, so flag changes made to its items are
        // also seen through the not synced map.
        parseNotAvailableItems(deletedItems, notSyncedCartItems)
    }

    /**
     * Keeps only the first error's code, message and field; an empty list leaves any earlier error
     * on the local cart in place.
     */
    private fun updateErrorInLocalCart(userErrors: List<Storefront.CartUserError>) {
        localCart?.let {
            if (userErrors.size > 0) {
                val code = userErrors[0].code
                val message = userErrors[0].message
                val field = userErrors[0].field
                it.userError = UserErrors(code, message, field)
            }
        }
    }

    private fun generateCartLineItemUniqueID(item: CartLineItem): String {
        val customProperties: LinkedHashMap<String, String> = removeDefaultAttributes(item)
        item.customAttributes = customProperties
        val id = item.variantId.replace("gid://shopify/ProductVariant/", "")
        val attributes = item.customAttributes
        val sellingPlan = item.sellingPlanId.replace("gid://shopify/SellingPlan/", "")
        val lineItemPropertiesToExclude = sharedPreferenceUtility?.getPreference(mContext, mContext.packageName, "excluded_attributes", null)
        return CartItemHelper.buildUniqueId(
                variantId = id,
                attributes = attributes,
                lineItems = null,
                sellingPlan = sellingPlan,
                lineItemPropertiesToExclude = lineItemPropertiesToExclude
        )
    }

    /**
     * Returns the first earlier item whose line-detail state matches the returned line: both
     * without details, or both with. An earlier item holding an empty, non-null detail list
     * matches neither case. With no match a blank item is returned, and its default quantity is
     * what setShoppingCartItemData then reads.
     */
    private fun getPreviousShoppingCartItem(cartItems: List<ShoppingCartItem>, cartLineItem: CartLineItem): ShoppingCartItem {
        cartItems.forEachIndexed { index, item ->
            if (item.cartLineDetailsModel == null && cartLineItem.lineDetails.size == 0) {
                return cartItems[index]
            } else if (item.cartLineDetailsModel != null && item.cartLineDetailsModel.size > 0 && cartLineItem.lineDetails != null && cartLineItem.lineDetails.size > 0) {
                return cartItems[index]
            }
        }
        return ShoppingCartItem()
    }

    /*
    Responsible to delete items with zero quantity and mark the other items as not available on Shopify
     */
    private fun parseNotAvailableItems(deletedItems: LinkedHashMap<String, List<ShoppingCartItem>>, notSyncedCartItems: LinkedHashMap<String, List<ShoppingCartItem>>?) {
        val listDeletedItems: ArrayList<String> = ArrayList()
        for (key in deletedItems.keys) {
            val listShoppingCartItem = deletedItems[key]
            if (listShoppingCartItem != null) {
                for (model in listShoppingCartItem) {
                    if (model.quantity == 0) {
                        listDeletedItems.add(key)
                        dataHelper?.deleteItem(model)
                    } else if (model.availQuantity == 0) {
                        model.isSync = 0
                    } else {
                        model.isSync = 0
                        model.isAvailableForSale = false
                        // Saved with isAvailableForSale already false; the flags set after this
                        // line are not part of the saved call.
                        dataHelper?.saveItem(model.product.product_id, model.variant_id, gson.toJson(model.product), model.isAvailableForSale, model.customAttributes)
                        model.isItemAvailableOnShopify = false
                        model.availQuantity = -1
                        model.cartLineItemId = ""
                    }
                }
            }
        }
        for (id in listDeletedItems) {
            if (deletedItems.containsKey(id)) {
                deletedItems.remove(id)
            }
        }
        notSyncedCartItems?.putAll(deletedItems)
    }

    /**
     * Returns the product of the first item under the id, looking in the synced map before the not
     * synced one. During updateInLocalCartAndDB the synced map has just been emptied, so the
     * lookup finds earlier items in the not synced map.
     */
    private fun getProductByUniqueID(uniqueID: String): ProductModel? {
        val shoppingCartItems = localCart?.syncedCartItems
        val shoppingCartItemsNotSynced = localCart?.notSyncedCartItems
        if (shoppingCartItems!!.containsKey(uniqueID)) {
            shoppingCartItems[uniqueID]?.let {
                for (cartItem in it) {
                    return cartItem.product
                }
            }
        } else if (shoppingCartItemsNotSynced!!.containsKey(uniqueID)) {
            shoppingCartItemsNotSynced[uniqueID]?.let {
                for (cartItem in it) {
                    return cartItem.product
                }
            }
        }
        return null
    }

    /**
     * Initializing local shopping cart item and adding cart details Model
     */
    private fun setShoppingCartItemData(_shopitem: ShoppingCartItem, cartItem: CartLineItem, uniqueId: String): ShoppingCartItem {
        // Builds a fresh item from the returned line; the item passed in supplies only its
        // quantity. An item starts synced with availQuantity -1; a line not available for sale
        // instead gets availQuantity 0, isSync 0 and the earlier local quantity. Example: local
        // quantity 3 and an unavailable line: the item keeps 3 whatever the line reports.
        var shopitem = _shopitem
        val qty = shopitem.quantity
        shopitem = ShoppingCartItem()
        shopitem.line_item_unique_id = uniqueId
        shopitem.quantity = cartItem.quantity
        shopitem.availQuantity = -1
        // Custom attributes are copied only when the line has temporary attributes; otherwise the
        // item keeps none.
        if (cartItem.tempCustomAttributes != null && cartItem.tempCustomAttributes.size > 0) {
            shopitem.tempCustomAttributes = LinkedHashMap(cartItem.tempCustomAttributes)
            shopitem.customAttributes = cartItem.customAttributes
        }

        val imageUrlBuilder = ImageUrlBuilder(context)
        // Any line details mark the item as having a discount allocation; validateWithShopify
        // compares this flag later.
        if (cartItem.lineDetails.size > 0) {
            shopitem.cartLineDetailsModel = imageUrlBuilder.buildLineDetails(JSONArray(cartItem.lineDetails.toString()))
            shopitem.has_discount_allocation = 1
        } else {
            shopitem.cartLineDetailsModel = null
            shopitem.has_discount_allocation = 0
        }
        shopitem.selling_plan_id = cartItem.sellingPlanId
        shopitem.cartLineItemId = cartItem.cartLineItemId
        shopitem.subscriptionString = cartItem.subscriptionString
        shopitem.variantAvailableQuantity = cartItem.variantAvailableQuantity
        shopitem.isAvailableForSale = cartItem.availableForSale
        shopitem.variant_id = cartItem.variantId.replace("gid://shopify/ProductVariant/", "", ignoreCase = true)
        setProductVariantData(shopitem, cartItem, uniqueId)
        shopitem.isSync = 1
        if (!cartItem.availableForSale) {
            shopitem.availQuantity = 0
            shopitem.quantity = qty
            shopitem.isSync = 0
        } else {
            shopitem.availQuantity = -1
        }
        return shopitem
    }

    /**
     * Attaches a product to the item: from the local cart by unique id, or, when none is held,
     * fetched through CartItemHelper, with the calling thread blocked until its success or failure
     * callback resumes the coroutine. When the product already has variants, the one matching the
     * line gets the line's price and title, or a new one is appended, and the product id and title
     * come from the line. The image is taken from the line whenever it has one.
     */
    private fun setProductVariantData(item: ShoppingCartItem, cartItem: CartLineItem, uniqueId: String) {
        item.product = getProductByUniqueID(uniqueId)

        // Fetches the product when it is not part of the local cart
        var productModel: ProductModel? = null
        if (item.product == null) {
            runBlocking {
                productModel = suspendCoroutine<ProductModel?> { result ->
                    CartItemHelper.getCartProduct(this@CartService, item, cartItem, { fetchedProduct ->
                        result.resume(fetchedProduct)
                    }, {
                        // A failed fetch resumes with null, leaving the item without a product and
                        // skipping the updates below.
                        result.resume(null)
                    })
                }
                item.product = productModel
            }
        }

        item.product?.product_type_new = cartItem.productTypeNew
        val product = item.product
        // When no variant matches the cart line's id, a new Variant is filled in and added to the
        // product's variants.
        var variantModel: Variant = Variant()
        if (product != null) {
            // Updates the selected variant of the product with the cart line data
            if (product.variantList != null && product.variantList.size > 0) {
                val variantList = item.product?.variantList!!
                val filterList = variantList
                        .filter { it?.variants_Id.equals(cartItem.variantId.replace("gid://shopify/ProductVariant/", ""), ignoreCase = true) }
                if (filterList.isNotEmpty()) {
                    variantModel = filterList[0]
                }
                variantModel.variants_Id = cartItem.variantId.replace("gid://shopify/ProductVariant/", "")
                variantModel.price = cartItem.price.toFloat()
                variantModel.title = cartItem.variantTitle
                product.product_id = cartItem.productId.replace("gid://shopify/Product/", "")
                product.title = cartItem.productTitle
                if (filterList.isEmpty()) product.variantList.add(variantModel)
            }
            if (item.product != null) {
                val productType = item.product.product_type
                if (!TextUtils.isEmpty(productType)) {
                    product.product_type = productType
                }
            }
            if (cartItem.imageInfo != null) {
                product.imageInfo = cartItem.imageInfo
            }
        }
        item.product = product
    }

    /*
    Returns line items of both synced and not synced items, after removing the not synced items that are available for sale
    */
    fun getShoppingCartSanatizedItems(): ArrayList<ShoppingCartItem> {
        // The synced values are copied before the checks. Each unsynced item costs one variant
        // fetch that blocks the calling thread. When the local cart has no synced map the result
        // is empty, even with unsynced items present.
        val sortedList = ArrayList<ShoppingCartItem>()
        val synceditem: LocalCart? = LocalCart.getInstance()
        val syncedItems = synceditem?.syncedCartItems
        val synCartItems: MutableList<List<ShoppingCartItem>>? = if (synceditem != null && syncedItems != null) {
            syncedItems.values.toMutableList()
        } else {
            null
        }
        val itemsToRemove: ArrayList<ShoppingCartItem> = ArrayList<ShoppingCartItem>()
        val notSyncedCartItems = LocalCart.getInstance()?.notSyncedCartItems
        if (!notSyncedCartItems.isNullOrEmpty()) {
            LocalCart.getInstance()?.notSyncedCartItems?.let {
                for (item in it.entries) {
                    for (product in item.value) {
                        runBlocking {
                            if (isItemAvailableForSaleInLocalCart(product)) {
                                itemsToRemove.add(product)
                            }
                        }
                    }
                }
            }
            for (item in itemsToRemove) {
                CartItemHelper.removeFromLocalCart(LocalCart.getInstance(), item, "")
            }
        }

        LocalCart.getInstance()?.notSyncedCartItems?.values?.let {
            synCartItems?.addAll(it)
        }

        synCartItems?.forEach { cartItem ->
            for (sirem in cartItem) {
                sortedList.add(sirem)
            }
        }

        return sortedList
    }




    /**
     * Collects the synced and not synced cart items that have no product type
     *
     * @return ArrayList of ShoppingCartItems
     */
    fun getShoppingCartItems(): ArrayList<ShoppingCartItem> {
        // Copies the synced lists into a new list before appending, so the local cart's maps are
        // not changed. Items whose product has a type, such as those parsed from web view items
        // with a type field, are left out.
        val shoppingCartItems = ArrayList<ShoppingCartItem>()
        val syncedCartItems = localCart?.syncedCartItems?.values?.toMutableList()
        val notSyncedCartItems =
            localCart?.notSyncedCartItems?.values
        if (notSyncedCartItems != null) {
            syncedCartItems?.addAll(notSyncedCartItems)
        }

        syncedCartItems?.let {
            for (ll in it) {
                for (l in ll) {
                    if (l.product.product_type == null)
                        shoppingCartItems.add(l)
                }
            }
        }
        return shoppingCartItems
    }

    /**
     * Tracks the event with only the cart id taken from the bundle, an empty string when absent.
     */
    fun sendCartViewedAnalytics(bundle: Bundle) {
        try {
            val hashMap = LinkedHashMap<String, String>()
            hashMap[mContext.getString(R.string.tag_analytics_cart_id)] =
                bundle.getString(mContext.getString(R.string.tag_analytics_cart_id), "")
            val jsonObject = JSONObject()
            jsonObject.put(
                mContext.getString(R.string.tag_analytics_category),
                mContext.getString(R.string.tag_analytics_cart)
            )
            jsonObject.put(
                mContext.getString(R.string.tag_analytics_action),
                mContext.getString(
                    R.string.analytics_event_cart_viewed
                )
            )
            plobalFunctions.trackEvent(
                mContext.getString(R.string.analytics_event_cart_viewed),
                hashMap
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    /**
     * Only the map reaches trackEvent; the response code is stored in it as an Int while the other
     * values are strings.
     */
    fun sendCartAPIFailed(
        eventName: String,
        cartId: String,
        userErrorsCode: String,
        userErrorsFields: String,
        responseCode: Int,
        errorMsg: String
    ) {
        try {
            val hashMap = LinkedHashMap<String, Any>()
            hashMap[mContext.getString(R.string.tag_analytics_cart_id)] = cartId
            hashMap[mContext.getString(R.string.tag_analytics_cart_user_errors_code)] = userErrorsCode
            hashMap[mContext.getString(R.string.tag_analytics_cart_user_errors_field)] = userErrorsFields
            hashMap[mContext.getString(R.string.tag_analytics_cart_response_code)] = responseCode
            hashMap[mContext.getString(R.string.tag_analytics_cart_error_message)] = errorMsg

            val bundle = Bundle()
            bundle.putString(mContext.getString(R.string.tag_analytics_cart_id), cartId)
            bundle.putString(mContext.getString(R.string.tag_analytics_cart_user_errors_code), userErrorsCode)
            bundle.putString(mContext.getString(R.string.tag_analytics_cart_user_errors_field), userErrorsFields)
            bundle.putInt(mContext.getString(R.string.tag_analytics_cart_response_code), responseCode)
            bundle.putString(mContext.getString(R.string.tag_analytics_cart_error_message), errorMsg)

            val jsonObject = JSONObject()
            jsonObject.put(
                mContext.getString(R.string.tag_analytics_category), mContext.getString(
                    R.string.tag_analytics_cart
                )
            )
            jsonObject.put(
                mContext.getString(R.string.tag_analytics_action), eventName
            )
            plobalFunctions.trackEvent(
                eventName, hashMap
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Rebuilds the local cart from every database row. The cart is cleared first, rows are loaded
     * by blocking on the repository, and each row whose product has no type is grouped under a key
     * from CartItemHelper.buildUniqueId with the excluded_attributes preference, into the synced
     * map when isSync is 1 and the not synced map otherwise. Returns the same singleton; any
     * exception returns null after the cart has already been cleared.
     */
    fun fetchAllItemsFromDBToLocalCart(): LocalCart? {
        try {
            CartItemHelper.clearLocalCart(localCart)
            val shoppingCartItemsList =
                runBlocking { getDbRepository().getAllCartItems() as ArrayList<ShoppingCartItem> }
            val cartId =
                sharedPreferenceUtility?.getString(
                    mContext, mContext.packageName,
                    mContext.resources.getString(R.string.pref_cart_id), ""
                )
            val excludedAttributesString = sharedPreferenceUtility?.getString(
                mContext,
                mContext.packageName,
                "excluded_attributes",
                null
            )
            // Items are grouped by their cart key, split by sync state
            val haveInternetMapOfList = LinkedHashMap<String, MutableList<ShoppingCartItem>>()
            val dontHaveInternetMapOfList = LinkedHashMap<String, MutableList<ShoppingCartItem>>()
            for (ssc in shoppingCartItemsList) {
                val variantId = ssc.variant_id
                val customProperties = ssc.customAttributes
                val selling_plan_id = ssc.selling_plan_id
                val key =
                    CartItemHelper.buildUniqueId(
                        variantId,
                        customProperties,
                        null,
                        selling_plan_id, excludedAttributesString
                    )
                if (ssc.product.product_type == null) {
                    val itemList: LinkedHashMap<String, MutableList<ShoppingCartItem>> = if (ssc.isSync == 1) {
                        haveInternetMapOfList
                    } else {
                        dontHaveInternetMapOfList
                    }
                    if (itemList.containsKey(key)) {
                        itemList[key]?.add(ssc)
                    } else {
                        val newList = mutableListOf<ShoppingCartItem>()
                        newList.add(ssc)
                        itemList[key] = newList
                    }
                }
            }
            // The cart id comes from the preference, so a cart created earlier keeps its id across
            // reloads; it is empty when none was stored.
            localCart?.cartID = cartId
            localCart?.syncedCartItems = haveInternetMapOfList as LinkedHashMap<String, List<ShoppingCartItem>>
            localCart?.notSyncedCartItems = dontHaveInternetMapOfList as LinkedHashMap<String, List<ShoppingCartItem>>
            return localCart
        } catch (e: Exception) {
            return null
        }
    }

    /**
     * Blocks the caller until performDbOperation finishes on the IO dispatcher of the service
     * scope. Because that context carries the scope's job, after clearService this throws a
     * cancellation exception instead of touching the database.
     */
    fun performDBOperation(
        shoppingCartItem: ShoppingCartItem,
        operationType: Int,
        selectedQuantity: Int
    ): String? {
        // Blocks until the database operation has run on the scope's context
        return runBlocking {
            withContext(scope.coroutineContext) {
                performDbOperation(operationType, shoppingCartItem, selectedQuantity)
            }
        }
    }

    /**
     * Returns one item describing the last product in the list, with its first variant, the given
     * quantity and attributes and no selling plan. The variant is available unless it checks
     * quantity and has quantity 0. An empty list returns a blank item; a product with no variants
     * throws inside the try, leaving the item partly filled.
     */
    fun createShoppingCartItem(
        productModelArrayList: ArrayList<ProductModel>,
        customProperty: LinkedHashMap<String, String>?,
        quantity: Int,
        productType: String
    ): ShoppingCartItem {
        val cartItem = ShoppingCartItem()
        try {
            val numProducts = productModelArrayList.size
            for (i in 0 until numProducts) {
                val product = productModelArrayList[i]
                if (!TextUtils.isEmpty(productType))
                    product.product_type = productType
                // The product is serialized after its type is set, so the stored JSON includes the
                // type.
                val jsonObject = gson.toJson(product)
                product.jsonObject = jsonObject

                cartItem.product = product
                cartItem.quantity = quantity
                cartItem.selling_plan_id = ""
                cartItem.selling_plan_name = ""
                cartItem.availQuantity = -1
                cartItem.variantIndex = 0
                val variant = product.variantList[0]
                cartItem.isAvailableForSale = if (variant.isQuantityCheck) {
                    variant.quantity != 0
                } else {
                    true
                }
                cartItem.variant_id = product.variantList[0].variants_Id
                if (customProperty != null && customProperty.size > 0) {
                    cartItem.customAttributes = customProperty
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return cartItem
    }

    /**
     * Applies a web view's cart changes to the local cart in order: adds, then updates, then
     * removals. Adds fetch each variant and go through addItem; updates and removals look up an
     * existing item by variant and attributes and go through updateCartItem, with quantity 0 for
     * removals. Returns the removed items whenever a remove list is given, even an empty one, and
     * null otherwise. Lines whose item cannot be found are skipped.
     */
    suspend fun webViewComplexCartUpdate(add: ArrayList<CartLine>?, update: ArrayList<CartLine>?, remove: ArrayList<CartLine>?): ArrayList<ShoppingCartItem>? {
        add?.let {
            for (eachLine in it) {
                val customAttributes = eachLine.customAttributes ?: LinkedHashMap()
                val item = fetchProductByVariantId(eachLine.variantId, customAttributes, eachLine.quantity, "")
                item?.let { sci ->
                    addItem(sci,true)
                }
            }
        }
        update?.let {
            for (eachLine in it) {
                val customAttributes = eachLine.customAttributes ?: LinkedHashMap()
                // The lookup key is built with an empty selling plan; see fetchShoppingCartItem.
                val item = fetchShoppingCartItem(eachLine.variantId, customAttributes)
                item?.let { sci ->
                    updateCartItem(sci, eachLine.quantity, true)
                }
            }
        }
        remove?.let {
            val removedItems = ArrayList<ShoppingCartItem>()
            for (eachLine in it) {
                val item = fetchShoppingCartItem(eachLine.variantId, eachLine.customAttributes)
                item?.let { sci ->
                    updateCartItem(sci, 0, true)
                    removedItems.add(sci)
                }
            }
            return removedItems
        }
        return null
    }


    //update cart items
    fun updateCartItem(shoppingCartItem: ShoppingCartItem, new_quantity: Int, sync: Boolean) {
        var discountTitle = ""
        val cartLineDetailsModels = shoppingCartItem.cartLineDetailsModel
        if (cartLineDetailsModels != null && cartLineDetailsModels.size > 0)
            // The first line detail's discount title is handed to the quantity update; an item
            // without details passes an empty title.
            discountTitle = cartLineDetailsModels[0].discountTile
        //To remove not available product
        val new_quantity_update = shoppingCartItem.quantity
        if (isNotAvailableProductToRemove(shoppingCartItem)) {
            shoppingCartItem.quantity = 0
        } else {
            CartItemHelper.updateCartItemQuantity(
                localCart,
                shoppingCartItem.line_item_unique_id,
                new_quantity,
                discountTitle,
                sync,
                shoppingCartItem.product
            )
        }

        if (new_quantity == 0) {
            val bundle = Bundle()
            bundle.putBoolean("send_order_details", true)
            bundle.putString("TAG", context?.getString(ShopConstants.ActionCodes.REMOVE_ITEM))
            if (shoppingCartItem.availQuantity == 0 || shoppingCartItem.isSync == 0) {

                bundle.putString(
                    context?.getString(ShopConstants.ActionCodes.UNAVAILABLE_ITEM),
                    context?.getString(ShopConstants.ActionCodes.UNAVAILABLE_ITEM)
                )
            }
            bundle.putParcelable(
                context?.getString(ShopConstants.ActionCodes.CART_ITEM),
                shoppingCartItem
            )
            bundle.putString("source_screen", context?.getString(ShopConstants.ActionCodes.SOURCE_SCREEN))
            performDBOperation(
                shoppingCartItem,
                ShopConstants.ActionCodes.REMOVE_ITEM, new_quantity
            )
            sendAnalytics(shoppingCartItem, bundle, ShopConstants.ActionCodes.REMOVE_ITEM)
            //update analytics with new items
        } else {
            val bundle = Bundle()
            bundle.putString("TAG", context?.getString(ShopConstants.ActionCodes.UPDATE_ITEM))
            bundle.putInt("ID", new_quantity_update)
            bundle.putBoolean("send_order_details", true)
            bundle.putParcelable(
                context?.getString(ShopConstants.ActionCodes.CART_ITEM),
                shoppingCartItem
            )
            bundle.putString("source_screen", context?.getString(ShopConstants.ActionCodes.SOURCE_SCREEN))
            performDBOperation(
                shoppingCartItem,
                ShopConstants.ActionCodes.UPDATE_ITEM, new_quantity
            )
            sendAnalytics(shoppingCartItem, bundle, ShopConstants.ActionCodes.UPDATE_ITEM)
            //update analytics with new items
        }
    }

    // True when a cart entry whose first item has this variant holds more than one item
    fun isBuy1Get1ItemPresent(variantId: String): Boolean {

        // Unsynced entries are scanned before synced ones; a match in either returns at once.
        val notSyncedCartItems: LinkedHashMap<String, List<ShoppingCartItem>>? =
            localCart?.notSyncedCartItems
        if (notSyncedCartItems != null && notSyncedCartItems.size > 0) {
            for ((_, shoppingCartItemList) in notSyncedCartItems) {
                if (shoppingCartItemList.size > 1 && variantId == shoppingCartItemList[0].variant_id) {
                    return true
                }
            }
        }
        val syncedCartItems: LinkedHashMap<String, List<ShoppingCartItem>>? =
            localCart?.syncedCartItems
        if (syncedCartItems != null && syncedCartItems.size > 0) {
            for ((_, shoppingCartItemList) in syncedCartItems) {
                if (shoppingCartItemList.size > 1 && variantId == shoppingCartItemList[0].variant_id) {
                    return true
                }
            }
        }

        return false
    }

    /**
     * Example: quantities 4, 2 and 1 give 7, whichever variants they belong to.
     */
    private fun getQuantityTotalForBxGy(items: List<ShoppingCartItem>): Int {
        var totalQuantity = 0
        for (item in items) {
            totalQuantity += item.quantity
        }
        return totalQuantity
    }

    /**
     * Sums only items not changed by the stepper. Example: a stepper item of 4 and an untouched
     * item of 2 give 2.
     */
    private fun getNotUpdatedBxGyQuantity(items: List<ShoppingCartItem>): Int {
        var totalQuantity = 0
        for (item in items) {
            if (!item.isStepperClicked) {
                totalQuantity += item.quantity
            }
        }
        return totalQuantity
    }

    // Adds an item to the cart on behalf of a script
    fun addItem(shoppingCartItem: ShoppingCartItem, sync: Boolean) {
        val excludedAttributes = sharedPreferenceUtility?.getString(
            mContext,
            mContext.packageName,
            "excluded_attributes",
            null
        )
        CartItemHelper.addCartItem(localCart, shoppingCartItem, sync, excludedAttributes)
        val bundle = Bundle()
        var actionCode = 0
        // The status is read after the item was added and only selects the bundle tag and action
        // code for analytics; the database operation below is ADD_ITEM in both cases.
        if (CartItemHelper.getCartItemStatus(localCart!!, shoppingCartItem.line_item_unique_id ?: "") == -1) {
            bundle.putString("TAG", context?.getString(ShopConstants.ActionCodes.ADD_ITEM))
            actionCode = ShopConstants.ActionCodes.ADD_ITEM
        } else {
            bundle.putString("TAG", context?.getString(ShopConstants.ActionCodes.UPDATE_ITEM))
            actionCode = ShopConstants.ActionCodes.UPDATE_ITEM
        }
        bundle.putString("SOURCE PAGE", context?.getString(ShopConstants.ActionCodes.SOURCE_PAGE))
        bundle.putBoolean("IS_FROM_SCRIPT", true)
        bundle.putParcelable(
            context?.getString(ShopConstants.ActionCodes.CART_ITEM),
            shoppingCartItem
        )
        performDBOperation(
            shoppingCartItem,
            ShopConstants.ActionCodes.ADD_ITEM, shoppingCartItem.quantity
        )

        sendAnalytics(shoppingCartItem, bundle, actionCode)
    }

    //fetch shopping cart item based on variant id
    //rebuild the key and retrieve cart item
    fun fetchShoppingCartItem(
        variant_id: String,
        properties: LinkedHashMap<String, String>?
    ): ShoppingCartItem? {
        val excludedAttributes = sharedPreferenceUtility?.getString(
            mContext,
            mContext.packageName,
            "excluded_attributes",
            null
        )
        // The key uses the stored excluded attributes, no line items and an empty selling plan; a
        // cart item is returned only when the helper reports status 1 for it, otherwise null.
        val key = CartItemHelper.buildUniqueId(
            variant_id, properties, null,
            "", excludedAttributes
        )
        if (localCart != null && CartItemHelper.getCartItemStatus(
                localCart!!, key
            ) == 1
        ) {
            return CartItemHelper.getCartItem(localCart!!, key)
        }
        return null
    }

    // if sync false
    fun isUnSyncedItemAvailable(): Boolean {
        if (localCart == null) return false
        val notSyncedCartItems: LinkedHashMap<String, List<ShoppingCartItem>>? =
            localCart?.notSyncedCartItems
        // True when at least one key sits in the not synced map.
        return notSyncedCartItems?.size!! > 0
    }

    // if any item is out of stock
    fun isOutOfStockItemAvailable(): Boolean {
        // Uses the sanitized list, so this makes one blocking variant fetch per unsynced item and
        // may remove items that became available.
        val cartItems = getShoppingCartSanatizedItems()
        for (shoppingCartItem in cartItems) {
            if (shoppingCartItem.isOutOfStock()) {
                return true
            }
        }

        return false
    }

    // if quantity zero
    fun isQuantityZeroPresent(): Boolean {
        // Only untyped items are checked; see getShoppingCartItems.
        val cartItems = getShoppingCartItems()
        for (shoppingCartItem in cartItems) {
            if (shoppingCartItem.quantity == 0) {
                return true
            }
        }

        return false
    }

    // if selling plan id check
    fun isSubscriptionProductAvailable(): Boolean {
        // Any non-empty selling plan id counts.
        val cartItems = getShoppingCartItems()
        for (shoppingCartItem in cartItems) {
            val sellingPlanId: String? = shoppingCartItem.selling_plan_id
            if (sellingPlanId != null && sellingPlanId.length > 0) {
                return true
            }
        }
        return false
    }

    // Checks whether the discount code belongs to a shipping-line price rule
    suspend fun matchDiscount(discount: String?): Boolean {
        // The body sent is {"json_data":{"discount_data":<code>}}; JSONObject.put with a null code
        // removes the key, leaving discount_data out.
        val jsonObject = JSONObject()
        val discountData = JSONObject()
        try {
            discountData.put("discount_data", discount)
            jsonObject.put("json_data", discountData)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        val endPoint: String
        // Both endpoints carry the store's myshopify domain as the store query parameter.
        if ("LIVE".equals("LIVE", ignoreCase = true)) {
            endPoint =
                "https://scripts.example/StoreScripts/read-discount?store=" + AppConfig.clientBasicInfo.myshopify_domain
        } else {
            endPoint =
                "https://scripts.example/StoreScripts/read-discount-staging?store=" + AppConfig.clientBasicInfo.myshopify_domain
        }

        // The holder lets the launched coroutine hand its result back. It starts as an empty
        // object, so if the fetch never fills it, reading "data" throws, the catch runs, and false is
        // returned.
        val jsonObjectResponse = Ref.ObjectRef<JSONObject?>()
        jsonObjectResponse.element = JSONObject()

        val def: Job = scope.launch(Dispatchers.IO) {
            jsonObjectResponse.element = matchCartDiscount(jsonObject, endPoint)
        }
        def.join()
        Logger.log("READ_DISCOUNT", "Response -> " + jsonObjectResponse.element)
        val isApplied = Ref.BooleanRef()
        try {
            val responseJson: JSONObject? = jsonObjectResponse.element
            if (responseJson != null) {
                // Expected shape: data.shop.priceRules.edges[].node with a target and
                // discountCodes.edges[].node.code. A rule matches when one of its codes equals the
                // given code ignoring case and its target is SHIPPING_LINE. Example: code "ship10"
                // matches a rule with target SHIPPING_LINE holding "SHIP10", but not the same code
                // under another target.
                val dataObject = responseJson.getJSONObject("data")
                if (dataObject.has("shop")) {
                    val shopObj = dataObject.getJSONObject("shop")
                    if (shopObj.has("priceRules")) {
                        val priceRulesObj = shopObj.getJSONObject("priceRules")
                        if (priceRulesObj.has("edges")) {
                            val edgesArray = priceRulesObj.getJSONArray("edges")
                            val edgesLength: Int = edgesArray.length()
                            var ruleIndex = 0
                            while (ruleIndex < edgesLength) {
                                val nodeObj = edgesArray.getJSONObject(ruleIndex)
                                if (nodeObj.has("node")) {
                                    val discountNode = nodeObj.getJSONObject("node")
                                    var target = ""
                                    if (discountNode.has("target")) {
                                        target = discountNode.getString("target")
                                    }
                                    if (discountNode.has("discountCodes")) {
                                        val discountCodesObj = discountNode.getJSONObject("discountCodes")
                                        if (discountCodesObj.has("edges")) {
                                            val discountCodesObjEdges =
                                                discountCodesObj.getJSONArray("edges")
                                            val discountCodesObjEdgesLength: Int =
                                                discountCodesObjEdges.length()
                                            var codeIndex = 0
                                            while (codeIndex < discountCodesObjEdgesLength) {
                                                val discountCodesObjEdgesObj =
                                                    discountCodesObjEdges.getJSONObject(codeIndex)
                                                if (discountCodesObjEdgesObj.has("node")) {
                                                    val discountCodesObjEdgesNodeObj =
                                                        discountCodesObjEdgesObj.getJSONObject("node")
                                                    if (discountCodesObjEdgesNodeObj.has("code") &&
                                                        discountCodesObjEdgesNodeObj.getString("code")
                                                            .equals(discount, ignoreCase = true) &&
                                                        target.equals("SHIPPING_LINE", ignoreCase = true)
                                                    ) {
                                                        // On a match the code is stored through
                                                        // Checkout.setSettings with sandbox mode and debug
                                                        // logging on.
                                                        isApplied.element = true
                                                        val settings: Settings =
                                                            Settings("0", true, discount)
                                                        settings.sandboxMode = true
                                                        settings.debugLogging = true
                                                        Checkout.setSettings(settings)
                                                    }
                                                }
                                                // Stops scanning codes after the first match. The
                                                // same check below then leaves the rule loop too, so the settings
                                                // are set only once.
                                                if (isApplied.element) break
                                                ++codeIndex
                                            }
                                        }
                                    }
                                }
                                if (isApplied.element) break
                                ++ruleIndex
                            }
                            // A response lacking any level of that path falls through to the final
                            // return, which is also false.
                            if (!isApplied.element) return false
                        }
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return isApplied.element
    }

    /**
     * Reads json_data.cart.items and, for each entry, builds an item, adds it to the local cart
     * through addItem, which runs the database operation and analytics, and collects it. An item
     * not for sale is also remembered, only the last such one being kept. An exception stops the
     * loop and returns the items handled so far.
     */
    fun parseData(jsonObjectResponse: JSONObject): List<ShoppingCartItem> {
        val cartItems = ArrayList<ShoppingCartItem>()
        try {
            val jsonData = jsonObjectResponse.optJSONObject("json_data")
            var cartObject: JSONObject? = null
            if (jsonData != null) {
                cartObject = jsonData.optJSONObject("cart")
            }
            var cartItemList: JSONArray? = null
            if (cartObject != null) {
                cartItemList = cartObject.optJSONArray("items")
            }
            if (cartItemList != null) {
                for (i in 0..<cartItemList.length()) {
                    val item = cartItemList.getJSONObject(i)
                    val shoppingCartItem = getShoppingCartItem(item)
                    addItem(shoppingCartItem, true)
                    cartItems.add(shoppingCartItem)
                    if (!shoppingCartItem.isAvailableForSale()) {
                        storeWebViewNotAvailableProductItem(shoppingCartItem)
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return cartItems
    }

    /**
     * Each call replaces the previous value.
     */
    private fun storeWebViewNotAvailableProductItem(notAvailableShippingProtectionItem: ShoppingCartItem) {
        this.notAvailableShippingProtectionItem = notAvailableShippingProtectionItem
    }


    /**
     * Rebuilds a cart item from one web view item. An item with a type field yields a minimal
     * product: ids, the type, one variant with an optional price and the raw JSON. Any other item
     * is read as a stored product with options, variants, images, properties, selling plan and
     * subscription fields. Both shapes then take the cart line id, availability (true when
     * absent), line details and discount flag. Any exception is printed and the partly filled item
     * is returned.
     */
    private fun getShoppingCartItem(`object`: JSONObject): ShoppingCartItem {
        val item = ShoppingCartItem()
        val product = ProductModel()
        `object`.let {
            try {
                val gson = Gson()
                // Items with a type only carry ids and price; the others hold the whole stored product
                if (!it.optString("type").isNullOrEmpty()) {
                    product.product_id = it.optString("product_id")
                    product.product_type = it.optString("type")

                    item.quantity = it.optInt("quantity")
                    val variantId = it.optString("variant_id")
                    item.variant_id = variantId
                    val vlist = java.util.ArrayList<Variant>()
                    val variant = Variant()
                    variant.variants_Id = variantId

                    if (it.has("price")) {
                        var price = it.getString("price")
                        variant.price = price.toFloat()
                    }
                    vlist.add(variant)

                    product.variantList = vlist
                    // The raw item JSON is kept as the product JSON, unlike the other branch,
                    // which serializes the rebuilt product.
                    product.jsonObject = `object`.toString()

                    item.product = product
                    item.setIsOutOfStock(false)
                } else {
                    val optionList = ArrayList<ProductOptions>()
                    if (`object`.let { it.optJSONArray("optionList") } != null) {
                        val length = `object`.getJSONArray("optionList").length()
                        for (i in 0 until length) {
                            val optionObj = `object`.getJSONArray("optionList")
                                .getJSONObject(i)
                            val model = ProductOptions()
                            model.position = optionObj.optInt("position", 0)
                            model.name = optionObj.optString("name", "")

                            optionList.add(model)
                        }
                    }
                    // variantList is required here; getJSONArray throws when it is missing, and
                    // the catch below returns the item with only defaults set.
                    val variantArray = `object`.getJSONArray("variantList")
                    val variantList = ArrayList<Variant>()
                    for (r in 0 until variantArray.length()) {
                        val variantObj = variantArray.getJSONObject(r)!!
                        val variant = Variant()
                        variant.title = variantObj.optString("title", "")
                        variant.variants_Id = variantObj!!.optString("variants_Id", "")
                        // Prices default to "0.0" when absent; a non-numeric string throws and
                        // ends parsing through the catch.
                        val price = variantObj!!.optString(
                            "price",
                            "0.0"
                        )
                        variant.price = price.toFloat()
                        val originalPrice =
                            variantObj!!.optString("original_price", "0.0")
                        variant.original_price = originalPrice.toFloat()
                        val totalDiscount =
                            variantObj!!.optString("discounted_price", "0.0")
                        variant.total_discount = totalDiscount.toFloat()
                        // Quantity checking is turned off for these variants; availability comes
                        // from is_available_for_sale below.
                        variant.isQuantityCheck = false


                        variantObj?.let {
                            var optionListVariant = variantObj.optJSONArray("optionList")
                            if (optionListVariant != null) {
                                val variantoptionList = ArrayList<ProductOptions>()
                                for (i in 0 until optionListVariant.length()) {
                                    val optionObjInner = optionListVariant.getJSONObject(i)
                                    val option = ProductOptions()
                                    option.position = optionObjInner.optInt("position", 0)
                                    option.name = optionObjInner.optString("name", "")
                                    variantoptionList.add(option)
                                }
                                variant.optionList = variantoptionList
                            }
                            var imageArray = variantObj?.optJSONArray("imageInfoArray")
                            if (imageArray != null) {
                                val imageInfoArray = ArrayList<ImageInfo>()
                                for (i in 0 until imageArray.length()) {
                                    val obj = imageArray.getJSONObject(i)
                                    val image = ImageInfo()
                                    image.src = obj!!.optString("src", "")
                                    image.imageId = obj.optString("image_id", "")
                                    imageInfoArray.add(image)
                                }
                            }

                        }
                        variantList.add(variant)
                    }
                    if (it.has("excludeProperties")) {
                        product.excludeProperties = it.getString("excludeProperties")

                    }
                    // Every property value is read as a string, and the map becomes the item's
                    // custom attributes.
                    val properties_str = LinkedHashMap<String, String>()
                    if (it.has("properties")) {
                        val properties = `object`.getJSONObject("properties")
                        val keys = properties.keys();
                        while (keys.hasNext()) {
                            val k = keys.next()
                            val str = properties.getString(k)
                            properties_str[k] = str
                        }
                    }

                    val info = ImageInfo()
                    val imageInfoList = ArrayList<ImageInfo>()
                    // imageInfoList, with its full fields, takes precedence; imageInfoArray, with
                    // only src and image_id, is read only when the former is missing.
                    if (it.has("imageInfoList")) {
                        val imageInfoArray = it.getJSONArray("imageInfoList")
                        val imageCount = imageInfoArray.length()
                        for (j in 0 until imageCount) {
                            val obj = imageInfoArray.getJSONObject(j)
                            val image = ImageInfo()
                            image.created_at = obj.optString("created_at")
                            image.updated_at = obj.optString("updated_at")
                            image.originalSrc = obj.optString("originalSrc")
                            image.src = obj.optString("src")
                            image.videoUrl = obj.optString("videoUrl")
                            image.id = obj.optString("id")
                            image.imageId = obj.optString("imageId")
                            imageInfoList.add(image)
                        }
                    } else if (it.has("imageInfoArray")) {
                        val imageInfoArray = it.getJSONArray("imageInfoArray")
                        val imageCount = imageInfoArray.length()
                        for (j in 0 until imageCount) {
                            val obj = imageInfoArray.getJSONObject(j)
                            val image = ImageInfo()
                            image.src = obj.optString("src")
                            image.imageId = obj.optString("image_id")
                            imageInfoList.add(image)
                        }
                    }

                    if (it.has("imageInfo")) {
                        val jsonObject = it.getJSONObject("imageInfo")
                        info.created_at = jsonObject.optString("created_at")
                        info.updated_at = jsonObject.optString("updated_at")
                        // originalSrc is read with getString, so an imageInfo without it throws
                        // and ends parsing.
                        info.originalSrc = jsonObject.getString("originalSrc")
                        info.src = jsonObject.optString("src")
                        info.videoUrl = jsonObject.optString("videoUrl")
                        info.id = jsonObject.optString("id")
                        info.imageId = jsonObject.optString("imageId")
                    }

                    with(product) {

                        title = it.optString("title")
                        // The product id comes from "id" in this shape and from "product_id" in
                        // the typed one.
                        product_id = it.optString("id")
                        vendor = it.optString("vendor")
                        description = it.optString("description")
                        created_at = it.optString("created_at")
                        updated_at = it.optString("updated_at")
                        published_at = it.optString("published_at")
                        tags = it.optString("tags")
                        productHandle = it.optString("productHandle")
                        tags = it.optString("tags")
                        product.productURL = it.optString("productURL")
                        this.variantList = variantList
                        imageInfo = info
                        this.imageInfoList = imageInfoList
                        this.optionList = optionList
                        // Serialized after the other fields are set, so the stored JSON reflects
                        // the rebuilt product.
                        jsonObject = gson.toJson(product)
                    }

                    item.product = product
                    // The selected variant is read from selected_variant_id here, not variant_id.
                    item.variant_id = it.optString("selected_variant_id")
                    item.quantity = it.optInt("quantity")

                    if(it.has("available_quantity")){
                        // -1 when no available_quantity is given, the same value
                        // setShoppingCartItemData gives lines that are for sale.
                        item.availQuantity = it.getInt("available_quantity")
                    }else{
                        item.availQuantity = -1
                    }

                    item.selling_plan_id = it.optString("selling_plan_id")
                    item.selling_plan_name = it.optString("selling_plan_name")
                    item.subscriptionString = it.optString("subscription_string")
                    if (it.has("subscription_only")) {
                        item.setSubscriptionOnly(it.optString("subscription_only"))
                    }else{
                        item.setSubscriptionOnly("0")
                    }
                    item.setIsOutOfStock(false)
                    item.customAttributes = properties_str
                }
                // These apply to both shapes. optString gives an empty line id when the field is
                // missing, and optInt gives 0 for the discount flag.
                item.cartLineItemId = it.optString("cart_line_item_id")
                if (it.has("is_available_for_sale"))
                    item.isAvailableForSale = it.getBoolean("is_available_for_sale")
                else
                    item.isAvailableForSale = true
                if (it.has("cart_line_detail_model")) {
                    item.cartLineDetailsModel = ImageUrlBuilder(context).buildLineDetails(
                        JSONArray(it.getString("cart_line_detail_model"))
                    )
                }
                item.has_discount_allocation =  it.optInt("has_discount_allocation")
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        return item
    }


    /**
     * Converts any object to another class by a Gson round trip through JSON, so fields are
     * matched by their serialized names and unmatched ones keep their defaults. As a member
     * extension it is usable only where a CartService is in scope.
     */
    fun <T> Any.convert(classOfT: Class<T>): T {
        val gson = Gson()
        val jsonString = gson.toJson(this)
        return gson.fromJson(jsonString, classOfT)
    }

    /**
     * Handles only the local_delivery type; any other type returns null without a request. The
     * request runs on the service scope and is joined, so the caller suspends until the repository
     * returns.
     */
    suspend fun localDeliveryIntegrationRequest(model: IntegrationsModel):Pair<Boolean, ArrayList<String>>?{
        var dataPair: Pair<Boolean, ArrayList<String>>? = null

        if(model.type == "local_delivery") {
            val request = LocalDeliveryHandler(context, model)
            val job =  scope.launch(Dispatchers.IO) {
                dataPair = networkRepository.makeNetworkRequest<Pair<Boolean, ArrayList<String>>>(request)
                }
            job.join()
            }
        return  dataPair
    }

    /**
     * Picks a request by integration type: the first branch builds a RelatedProductsLoader from
     * the model's extra details and value, and the Upsell, Related, CrossSell and BoughtTogether
     * types build a RecommendationRequest with the product id in a bundle. Any other type returns
     * a null list. The model is returned unchanged beside the products.
     */
    suspend fun productRecommendationIntegrationRequest(model: IntegrationsModel, productId: String):Pair<ArrayList<ProductModel>?, IntegrationsModel> {
        var recommendedProducts: ArrayList<ProductModel>? = null
        // This bundle reaches only the recommendation branch; the loader branch gets an empty one.
        val bundle = Bundle()
        bundle.putString("ID", productId)
        when (model.type) {
            "nosto" -> {
                val request = RelatedProductsLoader(
                    context,
                    Bundle(),
                    "",
                    productId,
                    model.extra_details,
                    model.value
                )
                recommendedProducts = networkRepository.makeNetworkRequest<ArrayList<ProductModel>>(request)
            }

            "Upsell",
            "Related",
            "CrossSell",
            "BoughtTogether"
            -> {
                // This uses mContext, while the Nosto branch uses context.
                val request = RecommendationRequest(mContext, bundle, model.type)
                recommendedProducts = networkRepository.makeNetworkRequest<ArrayList<ProductModel>?>(request)

            }
        }
       return Pair(recommendedProducts, model)
    }

    /**
     * Creates the authenticator with this service's context and starts authentication; nothing is
     * returned or stored.
     */
    fun handleLimeSpotAuthenticationRequest() {
        val limeSpotAuthenticator = LimeSpotAuthenticator(context)
        limeSpotAuthenticator.authenticate()
    }


    /**
     * Forwards add, edit and remove events to the RequestHandler singleton; any other action code
     * sends nothing. An add is skipped when the bundle holds is_added_to_cart false. Edit and
     * remove read the bundle's ID as the position, which Bundle.getInt gives as 0 when absent, and
     * pass the item's current quantity.
     */
    fun sendAnalytics(shoppingCartItem: ShoppingCartItem, bundle: Bundle, actionCode: Int) {

        val networkMsg = Message.obtain(null, 9)
        val requestHandler = RequestHandler.getInstance(mContext)
        if (actionCode == ShopConstants.ActionCodes.ADD_TO_CART) {
            var sendAnalytics = true
            if (bundle.containsKey("is_added_to_cart"))
                sendAnalytics = bundle.getBoolean("is_added_to_cart")
            if (sendAnalytics) {
                val selectedVariantId = shoppingCartItem.variant_id
                val selectedVariant = Utility.getInstance(mContext).getVariantByVariantId(
                    selectedVariantId, shoppingCartItem.product.variantList
                )
                requestHandler.sendCleverTapAddToCartAnalytics(
                    networkMsg,
                    bundle,
                    shoppingCartItem,
                    selectedVariant
                )
            }
        } else if (actionCode == ShopConstants.ActionCodes.EDIT_CART) {
            val requestedQuantity = shoppingCartItem.quantity
            val position = bundle.getInt("ID")
            requestHandler.sendCleverTapEditCartAnalytics(shoppingCartItem, position, requestedQuantity)

        } else if (actionCode == ShopConstants.ActionCodes.REMOVE_FROM_CART) {
            val requestedQuantity = shoppingCartItem.quantity
            val position = bundle.getInt("ID")
            requestHandler.sendCleverTapRemoveCartAnalytics(
                bundle,
                shoppingCartItem,
                position,
                requestedQuantity
            )
        }
    }
    /**
     * Returns the bundle produced by the account handler for this context.
     */
    fun handleStoreCustomerAccountRequest(): Bundle {
        val storeCustomerAccountHandler =  StoreCustomerAccountHandler(context)
        return storeCustomerAccountHandler.sendCustomerAccountRequest()
    }


    /**
     * Checks local items against returned cart lines and builds LineItems for checkout. For each
     * item the excluded property is dropped, a LineItem is added for every linked product found
     * among the lines, and the item's own line is matched by product, variant, selling plan and
     * discount flag. A non-empty list is returned, and stored in SDKUtility, only when every item
     * found its line and each matched line is limited and holds at least the local quantity;
     * otherwise an empty list. Exceptions send a failure event and return empty.
     */
    fun validateWithShopify(
        tempShoppingCartItems: ArrayList<ShoppingCartItem>,
        cartLineItems: List<CartLineItem>
    ): List<LineItem> {
        var shouldAddToCart = true
        var productIndex = -1
        val CartLineItemList = mutableListOf<LineItem>()
        try {
            for (index in 0 until tempShoppingCartItems.size) {
                val tempItem = tempShoppingCartItems[index]
                val updatedCustomAttributes = LinkedHashMap<String, String?>()
                val product = tempItem.product
                var itemProperties: MutableMap<String, String>? =
                    tempItem.customAttributes
                var isExcludablePropChecked = false

                /**
                 * If "Exclude Property" is set,
                 * then drop the custom attribute with that key
                 * from the item's properties
                 */
                if (product.excludeProperties != null &&
                    !TextUtils.isEmpty(product.excludeProperties)
                ) {
                    val excludeAttr = product.excludeProperties!!

                    // Remove property from our cart items properties
                    val filteredProperties: MutableMap<String, String> = mutableMapOf()
                    // Keys are compared to the excluded property ignoring case.
                    itemProperties!!.forEach { entry ->
                        if (!excludeAttr.equals(entry.key, true)) {
                            filteredProperties.put(entry.key, entry.value)
                        }
                    }
                    itemProperties = filteredProperties
                    isExcludablePropChecked = true
                }

                if (!isExcludablePropChecked) {
                    itemProperties = tempItem.customAttributes
                }

                if (itemProperties != null && itemProperties.size > 0) {
                    // Add a line item for every linked product found in the cart
                    if (itemProperties.containsKey("pa_linked_products")) {
                        // Linked lines must match product id, variant id and the item's selling
                        // plan; only the first matching line is added per linked entry, and these
                        // LineItems carry no attributes.
                        val pa_linked_products: JSONArray =
                            JSONArray(itemProperties["pa_linked_products"])
                        for (i in 0 until pa_linked_products.length()) {
                            val obj: JSONObject = pa_linked_products.getJSONObject(i)
                            val linkedProductId: String = obj.getString("product_id")
                            val linkedVariantId: String = obj.getString("variant_id")
                            for (z in 0 until cartLineItems.size) {
                                val cartLineItem = cartLineItems[z]
                                val tempLineItem =
                                    cartLineItem.productId.replace("gid://shopify/Product/", "")
                                val tempVariant =
                                    cartLineItem.variantId.replace("gid://shopify/ProductVariant/", "")
                                val tempsellingplanid = cartLineItem.sellingPlanId
                                    .replace("gid://shopify/SellingPlan/", "")
                                if (tempLineItem == linkedProductId && linkedVariantId == tempVariant && tempsellingplanid == tempItem.selling_plan_id) {
                                    val variantID: String = IDutility.getEndPointwithID(
                                        "gid://shopify/ProductVariant/", tempVariant
                                    )
                                    val temp = LineItem(
                                        variantID.trim { it <= ' ' },
                                        cartLineItem.sku,
                                        cartLineItem.title,
                                        cartLineItem.vendor,
                                        cartLineItem.quantity,
                                        null,
                                        cartLineItem.price,
                                        cartLineItem.image, null
                                    )
                                    temp.productId = cartLineItem.productId
                                    temp.id = cartLineItem.id
                                    CartLineItemList.add(temp)
                                    break
                                }
                            }
                        }
                    }
                    // Copy the remaining attributes, leaving out the internal keys
                    for (key in itemProperties.keys) {
                        // The internal keys hide_from_display and pa_linked_products are left out
                        // of the attributes sent with the item's own line.
                        if (key != "hide_from_display" &&
                            key != "pa_linked_products"
                        ) {
                            updatedCustomAttributes[key] = itemProperties[key]
                        }
                    }
                }
                productIndex = -1
                for (z in 0 until cartLineItems.size) {
                    val cartLineItem = cartLineItems[z]
                    val tempLineItem =
                        cartLineItem.productId.replace("gid://shopify/Product/", "")
                    val tempVariant = cartLineItem.variantId.replace("gid://shopify/ProductVariant/", "")
                    val tempsellingplanid = cartLineItem.sellingPlanId
                        .replace("gid://shopify/SellingPlan/", "")
                    /**
                     * Skipping if not same product
                     */
                    if (tempLineItem != product.product_id) continue
                    /**
                     * Skipping if not same variant of product
                     */
                    val localVariantId = tempItem.variant_id
                    // The item's flag is raised to 1 whenever the line has allocations, before the
                    // comparison below. Example: item flag 0 and a line with allocations: the flag
                    // becomes 1 and the check passes; a line without allocations matches only an
                    // item whose flag is 0.
                    val _hasDiscountAllocation = cartLineItem.discountAllocations.size > 0
                    val hasDiscountAllocation = if (_hasDiscountAllocation) {
                        tempItem.has_discount_allocation = 1
                        1
                    } else 0
                    if (localVariantId == tempVariant && tempsellingplanid == tempItem.selling_plan_id
                        && tempItem.has_discount_allocation == hasDiscountAllocation
                    ) {

                        // Any matched line that is not limited, or holds less than the local
                        // quantity, makes the whole call return an empty list, though matching
                        // continues for the remaining items.
                        if (!cartLineItem.isLimited || tempItem.quantity > cartLineItem.quantity) {
                            shouldAddToCart = false
                        }
                        val variantID: String =
                            IDutility.getEndPointwithID("gid://shopify/ProductVariant/", localVariantId)
                        val temp = LineItem(
                            variantID.trim { it <= ' ' },
                            cartLineItem.sku,
                            cartLineItem.title,
                            cartLineItem.vendor,
                            cartLineItem.quantity,
                            null,
                            cartLineItem.price,
                            cartLineItem.image, updatedCustomAttributes
                        )
                        temp.productId = cartLineItem.productId
                        temp.id = cartLineItem.id
                        CartLineItemList.add(temp)
                        productIndex = z
                        break
                    }
                }
                // Stop as soon as an item has no matching cart line
                if (productIndex == -1) {
                    shouldAddToCart = false
                    break
                }
            }

            if (shouldAddToCart && CartLineItemList.size > 0) {
                // The accepted list is also kept in SDKUtility.CartLineItemList.
                SDKUtility.CartLineItemList = CartLineItemList
                return CartLineItemList
            } else {
                return mutableListOf()
            }

        } catch (exp: Exception) {
            // The event carries the cart id and the exception message, with an empty error code
            // and field and response code 0.
            sendCartAPIFailed(
                mContext.getString(R.string.exceptions),
                localCart?.cartID ?: "",
                "",
                "",
                0,
                exp.message ?: ""
            )
        }
        return mutableListOf()
    }

    /**
     * Cancels the scope's job; coroutines running on it stop at their next suspension point, and
     * later launches and performDBOperation calls on this instance are cancelled immediately, so
     * the instance cannot be reused for them.
     */
    fun clearService() {
        scope.coroutineContext.cancel()
    }

    /**
     * Only the map of url, reason, status code and cart id is passed to trackEvent; the cart id is
     * empty when the local cart has none.
     */
    fun sendWebviewFailedToLoadAnalytics(eventName: String, url: String, statusCode: String, reasonPhrase: String) {
        val cartID: String = localCart?.cartID ?: ""
        val queryParameters: LinkedHashMap<String, String> = LinkedHashMap()
        queryParameters[mContext.getString(R.string.tag_analytics_webview_url)] = url
        queryParameters[mContext.getString(R.string.tag_analytics_cart_error_message)] = reasonPhrase
        queryParameters[mContext.getString(R.string.tag_analytics_cart_response_code)] = statusCode
        queryParameters[mContext.getString(R.string.tag_analytics_cart_id)] = cartID

        val shoppingCartBundle = Bundle()
        shoppingCartBundle.putString(
            mContext.getString(R.string.tag_analytics_cart_id),
            cartID
        )
        shoppingCartBundle.putString(
            mContext.getString(R.string.tag_analytics_webview_url), url
        )
        shoppingCartBundle.putString(
            mContext.getString(R.string.tag_analytics_cart_error_message), reasonPhrase
        )
        shoppingCartBundle.putString(
            mContext.getString(R.string.tag_analytics_cart_response_code),
            statusCode
        )

        val cleverTapPropertiesMap = JSONObject()
        cleverTapPropertiesMap.put(
            mContext.getString(R.string.tag_analytics_category),
            mContext.getString(R.string.tag_analytics_cart)
        )
        cleverTapPropertiesMap.put(
            mContext.getString(R.string.tag_analytics_event_name),
            eventName
        )
        plobalFunctions.trackEvent(eventName, queryParameters)
    }

    /**
     * Same shape as the web view event, with only the message and cart id.
     */
    fun sendDBOperationFailedAnalytics(eventName: String, message: String) {
        val cartID: String = localCart?.cartID ?: ""
        val queryParameters: LinkedHashMap<String, String> = LinkedHashMap()
        queryParameters[mContext.getString(R.string.tag_analytics_cart_error_message)] = message
        queryParameters[mContext.getString(R.string.tag_analytics_cart_id)] = cartID

        val shoppingCartBundle = Bundle()
        shoppingCartBundle.putString(
            mContext.getString(R.string.tag_analytics_cart_id),
            cartID
        )
        shoppingCartBundle.putString(
            mContext.getString(R.string.tag_analytics_cart_error_message), message
        )

        val cleverTapPropertiesMap = JSONObject()
        cleverTapPropertiesMap.put(
            mContext.getString(R.string.tag_analytics_category),
            mContext.getString(R.string.tag_analytics_cart)
        )
        cleverTapPropertiesMap.put(
            mContext.getString(R.string.tag_analytics_event_name),
            eventName
        )
        plobalFunctions.trackEvent(eventName, queryParameters)
    }

    /**
     * Records the coupon code and amount and sets the action value from one of two string
     * resources depending on validity. Failures are reported through ErrorReporter with the app id
     * and this class name instead of being thrown.
     */
    fun sendCleverTapDiscountCouponAnalytics(
        discount: Discount,
        isDiscountValid: Boolean
    ) {
        try {
            val clevertap = AnalyticsTracker.getInstance(mContext.applicationContext)
            val createEventMap: HashMap<String, Any> =
                HashMap()
            createEventMap[mContext.getString(R.string.tag_analytics_macro_discount_code)] = discount.code
            createEventMap[mContext.getString(R.string.tag_analytics_macro_coupon_discount_price)] = discount.amount
            if (isDiscountValid) {
                createEventMap[mContext.getString(R.string.tag_analytics_macro_action)] =
                    mContext.getString(R.string.tag_clever_tap_favourite_added)
            } else {
                createEventMap[mContext.getString(R.string.tag_analytics_macro_action)] =
                    mContext.getString(R.string.tag_clever_tap_favourite_removed)
            }

            val cleverTapPropertiesMap = JSONObject()
            cleverTapPropertiesMap.put(
                mContext.getString(R.string.tag_analytics_category),
                mContext.getString(R.string.tag_analytics_discount)
            )
            cleverTapPropertiesMap.put(
                mContext.getString(R.string.tag_analytics_event_name),
                mContext.getString(R.string.event_discount_coupon)
            )
            clevertap.track(createEventMap, cleverTapPropertiesMap)
        } catch (e: Exception) {
            ErrorReporter(
                mContext,
                e,
                AppConfig.clientBasicInfo.app_id,
                "",
                javaClass.simpleName
            ).execute()
        }
    }

    /**
     * Sends a remove-discount request through CartApiTask with the code from SDKUtility's local
     * discount. Any exception, including a missing SDKUtility, is dropped without a trace.
     */
    fun removeDiscountFromCheckout() {

        try {
            val bundle = Bundle()
            bundle.putSerializable(
                "TAG",
                mContext.getString(R.string.tag_remove_discount)
            )
            val discountcode = sdkUtility!!.localDiscount.code
            bundle.putString(mContext.getString(R.string.tag_discount_code), discountcode)
            CartApiTask(-1, null, mContext, bundle, null).execute()
        } catch (e: Exception) {
        }
    }
}
