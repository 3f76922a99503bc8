/*
 * Fetches product recommendations from a GraphQL recommendations service, either for one product
 * or for a named list type, and turns the reply into ProductModel lists. Both entry points build
 * the same authorized POST, using AppConfig.ApiParams for the URL and token and buildRequestBody
 * for the query text. fetchRelatedProducts wraps the blocking call in an Observable that
 * executeRequest completes, while loadProducts runs the call on the calling thread. Each reply
 * goes through parseProducts, which maps entries of recos.<relatedType>.primary to products with
 * title, tags, image and one priced variant.
 */
package ecommerce.plobalapps.shopify.related

import android.content.Context
import android.os.Bundle
import android.text.TextUtils

import ecommerce.plobalapps.shopify.ShopConstants
import ecommerce.plobalapps.shopify.images.ImageUrlBuilder
import ecommerce.plobalapps.shopify.common.Utility

import io.reactivex.Observable
import io.reactivex.ObservableEmitter

import java.util.concurrent.TimeUnit

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

import org.json.JSONObject

import privaza.android.baselib.model.ImageInfo
import privaza.android.baselib.model.ProductModel
import privaza.android.baselib.model.Variant
import privaza.android.baselib.prefs.AppConfig
import privaza.android.baselib.prefs.ErrorReporter

/**
 * Context must be non-null at construction, because the field initializers below dereference it
 * with !!.
 */
