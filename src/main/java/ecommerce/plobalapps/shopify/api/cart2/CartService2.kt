/*
 * Wraps the Shopify Storefront cart mutations and the cart fetch in RxJava Singles that emit the
 * app's Checkout model. Each public method builds its input, such as line inputs from
 * ShoppingCartItem, discount codes or buyer identity. It then passes that input to CartRepository
 * with a callback that selects the shared cart fields plus user errors, and maps the returned
 * Storefront.Cart through CartMapper. Failures go through a per-operation error mapper that turns
 * CartRequestException into ModelException and passes any other throwable through unchanged. Every
 * call after creation uses the cart id read from preferences once at construction. Line attributes
 * merge each item's own attributes with default ones parsed from stored settings JSON.
 */
package ecommerce.plobalapps.shopify.api.cart2

import android.content.Context
import android.text.TextUtils

import androidx.core.util.Pair

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.shopify.buy3.Storefront
import com.shopify.buy3.GraphClient
import com.shopify.graphql.support.ID
import com.shopify.graphql.support.Input

import ecommerce.plobalapps.shopify.R
import ecommerce.plobalapps.shopify.buy3.query.CartQueryFactory
import ecommerce.plobalapps.shopify.buy3.repository.CartRepository
import ecommerce.plobalapps.shopify.buy3.repository.CartRequestException
import ecommerce.plobalapps.shopify.buy3.util.CartMapper
import ecommerce.plobalapps.shopify.buy3.util.CollectionChecks
import ecommerce.plobalapps.shopify.buy3.model.Checkout
import ecommerce.plobalapps.shopify.buy3.model.ModelException
import ecommerce.plobalapps.shopify.db.CartDataHelper
import ecommerce.plobalapps.shopify.common.IDutility

import io.reactivex.Single
import io.reactivex.SingleSource

import java.util.ArrayList
import java.util.HashMap

import org.json.JSONObject

import privaza.android.baselib.prefs.AppConfig
import privaza.android.baselib.prefs.AppManager
import privaza.android.baselib.prefs.SecurePrefs
import privaza.android.baselib.model.IntegrationsModel
import privaza.android.baselib.model.ShoppingCartItem

/**
 * storefrontClient must be non-null: the repository is built from it with !!, so a null client
 * throws a NullPointerException during construction.
 */
class CartService2(context: Context, private var storefrontClient: GraphClient?) {
    /**
     * AppManager singleton, read for both the stored cart id and the buyer-identity flag.
     */
    private var preferences = AppManager.getInstance()
    private val cartRepository = CartRepository(storefrontClient!!)
    private var appContext: Context? = null
    /**
     * Cart id read in init and never reassigned in this class, so every mutation and fetch on one
     * instance targets the cart that was stored when the instance was built; createCart does not
     * change it.
     */
    private var cartId = ""
    /**
     * Shared cart field selection; every mutation callback and fetchCart request it, so each
     * Storefront.Cart reaching CartMapper carries the same fields.
     */
    private var cartQuery: Storefront.CartQueryDefinition = CartQueryFactory(context)
    private var localCartStore: CartDataHelper = CartDataHelper.getInstance(context)

    init {
        // appContext is set here and never cleared, so the !! and ?. uses below always see the
        // constructor's context.
        appContext = context
        cartId = preferences.getPreference(
            context, context.packageName,
            context.resources.getString(R.string.pref_cart_id), ""
        )
    }

