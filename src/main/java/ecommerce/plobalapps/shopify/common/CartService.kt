package ecommerce.plobalapps.shopify.common

import android.content.Context
import android.util.Log

import com.google.gson.Gson
import com.shopify.buy3.GraphClient
import com.shopify.buy3.Storefront
import com.shopify.buy3.k

import ecommerce.plobalapps.shopify.R
import ecommerce.plobalapps.shopify.db.CartDataHelper
import ecommerce.plobalapps.shopify.buy3.query.CartQueryFactory
import ecommerce.plobalapps.shopify.buy3.query.ProductVariantQueryFields
import ecommerce.plobalapps.shopify.buy3.repository.CartDbRepository
import ecommerce.plobalapps.shopify.buy3.repository.GraphNetworkRepository
import ecommerce.plobalapps.shopify.buy3.repository.LocalDbRepository
import ecommerce.plobalapps.shopify.buy3.repository.NetworkRepository
import ecommerce.plobalapps.shopify.buy3.util.CartMapper
import ecommerce.plobalapps.shopify.buy3.util.CollectionChecks
import ecommerce.plobalapps.shopify.buy3.model.Checkout

import kotlinx.coroutines.ar
import kotlinx.coroutines.bh

import privaza.android.baselib.prefs.AnalyticsTracker
import privaza.android.baselib.prefs.AppConfig
import privaza.android.baselib.prefs.AppManager
import privaza.android.baselib.prefs.DebugLog
import privaza.android.baselib.prefs.SecurePrefs
import privaza.android.baselib.model.InitModel
import privaza.android.baselib.model.LocalCart
import privaza.android.baselib.model.ShoppingCartItem

// Creates the Storefront cart and adds or updates its lines, keeping the resulting cart in the
// shared preferences, the local database and the SDK utility.
class CartService(val mContext: Context) {
    internal var context: Context? = mContext
    private var graphClient: GraphClient
    private var queryDef: Storefront.CartQueryDefinition
    private var productQuery: Storefront.ProductVariantQueryDefinition
    private val localCart: LocalCart? = LocalCart.getInstance()

    private fun getImageQuery(): Storefront.ImageQueryDefinition {

        // Requested image width is half the screen width and height is half the
        // present_photo_height dimension. "square" and "vertical" styles set the first transform
        // flag, and with no image config only the third flag is set.
        return Storefront.ImageQueryDefinition { query: Storefront.ImageQuery ->
            val scaleSpeed = AnalyticsTracker.getInstanceOfPlobalFunctions(context!!.applicationContext).getScreenWidth() / 2
            val iconWidth = context!!.resources.getDimension(R.dimen.present_photo_height).toInt() / 2
            if (AppConfig.settings.imageConfigModel != null) {
                val imageStyle =
                    AppConfig.settings.imageConfigModel.image_view_type
                if (imageStyle == "square" || imageStyle == "vertical") {
                    query.id().url { arguments: Storefront.ImageQuery.UrlArguments ->
                        arguments.transform(
                            ImageQueryGenerator.imageTransformInput(true, false, iconWidth, scaleSpeed)
                        )
                    }.altText()
                } else {
                    query.id().url { arguments: Storefront.ImageQuery.UrlArguments ->
                        arguments.transform(
                            ImageQueryGenerator.imageTransformInput(false, false, iconWidth, scaleSpeed)
                        )
                    }.altText()
                }
            } else {
                query.id().url { arguments: Storefront.ImageQuery.UrlArguments ->
                    arguments.transform(ImageQueryGenerator.imageTransformInput(false, true, iconWidth, scaleSpeed))
                }.altText()
            }
        }

    }

    private var sharedPreferenceUtility: AppManager? = null
    private val scope = ar.a(bh.c())

    // shopping cart item
    private var notAvailableShippingProtectionItem: ShoppingCartItem? = null
    private var initJsonModel: InitModel? = null

    /**
     * Lazy, so the repository is built on first use, after init has assigned graphClient.
     */
    private val networkRepository: NetworkRepository by lazy { GraphNetworkRepository(graphClient) }

    /**
     * Lazy because dataHelper is declared below and only assigned in init. An eager initializer
     * here would read it before assignment.
     */
    private val dbRepository: CartDbRepository by lazy { LocalDbRepository(dataHelper) }

    internal fun getNetworkRepository(): NetworkRepository {
        return networkRepository
    }

    internal fun getDbRepository(): CartDbRepository {
        return dbRepository
    }

    private var dataHelper: CartDataHelper

    private var sdkUtility: SDKUtility? = null
    private var utility: Utility? = null
    private var requestHandler: RequestHandler? = null

    private var plobalFunctions: AnalyticsTracker
    private var internationalization: Boolean
    private var gson: Gson? = Gson()

    /**
     * Every collaborator is taken from the constructor context, so the instance is tied to the
     * context it was built with.
     */
    init {
        graphClient = SDKUtility.getNoCacheGraphClient()
        queryDef = CartQueryFactory(mContext)
        productQuery = ProductVariantQueryFields(
            context?.let {
                ImageQueryGenerator.getImageQuery(
                    it,
                    context!!.resources.getString(R.string.tag_analytics_cart)
                )
            }
        )
        dataHelper = CartDataHelper.getInstance(context)
        sdkUtility = SDKUtility.getInstance(mContext)
        utility = Utility.getInstance(context)
        requestHandler = RequestHandler(context)
        plobalFunctions = AnalyticsTracker.getInstanceOfPlobalFunctions(context)
        sharedPreferenceUtility = AppManager.getInstance()
        // The `!!` throws if AppManager.getInstance() returned null. A missing preference reads as
        // false.
        internationalization = sharedPreferenceUtility?.getBoolean(context!!, context!!.packageName, context!!.getString(
            R.string.internationalization), false)!!
    }

