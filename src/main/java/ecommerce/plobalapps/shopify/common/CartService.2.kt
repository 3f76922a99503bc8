package ecommerce.plobalapps.shopify.common

import android.content.Context
import android.text.TextUtils
import com.shopify.buy3.Storefront
import com.shopify.graphql.support.ID
import ecommerce.plobalapps.shopify.buy3.b.ProductMetafieldsQuery
import ecommerce.plobalapps.shopify.buy3.e.CartMapper
import ecommerce.plobalapps.shopify.buy3.e.ProductMapper
import ecommerce.plobalapps.shopify.buy3.model.Customer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import privaza.android.baselib.model.LocalCart
import privaza.android.baselib.model.ProductModel
import privaza.android.baselib.model.ShoppingCartItem

internal class CartService(val context: Context) {
    private val productQuery = buildQueryProperties.run {
        Storefront.ProductVariantQueryDefinition { query ->
            query
                .title()
                .price { price -> price.amount() }
                .availableForSale()
                .compareAtPrice { compareAtPrice -> compareAtPrice.amount() }
                .quantityAvailable()
                .image { productImage -> buildQueryProperties.constructImageRequest(productImage) }
                .product { product ->
                    product.title().productType()
                }
                .selectedOptions { options ->
                    options.name().value()
                }
        }
    }
    private lateinit var queryDef: Storefront.CartQueryDefinition
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.IO)
    private val localCart: LocalCart?

    suspend fun fetchProductByVariantId(variantIds: String, customAttributes: LinkedHashMap<String, String>?, quantity: Int, productType: String): ShoppingCartItem? {
        var shoppingCartItem: ShoppingCartItem? = null
        // Takes a comma-separated list and makes one global ProductVariant ID per entry. The
        // resulting item is built from every variant returned.
        val ids = variantIds.split(",")
                .toTypedArray()
        val idList: MutableList<ID> = ArrayList()
        for (id in ids) {
            val modifiedEndpointWithID = IDutility.getEndPointwithID("gid://shopify/ProductVariant/", id)
            val sfIdentifier = ID(modifiedEndpointWithID)
            idList.add(sfIdentifier)
        }
        val responseDeferred = networkRepository.fetchProductVariants(idList, productQuery)
        // When there is no response, the result stays null and no item is built.
        if (responseDeferred != null) {
            val productArraylist = ProductMapper.getInstance(context).mapProducts(responseDeferred)
            shoppingCartItem = createShoppingCartItem(productArraylist, customAttributes, quantity, productType)
        }
        return shoppingCartItem
    }

    private suspend fun isItemAvailableForSaleInLocalCart(item: ShoppingCartItem): Boolean {
        val itemVariantId = item.variant_id
        val customAttributes = item.customAttributes
        val quantity = item.quantity
        // A null product type becomes an empty string before the fetch.
        val productType = if (item.product.product_type != null) item.product.product_type else ""
        val productModel = fetchProductByVariantId(itemVariantId, customAttributes, quantity, productType)
        // A null result counts as not available.
        return productModel != null && productModel.isAvailableForSale
    }

    suspend fun sendOnlyAvailableProducts(products: List<ShoppingCartItem>): ArrayList<ShoppingCartItem> {
        var productModels: ArrayList<ShoppingCartItem> = ArrayList()
        // The request is built from the unsynced local cart, not from the products argument. The
        // argument is used only to match the response.
        val productIds = productIDsList
        val ids = productIds.split(",")
                .toTypedArray()
        val idList_new: MutableList<ID> = ArrayList()
        for (id in ids) {
            val modifiedEndpointWithID = IDutility.getEndPointwithID("gid://shopify/ProductVariant/", id)
            val sfIdentifier = ID(modifiedEndpointWithID)
            idList_new.add(sfIdentifier)
        }

        // With no response, an empty list is returned rather than null.
        val productModelsDeferred = networkRepository.fetchProductVariants(idList_new, productQuery)
        if (productModelsDeferred != null) {
            val productModelList = ProductMapper.getInstance(context).mapProducts(productModelsDeferred)
            productModels = parseProductsResponse(productModelList, products)
        }
        return productModels
    }

    /**
     * Keeps only the items whose variant_id matches a variant in the response, and marks each one
     * available. Items with no match are dropped. An item is added once for each matching variant
     * it is found in.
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
                        // Sets -1 as the available quantity in place of quantityAvailable from the
                        // query.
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
         * Builds the ids from the not-synced items of the local cart. When there is no local cart,
         * or it holds no not-synced items, the result is an empty string.
         */
        private get() {
            // A set, so a variant id that appears in several items, or again as a linked product,
            // is sent only once.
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
                                    // Keys are compared to the whole excludeProperties string,
                                    // ignoring case. The remaining key and value are asserted
                                    // non-null, so a null entry throws here.
                                    if (!excludeProperties.equals(key, ignoreCase = true)) customAttributesHM[key!!] = value!!
                                }
                            }
                        }
                        if (excludePropertiesIncluded) customAttributes = customAttributesHM
                        // The linked products are read from the filtered map. A pa_linked_products
                        // entry whose key matches excludeProperties is therefore skipped.
                        if (customAttributes.containsKey("pa_linked_products")) {
                            try {
                                val linkedProducts: String? = customAttributes["pa_linked_products"]
                                // The value is expected to be a JSON array of objects that each
                                // carry variant_id. A malformed entry is only logged and the rest
                                // of the item is kept. Ids added before the failure remain in the
                                // set.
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
                        // The string is rebuilt after every item, so the last join holds all ids
                        // collected. HashSet order is not stable, so the id order can differ from
                        // the cart order.
                        ids = TextUtils.join(",", idList)
                    }
                }
            }
            return ids
        }

    /**
     * True when any item is missing on Shopify and also has no cart line id yet. An item with a
     * line id is never reported here. A null element throws.
     */
    fun isNotAvailableProduct(items: List<ShoppingCartItem?>): Boolean {
        for (item in items) {
            if (!item!!.isItemAvailableOnShopify && item.cartLineItemId.isEmpty()) return true
        }
        return false
    }

    private fun isNotAvailableProductToRemove(item: ShoppingCartItem): Boolean {
        if (!item.isItemAvailableOnShopify && item.cartLineItemId.isEmpty()) return true
        return false
    }

    suspend fun fetchProductsMetaFieldsAndPrice(productsList: ArrayList<ProductModel?>, metafieldIdentifiers: ArrayList<Storefront.HasMetafieldsIdentifier>): ArrayList<ProductModel>? {
        var productModelList: ArrayList<ProductModel>? = null
        val idList: ArrayList<ID> = ArrayList()
        val productsQuery = ProductMetafieldsQuery(metafieldIdentifiers)
        for (i in productsList.indices) {
            val product = productsList[i]
            // Each entry is asserted non-null. The ids are built in list order, and the mapper
            // receives that same list.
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
     * queryDef is lateinit, so the mutation throws if it has not been set before this runs.
     */
    fun executeBuyerIdentity(cartId: String, customer: Customer) {
        scope.launch {
            networkRepository.updateCartBuyerIdentity(cartId, getCartBuyerIdentityUpdateInput(customer)) { mutationObj ->
                mutationObj.cart(queryDef).userErrors {
                    it.message()
                }
            }
        }
    }

}