    /**
     * Builds the cartCreate input: available items become lines with quantity, an optional selling
     * plan and merged attributes. A buyer country is added only when the stored flag is on and a
     * currency is selected, and the discount code is read from Checkout.getDiscount().
     */
    fun buildCartInput(
        lineItems: List<ShoppingCartItem>,
        discountCode: String?,
        upsellItems: ArrayList<IntegrationsModel>?,
        crossSell: HashMap<String, String>?
    ): Storefront.CartInput {
        // Read with false as the fallback value; the !! at the buyer-identity check below depends
        // on this result.
        val isAttachBuyerDetailsEnabled = preferences?.getPreference(
            appContext!!, appContext!!.packageName,
            appContext!!.getString(R.string.pref_buyer_identity_enabled), false
        )
        var lineItemAttributes: HashMap<String, String>? = null
        // Only the line-item half (first) of the default attributes is used; a null Pair or a null
        // first leaves lineItemAttributes null, and no default attributes are added.
        appContext?.let { it ->
            getDefaultAttributes(it)?.let { defaultAttributes ->
                defaultAttributes.first?.let {
                    lineItemAttributes = it
                }
            }
        }
        // The check sees the unfiltered list, so a non-empty list whose items are all unavailable
        // for sale still ends with an empty lines list below.
        CollectionChecks.checkNotEmpty(lineItems, "lineItems can't be empty")
        val listItems: MutableList<Storefront.CartLineInput> = mutableListOf()
        for (item in lineItems) {
            // Unavailable items are dropped without notice, so the created cart can hold fewer
            // lines than lineItems.
            if (item.isAvailableForSale) {
                val lineItem: Storefront.CartLineInput
                val variantId: String = item.variant_id
                // IDutility combines variant_id with the ProductVariant gid prefix, and the result
                // is trimmed of leading and trailing characters up to and including space;
                // addLines builds the same id without this trim.
                val cleanVariantId =
                    IDutility.getEndPointwithID("gid://shopify/ProductVariant/", variantId).trim { it <= ' ' }
                lineItem = Storefront.CartLineInput(ID(cleanVariantId))
                lineItem.setQuantity(item.quantity)
                // A selling plan is set only for a non-null, non-empty id; otherwise the line
                // input carries no selling plan.
                if (item.selling_plan_id != null) {
                    if (item.selling_plan_id.length > 0) {
                        val sellingPlanId: String = IDutility.getEndPointwithID(
                            "gid://shopify/SellingPlan/",
                            item.selling_plan_id
                        )
                        lineItem.setSellingPlanIdInput(Input.value(ID(sellingPlanId)))
                    }
                }

                var attributeInputs: MutableList<Storefront.AttributeInput> = arrayListOf()

                //lineitem_attributes
                if (item.customAttributes != null && item.customAttributes.size > 0) {
                    // customAttributes must be a HashMap at runtime. This cast is outside any try,
                    // so a different map type throws out of buildCartInput.
                    val mapCustomAttributes = item.customAttributes as HashMap<String, String>
                    for (key in mapCustomAttributes.keys) {
                        attributeInputs.add(Storefront.AttributeInput(key, mapCustomAttributes[key]))
                    }
                }
                // Default attributes are appended after the item's own, with no de-duplication.
                // Example: item {gift=yes} and defaults {source=app, gift=no} give three inputs:
                // gift=yes, then source and gift=no in HashMap iteration order.
                lineItemAttributes?.let {
                    for (key in it.keys) {
                        try {
                            // The map is declared String-valued but Gson parsed it with Any
                            // values, so numbers, booleans or nested objects can sit in it. Such
                            // values are skipped, either by the type check or by the catch, and
                            // the loop goes on to the next key.
                            it.get(key)?.let {
                                if (it is String) {
                                    attributeInputs.add(Storefront.AttributeInput(key, it.toString()))
                                }
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
                // setAttributes is called only when at least one attribute exists, so a line with
                // none keeps its attributes unset.
                if (attributeInputs.isNotEmpty()) {
                    lineItem.setAttributes(attributeInputs)
                }
                listItems.add(lineItem)
            }
        }
        val cartInput = Storefront.CartInput()
        // The buyer country is attached only when the flag is true and a currency is selected.
        if (isAttachBuyerDetailsEnabled!! && AppConfig.clientBasicInfo.selectedCurrency != null) {
            cartInput.setBuyerIdentity(
                Storefront.CartBuyerIdentityInput().setCountryCode(
                    Storefront.CountryCode.fromGraphQl(
                        AppConfig.clientBasicInfo.selectedCurrency.countryCode
                    )
                )
            )
        }
        cartInput.setLines(listItems)
        // The discount comes from the static Checkout state; only a non-empty code is sent, as a
        // one-element list.
        if (Checkout.getDiscount() != null &&
            Checkout.getDiscount().code.isNotEmpty()
        ) {
            val discountCodes: MutableList<String> = ArrayList()
            val discount: String = Checkout.getDiscount().code
            discountCodes.add(discount)
            cartInput.setDiscountCodes(discountCodes)
        }
        return cartInput
    }

    /**
     * buildCartInput runs synchronously here, before any subscription, so its exceptions, such as
     * a failed cast or the empty-list check, are thrown by createCart itself instead of being
     * emitted through the Single.
     */
    fun createCart(
        lineItems: List<ShoppingCartItem>,
        discountCode: String?,
        upsellItems: ArrayList<IntegrationsModel>?,
        crossSell: HashMap<String, String>?
    ): Single<Checkout> {
        val input: Storefront.CartInput = buildCartInput(lineItems, discountCode, upsellItems, crossSell)
        // The callback fills the payload selection: the cart fields from cartQuery and the message
        // of each user error.
        val mutQuery: Single<Storefront.Cart> = cartRepository.cartCreate(input) { q: Storefront.CartCreatePayloadQuery ->
            createCartQuery(
                this,
                q
            )
        }

        // On success the cart goes through CartMapper. On failure, a CartRequestException becomes
        // a ModelException with the same message, and any other error passes on unchanged.
        return mutQuery
            .map(CreateCartMapper::toCartModel)
            .onErrorResumeNext(CreateCartErrorMapper::toCartError)
    }

    /**
     * The service is passed in only to reach its cartQuery; the effect is the same as using this.
     */
    private fun createCartQuery(service: CartService2, query: Storefront.CartCreatePayloadQuery) {
        query.cart(service.cartQuery).userErrors { users -> readUserErrors(users) }
    }

    /**
     * Create errors select only message, while the other mutations' error readers also select
     * code.
     */
    private fun readUserErrors(query: Storefront.CartUserErrorQuery) {
        query.message()
    }

    /**
     * Works as a function value or through toCartModel; both return the same CartMapper result.
     * The other per-operation mapper objects below follow this same pattern.
     */
    object CreateCartMapper : (Storefront.Cart) -> Checkout {
        fun toCartModel(cart: Storefront.Cart): Checkout {
            return CartMapper.toCartModel(cart)
        }

        override operator fun invoke(cart: Storefront.Cart): Checkout {
            return toCartModel(cart)
        }
    }

    /**
     * Only CartRequestException is rewrapped, and the ModelException is built from its message
     * alone; every other throwable is re-emitted as is.
     */
    object CreateCartErrorMapper : (Throwable) -> SingleSource<out Checkout> {
        fun toCartError(t: Throwable): SingleSource<out Checkout> {
            return Single.error<Checkout>((if (t is CartRequestException) ModelException(t.message) else t)!!)
        }

        override operator fun invoke(t: Throwable): SingleSource<out Checkout> {
            return toCartError(t)
        }
    }

    /**
     * Sends a list holding just couponCode for the cart id read at construction; mapping and error
     * handling match createCart.
     */
    fun applyDiscountCode(couponCode: String): Single<Checkout> {
        val discountCodes: MutableList<String> = ArrayList()
        discountCodes.add(couponCode)

        val mutQuery: Single<Storefront.Cart> =
            cartRepository.cartDiscountCodesUpdate(
                cartId,
                discountCodes
            ) { q: Storefront.CartDiscountCodesUpdatePayloadQuery ->
                readDiscountQuery(this, q)
            }

        return mutQuery
            .map(CartDiscountMapper::toCartModel)
            .onErrorResumeNext(CartDiscountErrorMapper::toCartError)
    }

    /**
     * Selects the shared cart fields plus each user error's message and code.
     */
    private fun readDiscountQuery(service: CartService2, query: Storefront.CartDiscountCodesUpdatePayloadQuery) {
        query.cart(service.cartQuery).userErrors { users -> readDiscountErrors(users) }
    }

    private fun readDiscountErrors(query: Storefront.CartUserErrorQuery) {
        query.message().code()
    }

    object CartDiscountMapper : (Storefront.Cart) -> Checkout {
        fun toCartModel(cart: Storefront.Cart): Checkout {
            return CartMapper.toCartModel(cart)
        }

        override operator fun invoke(cart: Storefront.Cart): Checkout {
            return toCartModel(cart)
        }
    }

    object CartDiscountErrorMapper : (Throwable) -> SingleSource<out Checkout> {
        fun toCartError(t: Throwable): SingleSource<out Checkout> {
            return Single.error<Checkout>((if (t is CartRequestException) ModelException(t.message) else t)!!)
        }

        override operator fun invoke(t: Throwable): SingleSource<out Checkout> {
            return toCartError(t)
        }
    }

    /**
     * Builds CartLineInputs the same way buildCartInput does: availability filter, selling plan
     * and merged attributes. The variant id is not trimmed, and the list is not checked for
     * emptiness, so an empty or all-unavailable list sends an empty lines list.
     */
    fun addLines(lineItems: List<ShoppingCartItem>): Single<Checkout> {
        var lineItemAttributes: HashMap<String, String>? = null
        appContext?.let { it ->
            getDefaultAttributes(it)?.let { defaultAttributes ->
                defaultAttributes.first?.let {
                    lineItemAttributes = it
                }
            }
        }
        val listItems: MutableList<Storefront.CartLineInput> = mutableListOf()
        for (item in lineItems) {
            if (item.isAvailableForSale) {
                val lineItem: Storefront.CartLineInput
                val variantId: String = item.variant_id
                // IDutility builds the variant gid from the same prefix as buildCartInput, but
                // without whitespace trimming.
                val id = IDutility.getEndPointwithID("gid://shopify/ProductVariant/", variantId)
                lineItem = Storefront.CartLineInput(ID(id))
                lineItem.setQuantity(item.quantity)

                if (item.selling_plan_id != null) {
                    if (item.selling_plan_id.isNotEmpty()) {
                        val sellingPlanId: String = IDutility.getEndPointwithID(
                            "gid://shopify/SellingPlan/",
                            item.selling_plan_id
                        )
                        lineItem.setSellingPlanIdInput(Input.value(ID(sellingPlanId)))
                    }
                }

                var attributeInputs: MutableList<Storefront.AttributeInput> = arrayListOf()

                //lineitem_attributes
                if (item.customAttributes != null && item.customAttributes.size > 0) {
                    // Same runtime-HashMap requirement as in buildCartInput; a different map type
                    // throws here, synchronously, before the Single exists.
                    val mapCustomAttributes = item.customAttributes as HashMap<String, String>
                    for (key in mapCustomAttributes.keys) {
                        attributeInputs.add(Storefront.AttributeInput(key, mapCustomAttributes[key]))
                    }
                }
                lineItemAttributes?.let {
                    for (key in it.keys) {
                        try {
                            it.get(key)?.let {
                                if (it is String) {
                                    attributeInputs.add(Storefront.AttributeInput(key, it.toString()))
                                }
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
                if (attributeInputs.isNotEmpty()) {
                    lineItem.setAttributes(attributeInputs)
                }
                listItems.add(lineItem)
            }
        }

        // The repository takes the lines first and cartId second here, while the other cart
        // mutations take cartId first.
        val mutQuery: Single<Storefront.Cart> =
            cartRepository.cartLinesAdd(
                listItems,
                cartId
            ) { q: Storefront.CartLinesAddPayloadQuery ->
                addLinesQuery(this, q)
            }

        return mutQuery
            .map(AddLinesMapper::toCartModel)
            .onErrorResumeNext(AddLinesErrorMapper::toCartError)
    }

    /**
     * Selects the shared cart fields plus each user error's message and code.
     */
    private fun addLinesQuery(service: CartService2, query: Storefront.CartLinesAddPayloadQuery) {
        query.cart(service.cartQuery).userErrors { users -> readAddLinesErrors(users) }
    }

    private fun readAddLinesErrors(query: Storefront.CartUserErrorQuery) {
        query.message().code()
    }

    object AddLinesMapper : (Storefront.Cart) -> Checkout {
        fun toCartModel(cart: Storefront.Cart): Checkout {
            return CartMapper.toCartModel(cart)
        }

        override operator fun invoke(cart: Storefront.Cart): Checkout {
            return toCartModel(cart)
        }
    }

    object AddLinesErrorMapper : (Throwable) -> SingleSource<out Checkout> {
        fun toCartError(t: Throwable): SingleSource<out Checkout> {
            return Single.error<Checkout>((if (t is CartRequestException) ModelException(t.message) else t)!!)
        }

        override operator fun invoke(t: Throwable): SingleSource<out Checkout> {
            return toCartError(t)
        }
    }

    /**
     * Changes existing cart lines, which are addressed by cartLineItemId rather than by variant.
     * There is no availability filter, so every item is sent with its quantity, selling plan and
     * merged attributes.
     */
    fun updateLines(lineItems: List<ShoppingCartItem>): Single<Checkout> {
        var lineItemAttributes: HashMap<String, String>? = null
        appContext?.let { it ->
            getDefaultAttributes(it)?.let { defaultAttributes ->
                defaultAttributes.first?.let {
                    lineItemAttributes = it
                }
            }
        }
        val listItems: MutableList<Storefront.CartLineUpdateInput> = mutableListOf()
        for (item in lineItems) {
            val lineItem: Storefront.CartLineUpdateInput
            val id: String = item.cartLineItemId
            // cartLineItemId is wrapped as is, with none of the gid prefix handling used for
            // variants, so it must already be a full cart line id.
            lineItem = Storefront.CartLineUpdateInput(ID(id))
            lineItem.setQuantity(item.quantity)
            if (item.selling_plan_id != null) {
                if (item.selling_plan_id.isNotEmpty()) {
                    val sellingPlanId: String = IDutility.getEndPointwithID(
                        "gid://shopify/SellingPlan/",
                        item.selling_plan_id
                    )
                    lineItem.setSellingPlanIdInput(Input.value(ID(sellingPlanId)))
                }
            }

            var attributeInputs: MutableList<Storefront.AttributeInput> = arrayListOf()

            //lineitem_attributes
            if (item.customAttributes != null && item.customAttributes.size > 0) {
                val mapCustomAttributes = item.customAttributes as HashMap<String, String>
                for (key in mapCustomAttributes.keys) {
                    attributeInputs.add(Storefront.AttributeInput(key, mapCustomAttributes[key]))
                }
            }
            lineItemAttributes?.let {
                for (key in it.keys) {
                    try {
                        it.get(key)?.let {
                            if (it is String) {
                                attributeInputs.add(Storefront.AttributeInput(key, it.toString()))
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
            if (attributeInputs.isNotEmpty()) {
                lineItem.setAttributes(attributeInputs)
            }
            listItems.add(lineItem)
        }

        // Same callback shape as the other mutations: shared cart fields plus each user error's
        // message and code.
        val mutQuery: Single<Storefront.Cart> =
            cartRepository.cartLinesUpdate(
                listItems,
                cartId
            ) { q: Storefront.CartLinesUpdatePayloadQuery ->
                updateLinesQuery(
                    this,
                    q
                )
            }

        return mutQuery
            .map(UpdateLinesMapper::toCartModel)
            .onErrorResumeNext(UpdateLinesErrorMapper::toCartError)
    }

    private fun updateLinesQuery(service: CartService2, query: Storefront.CartLinesUpdatePayloadQuery) {
        query.cart(service.cartQuery).userErrors { users -> readUpdateLinesErrors(users) }
    }

    private fun readUpdateLinesErrors(query: Storefront.CartUserErrorQuery) {
        query.message().code()
    }

    object UpdateLinesMapper : (Storefront.Cart) -> Checkout {
        fun toCartModel(cart: Storefront.Cart): Checkout {
            return CartMapper.toCartModel(cart)
        }

        override operator fun invoke(cart: Storefront.Cart): Checkout {
            return toCartModel(cart)
        }
    }

    object UpdateLinesErrorMapper : (Throwable) -> SingleSource<out Checkout> {
        fun toCartError(t: Throwable): SingleSource<out Checkout> {
            return Single.error<Checkout>((if (t is CartRequestException) ModelException(t.message) else t)!!)
        }

        override operator fun invoke(t: Throwable): SingleSource<out Checkout> {
            return toCartError(t)
        }
    }

    /**
     * Takes ready-made line IDs and hands the nullable list straight to the repository; no ID
     * conversion happens here.
     */
    fun removeLines(lineItems: List<ID>?): Single<Checkout> {
        val mutQuery: Single<Storefront.Cart> =
            cartRepository.cartLinesRemove(
                cartId,
                lineItems
            ) { q: Storefront.CartLinesRemovePayloadQuery ->
                removeLinesQuery(
                    this,
                    q
                )
            }

        return mutQuery
            .map(RemoveLinesMapper::toCartModel)
            .onErrorResumeNext(RemoveLinesErrorMapper::toCartError)
    }

    private fun removeLinesQuery(service: CartService2, query: Storefront.CartLinesRemovePayloadQuery) {
        query.cart(service.cartQuery).userErrors { users -> readRemoveLinesErrors(users) }
    }

    private fun readRemoveLinesErrors(query: Storefront.CartUserErrorQuery) {
        query.message().code()
    }

    object RemoveLinesMapper : (Storefront.Cart) -> Checkout {
        fun toCartModel(cart: Storefront.Cart): Checkout {
            return CartMapper.toCartModel(cart)
        }

        override operator fun invoke(cart: Storefront.Cart): Checkout {
            return toCartModel(cart)
        }
    }

    object RemoveLinesErrorMapper : (Throwable) -> SingleSource<out Checkout> {
        fun toCartError(t: Throwable): SingleSource<out Checkout> {
            return Single.error<Checkout>((if (t is CartRequestException) ModelException(t.message) else t)!!)
        }

        override operator fun invoke(t: Throwable): SingleSource<out Checkout> {
            return toCartError(t)
        }
    }

    /**
     * Sets a country only when both the selected currency and its country code are non-null;
     * otherwise an empty CartBuyerIdentityInput is still sent. The stored buyer-identity flag
     * checked in buildCartInput is not consulted here.
     */
    fun updateBuyerIdentity(): Single<Checkout> {
        val buyerIdentityInput = Storefront.CartBuyerIdentityInput()
        if (AppConfig.clientBasicInfo.selectedCurrency != null) {
            if (AppConfig.clientBasicInfo.selectedCurrency.countryCode != null) {
                buyerIdentityInput.setCountryCode(Storefront.CountryCode.fromGraphQl(AppConfig.clientBasicInfo.selectedCurrency.countryCode))
            }
        }
        // The cart id is the one read at construction, as in the other mutations.
        val mutQuery: Single<Storefront.Cart> =
            cartRepository.cartBuyerIdentityUpdate(
                cartId,
                buyerIdentityInput
            ) { q: Storefront.CartBuyerIdentityUpdatePayloadQuery ->
                buyerIdentityQuery(
                    this,
                    q
                )
            }

        return mutQuery
            .map(BuyerIdentityMapper::toCartModel)
            .onErrorResumeNext(BuyerIdentityErrorMapper::toCartError)
    }

    private fun buyerIdentityQuery(service: CartService2, query: Storefront.CartBuyerIdentityUpdatePayloadQuery) {
        query.cart(service.cartQuery).userErrors { users -> readBuyerIdentityErrors(users) }
    }

    private fun readBuyerIdentityErrors(query: Storefront.CartUserErrorQuery) {
        query.message().code()
    }

    object BuyerIdentityMapper : (Storefront.Cart) -> Checkout {
        fun toCartModel(cart: Storefront.Cart): Checkout {
            return CartMapper.toCartModel(cart)
        }

        override operator fun invoke(cart: Storefront.Cart): Checkout {
            return toCartModel(cart)
        }
    }

    object BuyerIdentityErrorMapper : (Throwable) -> SingleSource<out Checkout> {
        fun toCartError(t: Throwable): SingleSource<out Checkout> {
            return Single.error<Checkout>((if (t is CartRequestException) ModelException(t.message) else t)!!)
        }

        override operator fun invoke(t: Throwable): SingleSource<out Checkout> {
            return toCartError(t)
        }
    }

    /**
     * A query, not a mutation: the repository receives cartQuery directly, so no user errors are
     * selected, while the error mapping matches the mutations.
     */
    fun fetchCart(): Single<Checkout> {
        val mutQuery: Single<Storefront.Cart> = cartRepository.cartFetch(cartId, cartQuery)

        return mutQuery
            .map(FetchCartMapper::toCartModel)
            .onErrorResumeNext(FetchCartErrorMapper::toCartError)
    }

    object FetchCartMapper : (Storefront.Cart) -> Checkout {
        fun toCartModel(cart: Storefront.Cart): Checkout {
            return CartMapper.toCartModel(cart)
        }

        override operator fun invoke(cart: Storefront.Cart): Checkout {
            return toCartModel(cart)
        }
    }

    object FetchCartErrorMapper : (Throwable) -> SingleSource<out Checkout> {
        fun toCartError(t: Throwable): SingleSource<out Checkout> {
            return Single.error<Checkout>((if (t is CartRequestException) ModelException(t.message) else t)!!)
        }

        override operator fun invoke(t: Throwable): SingleSource<out Checkout> {
            return toCartError(t)
        }
    }

    // Reads the default line item and order attributes from the stored app settings.
    private fun getDefaultAttributes(context: Context): Pair<HashMap<String, String>?, HashMap<String, String>?>? {
        // Each call reads and parses the stored settings again; nothing is cached. The result is
        // null when the settings are empty, error is not 0, any step before global is missing, or
        // parsing throws. Once global is reached and default_attributes is missing or null, the
        // result is a Pair of two nulls.
        var lineItemAttrsMap: HashMap<String, String>? = null
        var orderAttrsMap: HashMap<String, String>? = null
        val prefs = SecurePrefs(context, context.packageName)
        val settingsString = prefs.getString(context.resources.getString(privaza.android.baselib.R.string.review_client_details), "")
        try {
            if (!TextUtils.isEmpty(settingsString)) {
                val settingsJson = JSONObject(settingsString)
                // getInt throws when error is missing or not numeric; the outer catch turns that
                // into a null result.
                if (settingsJson.getInt("error") == 0) {
                    val appData = settingsJson.getJSONObject("app")
                    if (!appData.isNull("dependency_json")) {
                        val dependencyJson = appData.getJSONObject("dependency_json")
                        if (!dependencyJson.isNull("ecomm")) {
                            val ecommJson = dependencyJson.getJSONObject("ecomm")
                            if (!ecommJson.isNull("settings")) {
                                val mainSettings = ecommJson.getJSONObject("settings")
                                // Uses has, not isNull: a JSON null global passes this test, then
                                // getJSONObject throws and the outer catch leads to null.
                                if (mainSettings.has("global")) {
                                    val globalJson = mainSettings.getJSONObject("global")
                                    if (!globalJson.isNull("default_attributes")) {
                                        val defaultAttributes = globalJson.getJSONObject("default_attributes")
                                        try {
                                            val gson = Gson()
                                            // A type token with Any values, so Gson keeps numbers,
                                            // booleans and objects in their own types; the String
                                            // value type of the target maps is only nominal at
                                            // runtime.
                                            val typeToken = AttributesTypeToken()
                                            val type = typeToken.type
                                            val lineItemJson = defaultAttributes.optJSONObject("lineitem_attributes")
                                            if (lineItemJson != null) {
                                                val mapJson: String = lineItemJson.toString()
                                                // Example:
                                                // {"lineitem_attributes":{"source":"app","n":1}}
                                                // gives the map {source=app, n=1.0}, with 1.0 held
                                                // as a Double; callers keep only source.
                                                lineItemAttrsMap = gson.fromJson<HashMap<String, String>>(mapJson, type)
                                            }
                                            val orderJson = defaultAttributes.optJSONObject("order_attributes")
                                            if (orderJson != null) {
                                                val mapJson: String = orderJson.toString()
                                                orderAttrsMap = gson.fromJson<HashMap<String, String>>(mapJson, type)
                                            }
                                            // A missing lineitem_attributes or order_attributes
                                            // object leaves that half of the Pair null while the
                                            // other half is still returned.
                                            return Pair(lineItemAttrsMap, orderAttrsMap)
                                        } catch (e: Exception) {
                                            // A Gson failure is only printed; the method then
                                            // falls through to the final null, so callers add no
                                            // default attributes.
                                            e.printStackTrace()
                                        }
                                    } else {
                                        // No default_attributes: both maps are still null, so
                                        // callers get Pair(null, null) and add nothing.
                                        return Pair(lineItemAttrsMap, orderAttrsMap)
                                    }
                                }
                            }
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
     * The anonymous-subclass form captures HashMap<String, Any> as Gson's target type, which plain
     * generics would lose to erasure.
     */
    internal class AttributesTypeToken : TypeToken<HashMap<String, Any>>()
}
