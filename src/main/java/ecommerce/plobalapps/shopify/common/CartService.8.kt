package ecommerce.plobalapps.shopify.common

import android.content.Context
import android.os.Bundle
import android.os.Message
import com.google.gson.Gson
import ecommerce.plobalapps.shopify.ShopConstants
import ecommerce.plobalapps.shopify.api.StoreCustomerAccountHandler
import ecommerce.plobalapps.shopify.api.recommendation.LimeSpotAuthenticator
import ecommerce.plobalapps.shopify.api.recommendation.RecommendationRequest
import ecommerce.plobalapps.shopify.related.RelatedProductsLoader
import ecommerce.plobalapps.shopify.search.LocalDeliveryHandler
import ecommerce.plobalapps.shopify.parser.ImageUrlBuilder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import privaza.android.baselib.model.ImageInfo
import privaza.android.baselib.model.IntegrationsModel
import privaza.android.baselib.model.ProductModel
import privaza.android.baselib.model.ProductOptions
import privaza.android.baselib.model.ShoppingCartItem
import privaza.android.baselib.model.Variant

/**
 * Turns stored cart JSON into ShoppingCartItem objects and forwards integration, recommendation,
 * analytics and customer-account requests. context, scope and mContext are lateinit and must be
 * set before any method that uses them, or an UninitializedPropertyAccessException is thrown.
 */
class CartService {

    lateinit var context: Context
    private lateinit var scope: CoroutineScope
    private lateinit var mContext: Context

    private lateinit var gson: Gson


    /**
     * Builds a cart item from one stored JSON object. Any exception during parsing is caught and
     * printed, so the caller may get a partly filled item instead of an error. For example, a
     * malformed price leaves the quantity and later fields unset.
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
                        // getString on a numeric JSON value gives its text form, so both "12.5"
                        // and 12.5 parse. A value that is not a number throws and ends parsing of
                        // the item.
                        var price = it.getString("price")
                        variant.price = price.toFloat()
                    }
                    vlist.add(variant)

                    product.variantList = vlist
                    // Keeps the raw input rather than a re-serialized product, so fields that are
                    // not mapped here survive.
                    product.jsonObject = `object`.toString()

                    item.product = product
                    item.isOutOfStock = false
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
                    // getJSONArray throws when variantList is absent, so a product without a type
                    // must carry it. Otherwise the whole else branch stops there.
                    val variantArray = `object`.getJSONArray("variantList")
                    val variantList = ArrayList<Variant>()
                    for (r in 0 until variantArray.length()) {
                        val variantObj = variantArray.getJSONObject(r)!!
                        val variant = Variant()
                        variant.title = variantObj.optString("title", "")
                        variant.variants_Id = variantObj!!.optString("variants_Id", "")
                        // Prices are read as strings with "0.0" as the default, then parsed. A
                        // missing field gives 0.0, and a non-numeric string throws.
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
                        variant.isQuantityCheck = false


                        variantObj?.let {
                            var optionListVariant = variantObj.optJSONArray("optionList")
                            if (optionListVariant != null) {
                                val variantoptionList = ArrayList<ProductOptions>()
                                for (i in 0 until optionListVariant.length()) {
                                    val optionObjInner = optionListVariant.getJSONObject(i)
                                    val model1 = ProductOptions()
                                    model1.position = optionObjInner.optInt("position", 0)
                                    model1.name = optionObjInner.optString("name", "")
                                    variantoptionList.add(model1)
                                }
                                variant.optionList = variantoptionList
                            }
                            // The image list built here is never assigned to the variant, so
                            // variant images from this array are dropped.
                            var imageArray = variantObj?.optJSONArray("imageInfoArray")
                            if (imageArray != null) {
                                val imageInfoArray = ArrayList<ImageInfo>()
                                for (i in 0 until imageArray.length()) {
                                    val obj = imageArray.getJSONObject(i)
                                    val info1 = ImageInfo()
                                    info1.src = obj!!.optString("src", "")
                                    info1.imageId = obj.optString("image_id", "")
                                    imageInfoArray.add(info1)
                                }
                            }

                        }
                        variantList.add(variant)
                    }
                    if (it.has("excludeProperties")) {
                        product.excludeProperties = it.getString("excludeProperties")

                    }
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

                    // imageInfoList wins over imageInfoArray when both are present. The two
                    // formats use different id keys, imageId and image_id.
                    val info = ImageInfo()
                    val imageInfoList = ArrayList<ImageInfo>()
                    if (it.has("imageInfoList")) {
                        val imageInfoArray = it.getJSONArray("imageInfoList")
                        val length1 = imageInfoArray.length()
                        for (j in 0 until length1) {
                            val obj = imageInfoArray.getJSONObject(j)
                            val info1 = ImageInfo()
                            info1.created_at = obj.optString("created_at")
                            info1.updated_at = obj.optString("updated_at")
                            info1.originalSrc = obj.optString("originalSrc")
                            info1.src = obj.optString("src")
                            info1.videoUrl = obj.optString("videoUrl")
                            info1.id = obj.optString("id")
                            info1.imageId = obj.optString("imageId")
                            imageInfoList.add(info1)
                        }
                    } else if (it.has("imageInfoArray")) {
                        val imageInfoArray = it.getJSONArray("imageInfoArray")
                        val length1 = imageInfoArray.length()
                        for (j in 0 until length1) {
                            val obj = imageInfoArray.getJSONObject(j)
                            val info1 = ImageInfo()
                            info1.src = obj.optString("src")
                            info1.imageId = obj.optString("image_id")
                            imageInfoList.add(info1)
                        }
                    }

                    if (it.has("imageInfo")) {
                        val jsonObject = it.getJSONObject("imageInfo")
                        info.created_at = jsonObject.optString("created_at")
                        info.updated_at = jsonObject.optString("updated_at")
                        // Unlike its neighbours, originalSrc uses getString and throws when
                        // missing, which aborts the rest of the parse.
                        info.originalSrc = jsonObject.getString("originalSrc")
                        info.src = jsonObject.optString("src")
                        info.videoUrl = jsonObject.optString("videoUrl")
                        info.id = jsonObject.optString("id")
                        info.imageId = jsonObject.optString("imageId")
                    }

                    with(product) {

                        title = it.optString("title")
                        // This overwrites product_id with "id". The product_id key is only read in
                        // the typed branch.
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
                        // Serializes the product only after every field above is set, so the
                        // stored JSON reflects them. The Gson instance is the local one created at
                        // the top of the try block.
                        jsonObject = gson.toJson(product)
                    }

                    item.product = product
                    // In full products the chosen variant comes from selected_variant_id, not
                    // variant_id as in typed items.
                    item.variant_id = it.optString("selected_variant_id")
                    item.quantity = it.optInt("quantity")

                    if(it.has("available_quantity")){
                        item.availQuantity = it.getInt("available_quantity")
                    }else{
                        // -1 marks that no available quantity was stored.
                        item.availQuantity = -1
                    }

                    item.selling_plan_id = it.optString("selling_plan_id")
                    item.selling_plan_name = it.optString("selling_plan_name")
                    item.subscriptionString = it.optString("subscription_string")
                    if (it.has("subscription_only")) {
                        item.setSubscriptionOnly(it.optString("subscription_only"))
                    }else{
                        // A missing subscription_only defaults to "0".
                        item.setSubscriptionOnly("0")
                    }
                    item.isOutOfStock = false
                    item.customAttributes = properties_str
                }
                // The fields from here on are read for both branches. They are skipped if an
                // earlier step threw.
                item.cartLineItemId = it.optString("cart_line_item_id")
                if (it.has("is_available_for_sale"))
                    item.isAvailableForSale = it.getBoolean("is_available_for_sale")
                else
                    item.isAvailableForSale = true
                if (it.has("cart_line_detail_model")) {
                    // cart_line_detail_model is stored as a JSON string holding an array, not as a
                    // nested array. A string that is not a valid array throws.
                    item.cartLineDetailsModel = ImageUrlBuilder(context).parseCartLineDetails(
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
     * Copies any object into another type by round-tripping it through Gson JSON. Only fields Gson
     * can serialize carry over.
     */
    fun <T> Any.convert(classOfT: Class<T>): T {
        val gson = Gson()
        val jsonString = gson.toJson(this)
        return gson.fromJson(jsonString, classOfT)
    }