class RelatedProductsLoader(
        private var context: Context?,
        private val bundle: Bundle,
        private val endpoint: String,
        private val productId: String,
        private val relatedType: String,
        private val limit: String
) {

    /**
     * Looks up the bundle entry whose key is the string resource SOURCE_TAG_KEY, and falls back to
     * an empty string when the bundle lacks that key.
     */
    private var sourceTag: String? = if (bundle.containsKey(context!!.getString(ShopConstants.ActionCodes.SOURCE_TAG_KEY))) bundle.getString(context!!.getString(ShopConstants.ActionCodes.SOURCE_TAG_KEY)) else ""
    private var products: ArrayList<ProductModel>? = null
    private val utility: Utility = Utility.getInstance(context)
    private val imageUrlBuilder: ImageUrlBuilder = ImageUrlBuilder(context)

    /**
     * The request, client and body are built when this is called, but nothing is sent until the
     * returned Observable is subscribed.
     */
    fun fetchRelatedProducts(): Observable<ArrayList<ProductModel>> {
        val url = AppConfig.ApiParams.url
        val builder = Request.Builder().addHeader("Authorization", AppConfig.ApiParams.tokenParam)
                .addHeader("Content-Type", "application/graphql")
        val client = OkHttpClient.Builder()
                .connectTimeout(2, TimeUnit.MINUTES)
                .writeTimeout(2, TimeUnit.MINUTES)
                .readTimeout(2, TimeUnit.MINUTES)
                .build()
        val body = buildRequestBody()
        builder.url(url)
                .method("POST", body)
        val loader = this
        // Observable.create runs this block on each subscription, so every subscriber triggers its
        // own blocking HTTP call on the subscribing thread.
        return Observable.create<ArrayList<ProductModel>> {
            executeRequest(client, builder, loader, it)
        }
    }

    /**
     * Blocks the calling thread until the response arrives or a two-minute timeout fails. The
     * result is also kept in the products field.
     */
    fun loadProducts(): ArrayList<ProductModel>? {
        val url = AppConfig.ApiParams.url
        val builder = Request.Builder().addHeader("Authorization", AppConfig.ApiParams.tokenParam)
                .addHeader("Content-Type", "application/graphql")
        val client = OkHttpClient.Builder()
                .connectTimeout(2, TimeUnit.MINUTES)
                .writeTimeout(2, TimeUnit.MINUTES)
                .readTimeout(2, TimeUnit.MINUTES)
                .build()
        val body = buildRequestBody()
        builder.url(url)
                .method("POST", body)
        val response = client.newCall(builder.build()).execute()
        if (response.isSuccessful) {
            // Network failures and parse results are not caught here: an IOException from execute
            // propagates to the caller, while parse errors already yield null from parseProducts.
            products = parseProducts(response.body!!.string())
        }
        // After an unsuccessful HTTP status, this returns whatever an earlier successful call left
        // in products, or null if none did.
        return products
    }

    /**
     * Produces one of three GraphQL queries, chosen by relatedType, with the page size and product
     * id substituted into placeholder tokens.
     */
    private fun buildRequestBody(): RequestBody {
        val mediaType = "application/graphql; charset=utf-8".toMediaTypeOrNull()
        // An empty limit becomes a page size of 10, so maxProducts is never left blank.
        val pageLimit = if (!TextUtils.isEmpty(limit)) limit else "10"
        // For example, "related" takes this VIEWED_TOGETHER query for productId, "toplist" takes
        // the next branch, and "random" or an empty relatedType falls through to the last one.
        val requestBody = if (!TextUtils.isEmpty(relatedType)
                && relatedType != "toplist"
                && relatedType != "random") {
            """{
  recos (preview: true, image: VERSION_7_200_200) {
    related(relationship: VIEWED_TOGETHER, productIds: [
        "product_id_replace"  
    ],
    params: {
      minProducts: 1
      maxProducts: product_limit_replace
    }) {
      primary {
        name 
        productId
    price
    listPrice
     imageUrl
     tags1
      }
    }
  }
}""".replace("product_limit_replace", pageLimit)
                    .replace("product_id_replace", productId)
        } else if (relatedType == "toplist") {
            """{
 recos (preview: false, image: VERSION_7_200_200) {
  random_toplist_replace(hours: 168, sort: BUYS, params: {
   minProducts: 1
   maxProducts: product_limit_replace
  }) {
   primary {
    name 
    productId
    price
    listPrice
     imageUrl
     tags1
   }
  }
 }
}""".replace("product_limit_replace", pageLimit)
                    .replace("random_toplist_replace", relatedType)
        } else {
            // Other types reuse the toplist query without its time window and with preview on
            """{
 recos (preview: false, image: VERSION_7_200_200) {
  random_toplist_replace(hours: 168, sort: BUYS, params: {
   minProducts: 1
   maxProducts: product_limit_replace
  }) {
   primary {
    name 
    productId
    price
    listPrice
     imageUrl
     tags1
   }
  }
 }
}""".replace("hours: 168, sort: BUYS,", "")
                    .replace("false", "true")
                    .replace("product_limit_replace", pageLimit)
                    .replace("random_toplist_replace", relatedType)
        }
        // The query is sent as raw GraphQL text, matching the application/graphql Content-Type
        // header.
        return RequestBody.create(mediaType, requestBody)
    }

    /**
     * Returns null for empty input or on any exception; returns an empty list when recos, the
     * relatedType member or primary is absent.
     */
    fun parseProducts(jsonResult: String?): ArrayList<ProductModel>? {
        try {
            if (!TextUtils.isEmpty(jsonResult)) {
                val itemObject = JSONObject(jsonResult)
                val productsList = ArrayList<ProductModel>()
                // A reply without "data" makes getJSONObject throw, which lands in the catch below
                // and yields null.
                val dataObject = itemObject.getJSONObject("data")
                if (dataObject.has("recos")) {
                    val recos = dataObject.getJSONObject("recos")
                    // Results are read from the member named exactly by relatedType, so the query
                    // must return its list under that field name.
                    if (recos.has(relatedType)) {
                        val relatedTypeObject = recos.getJSONObject(relatedType)
                        if (relatedTypeObject.has("primary")) {
                            val primary = relatedTypeObject.getJSONArray("primary")
                            for (i in 0 until primary.length()) {
                                val productObject = primary.getJSONObject(i)
                                val model = ProductModel()
                                // Mock products returned by the service are skipped
                                if (productObject.has("name") && productObject.getString("name").contains("Mock Product")) continue
                                if (productObject.has("productId")) {
                                    model.product_id = productObject.getString("productId")
                                }
                                if (productObject.has("tags1")) {
                                    // For example, ["sale","new"] becomes [sale,new]: the array
                                    // text is kept with its quote marks removed.
                                    model.tags = productObject.getJSONArray("tags1").toString().replace("\"", "")
                                }
                                if (productObject.has("name")) {
                                    model.title = productObject.getString("name")
                                }
                                if (productObject.has("imageUrl")) {
                                    val image = ImageInfo()
                                    var url = productObject.getString("imageUrl")
                                    // The size-and-crop suffix is removed before ImageUrlBuilder
                                    // rewrites the URL.
                                    url = url.replace("_200x200_crop_center", "")
                                    image.src = imageUrlBuilder.buildImageUrl(context, url)
                                    model.imageInfo = image
                                }
                                // A variant is created only when both prices are present, so
                                // products missing either one have no variantList.
                                if (productObject.has("price") && productObject.has("listPrice")) {
                                    val variant = Variant()
                                    val variants = ArrayList<Variant>()
                                    val originalPrice = productObject.getDouble("listPrice").toFloat()
                                    val price = productObject.getDouble("price").toFloat()
                                    variant.price = price
                                    variant.original_price = originalPrice
                                    variants.add(variant)
                                    if (originalPrice != 0.0f) {
                                        // For example, listPrice 50 and price 40 give (50 - 40) *
                                        // 100 / 50 = 20; a listPrice of zero leaves total_discount
                                        // unset.
                                        variant.total_discount = ((originalPrice - price) * 100 / originalPrice)
                                    }
                                    model.variantList = variants
                                }
                                productsList.add(model)
                            }
                        }
                    }
                }
                return productsList
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // Besides printing the trace, the failure is sent on through ErrorReporter, tagged
            // with the app id and this class name.
            ErrorReporter(context, e, AppConfig.clientBasicInfo.app_id, "", this.javaClass.simpleName).execute()
        }
        return null
    }

    /**
     * Maps the outcome onto the emitter: one onNext plus onComplete for a parsed list, and onError
     * otherwise.
     */
    private fun executeRequest(client: OkHttpClient, request: Request.Builder, loader: RelatedProductsLoader, subscriber: ObservableEmitter<ArrayList<ProductModel>>) {
        try {
            val response = client.newCall(request.build()).execute()
            if (response.isSuccessful) {
                val relatedProducts = loader.parseProducts(response.body!!.string())
                if (relatedProducts != null) {
                    subscriber.onNext(relatedProducts)
                    subscriber.onComplete()
                } else {
                    // parseProducts returns null for an empty body or a parse failure, and both
                    // cases surface as an error with an empty message.
                    subscriber.onError(Throwable(""))
                }
            } else {
                subscriber.onError(Throwable(""))
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
            subscriber.onError(ex)
        }
    }

    companion object {
        private val TAG = RelatedProductsLoader::class.java.simpleName
    }
}