    /**
     * Initialized after the init block runs, following declaration order, so init must not use it.
     */
    private val mainSharedPreferences:SecurePrefs = SecurePrefs(mContext, mContext.packageName)

    private fun cartInput(listItem: List<ShoppingCartItem>): Storefront.CartInput {
        // Attributes are read before the empty check, but checkNotEmpty throws on an empty list
        // before any input is built.
        var attributes: LinkedHashMap<String, Any>? = context?.let { defaultAttributeConfig(it)?.first }
        CollectionChecks.checkNotEmpty(listItem, "lineItems can't be empty")
        val input = Storefront.CartInput()
        // Buyer identity is attached only for a logged-in user, or when internationalization is on
        // and a currency is selected. Otherwise the cart is created without it.
        if (utility!!.IsUserLoggedIn() || (internationalization && AppConfig.settings.selectedCurrency != null)) {
            DebugLog.log(
                "cartCreateBuyerIdentity",
                "" + utility!!.IsUserLoggedIn() + internationalization
            )
            /* a non-null customer can be passed here if needed */
            input.buyerIdentity = getCartBuyerIdentityUpdateInput(null)
        }
        val cartLineInput = getCartLineInput(attributes,listItem)
        input.lines = cartLineInput
        // At most one discount code is sent, and only when it is non-empty. A blank code leaves
        // discountCodes unset.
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
     * Returns a mapped Checkout when the payload carries a cart. Returns null when the payload has
     * no cart. Any other result is returned unchanged for the caller to inspect.
     */
    suspend fun executeCreateCart(listItem: List<ShoppingCartItem>): Any? {
        val input = cartInput(listItem)
        var res: Any? = null
        when (val cartCreateRes = getNetworkRepository().createCart(input, Storefront.CartCreatePayloadQueryDefinition { q -> q.cart(queryDef).userErrors { query -> query.message().code().field() } })) {
            is Storefront.CartCreatePayload -> {
                cartCreateRes.cart?.let {
                    res = CartMapper.mapCart(it)
                    (res as Checkout).also { cart ->
                        sharedPreferenceUtility?.putString(mContext, mContext.packageName, mContext.resources.getString(R.string.cartId), cart.id)
                        sdkUtility?.setCart(cart)
                        updateInLocalCartAndDB(cart)
                    }
                }
                // User errors are recorded even when a cart was returned, so partial failures
                // still reach the local cart.
                cartCreateRes.userErrors?.let { updateErrorInLocalCart(it) }
            }
            is k -> {
                res = cartCreateRes
            }
            else -> {
                res = cartCreateRes
            }
        }
        return res
    }


    suspend fun executeAddUpdateCart(
        listItem: List<ShoppingCartItem>,
        cartId: String,
    ): Any? {

        // Add inputs and update inputs are built from the same list. The repository receives both
        // and decides which mutations to run.
        val editLine = getCartLineInputArray(listItem)
        val updateLine = getCartLineUpdateInputArray(listItem)
        // Passing null as the customer builds the identity input without customer details.
        val updateBuyerInfo: Storefront.CartBuyerIdentityInput? = getCartBuyerIdentityUpdateInput(customer = null)
        // Falls back to an empty country code when there is no local cart or it holds no country.
        val updateBuyerCountry: String = localCart?.getBuyerIdentityCountryCode() ?: ""

        var res: Any? = null
        when (val addLinesRes = getNetworkRepository().addUpdateCart(
            cartId = com.shopify.a.a.e(cartId),
            supportInternational = internationalization, updateBuyerCountry,
            cartLineInput = editLine, cartLineUpdate = updateLine, updateBuyerInfo,
            defaultShopifyCartLineAdd =Storefront.CartLinesAddPayloadQueryDefinition { q -> q.cart(queryDef).userErrors { query -> query.message().code().field() } },
            defaultShopifyBuyerIdentityPayload =Storefront.CartBuyerIdentityUpdatePayloadQueryDefinition { q -> q.cart(queryDef).userErrors { query -> query.message().code().field() } },
            defaultShopifyCartLineUpdate =Storefront.CartLinesUpdatePayloadQueryDefinition { q -> q.cart(queryDef).userErrors { query -> query.message().code().field() } },
        )){
            is Storefront.CartLinesUpdatePayload ->{
               // Only a CartLinesUpdatePayload is mapped and persisted. Add-lines or
               // buyer-identity payloads returned by the repository fall through and are returned
               // unmapped.
               res =  CartMapper.mapCart(addLinesRes.cart).also {
                    sdkUtility?.setCart(it)
                    Log.e("CART RESPONSE::", it.toString())
                    updateInLocalCartAndDB(it)
                }
                // Errors are stored after the cart is saved, so the local cart holds both the new
                // state and the messages.
                addLinesRes.userErrors?.let { updateErrorInLocalCart(it) }
            }
            is k -> res= addLinesRes
            else -> res = addLinesRes
        }
        return res
    }


}