    /**
     * Returns null for any type other than "local_delivery", and also when the request leaves the
     * value unset. The launch on IO followed by join makes the caller wait for the result before
     * returning.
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
     * Recommended products stay null for types that are not listed. The model is always returned
     * so callers can tell which integration the result belongs to.
     */
    suspend fun productRecommendationIntegrationRequest(model: IntegrationsModel, productId: String):Pair<ArrayList<ProductModel>?, IntegrationsModel> {
        var recommendedProducts: ArrayList<ProductModel>? = null
        val bundle = Bundle()
        bundle.putString("ID", productId)
        when (model.type) {
            "nosto" -> {
                // Nosto gets an empty Bundle and takes the id directly. The ID bundle is only used
                // by the other recommendation types.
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
                // This uses mContext, while the Nosto branch uses context. Both must be
                // initialized.
                val request = RecommendationRequest(mContext, bundle, model.type)
                recommendedProducts = networkRepository.makeNetworkRequest<ArrayList<ProductModel>?>(request)

            }
        }
       return Pair(recommendedProducts, model)
    }

    fun handleLimeSpotAuthenticationRequest() {
        val limeSpotAuthenticator = LimeSpotAuthenticator(context)
        limeSpotAuthenticator.authenticate()
    }


    /**
     * Message.obtain(null, 9) is passed only to the add-to-cart analytics call.
     */
    fun sendAnalytics(shoppingCartItem: ShoppingCartItem, bundle: Bundle, actionCode: Int) {

        val networkMsg = Message.obtain(null, 9)
        val requestHandler = RequestHandler.getInstance(mContext)
        if (actionCode == ShopConstants.ActionCodes.ADD_TO_CART) {
            var sendAnalytics = true
            // When is_added_to_cart is present and false, add-to-cart analytics are skipped. When
            // the key is absent, they are sent.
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
            // getInt returns 0 when ID is missing, so the position then reads as 0.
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
     * Returns whatever bundle the customer-account handler produces, unchanged.
     */
    fun handleStoreCustomerAccountRequest(): Bundle {
        val storeCustomerAccountHandler =  StoreCustomerAccountHandler(context)
        val bundle = storeCustomerAccountHandler.sendCustomerAccountRequest()
        return bundle
    }
}
