/*
 * Pushes the local cart to the backend's update_metafields endpoint together with a version
 * counter, and reconciles when the server rejects that version. The counter is loaded from secure
 * prefs at construction, bumped in memory by every updateMetafields call, and written back only
 * after the server answers error 0. On a nonzero error, parseUpdateResponse rebuilds the cart from
 * the server's latest data through CartSyncHelper and emits that result instead. The request is
 * assembled when updateMetafields is called. The HTTP call runs on subscription and fails the
 * stream on transport errors, a non-2xx status or an unparsable reply.
 */
package ecommerce.plobalapps.shopify.api.cart

import android.content.Context
import android.text.TextUtils
import ecommerce.plobalapps.shopify.common.SDKUtility
import io.reactivex.Observable
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import privaza.android.baselib.model.ShoppingCartItem
import privaza.android.baselib.prefs.AnalyticsTracker
import privaza.android.baselib.prefs.AppConfig
import privaza.android.baselib.prefs.EventLogger
import privaza.android.baselib.prefs.LocalStorage
import privaza.android.baselib.prefs.SecurePrefs
import privaza.android.baselib.prefs.VariantLookup
import java.util.concurrent.TimeUnit

class CartMetafieldsUpdater(private val mContext: Context, private val shoppingCartItemArrayList: ArrayList<ShoppingCartItem>) {

    private val cartPrefs: SecurePrefs = SecurePrefs(mContext, mContext.packageName)
    private val functions: AnalyticsTracker = AnalyticsTracker.getInstanceOfPlobalFunctions(mContext)
    /**
     * Holds the last version the server accepted, shared with CartSyncFetcher through the
     * cart_syncversion key, not the version about to be sent.
     */
    private var syncVersion = cartPrefs.getInt("cart_syncversion", 0)


    @Throws(JSONException::class)
    fun updateMetafields(): Observable<String> {
        EventLogger.logEvent("MetafieldsUpdateCalled", "MetafieldUpdateCalled")

        val mediaType = "application/json; charset=utf-8".toMediaTypeOrNull()
        val okHttpRequest = Request.Builder()
        val url = AppConfig.ServerConfig.baseUrl + "api/mobile/update_metafields"
        // Incremented before sending, so a stored version 4 goes out as 5. Two calls on one
        // instance send 5 and then 6, even if the first was never persisted.
        syncVersion++
        val jsonObject = JSONObject()
        jsonObject.put("store_url", AppConfig.clientBasicInfo.myshopify_domain)
        jsonObject.put("customer_id", SDKUtility.getCustomer().id)
        jsonObject.put("version", syncVersion)

        // The selected display currency wins when it has a code; otherwise the store's base
        // currency is sent.
        if (AppConfig.clientBasicInfo.selectedCurrency != null && !TextUtils.isEmpty(AppConfig.clientBasicInfo.selectedCurrency.currency_code)) {
            jsonObject.put("currency", AppConfig.clientBasicInfo.selectedCurrency.currency_code)
        } else {
            jsonObject.put("currency", AppConfig.clientBasicInfo.currency)
        }

        val localStorage = LocalStorage.getInstance(mContext)
        val jsonArray = JSONArray()
        val cartItemsSize = shoppingCartItemArrayList.size
        if (cartItemsSize > 0) {


            // Each item is sent twice: identifiers and quantity at the top level, and a fuller
            // copy under details with titles, price, handle and image.
            for (i in 0 until cartItemsSize) {
                val item = shoppingCartItemArrayList[i]
                val itemJson = JSONObject()
                itemJson.put("product_id", item.product.product_id)
                itemJson.put("variant_id", item.variant_id)
                itemJson.put("quantity", item.quantity)
                val variant = VariantLookup.getInstance().findVariant(item.product, item.variant_id)
                val detailsJson = JSONObject()
                detailsJson.put("product_id", item.product.product_id)
                detailsJson.put("variant_id", item.variant_id)
                detailsJson.put("quantity", item.quantity)
                detailsJson.put("product_title", item.product.title)
                detailsJson.put("variant_title", variant.title)
                // Price is multiplied by 100 into minor units, so a price of 12.5 is sent as 1250.
                detailsJson.put("final_price", variant.price * 100)
                if (!TextUtils.isEmpty(item.product.productHandle)) {
                    detailsJson.put("handle", item.product.productHandle)
                }else{
                    detailsJson.put("handle","")
                }
                // Image falls back from the variant's first image to the product's first image,
                // then to an empty string, so the image key is always present.
                if (variant.imageInfoArrayList != null && variant.imageInfoArrayList.size > 0) {
                    detailsJson.put("image", variant.imageInfoArrayList.get(0).src)
                } else if (item.product.imageInfoList != null && item.product.imageInfoList.size > 0) {
                    detailsJson.put("image", item.product.imageInfoList.get(0).src)
                }else{
                    detailsJson.put("image","")
                }
                // properties is added only when the item has at least one custom attribute.
                if (item.customAttributes != null && item.customAttributes.size > 0) {
                    detailsJson.put("properties", localStorage.customAttributesToJson(item.customAttributes))
                }
                itemJson.put("details", detailsJson)
                jsonArray.put(itemJson)
            }
        }
        // An empty cart still sends to_update, as an empty array.
        jsonObject.put("to_update", jsonArray)

        val attributes = JSONObject()
        attributes.put("cart_sync", false)
        attributes.put("channel","plobal_mobile_platform")
        jsonObject.put("attributes",attributes)

        val requestBody = jsonObject.toString().toRequestBody(mediaType)
        okHttpRequest.url(url).method("POST", requestBody)
        okHttpRequest.addHeader("Code-Version", "134")
        okHttpRequest.addHeader("Authorization", "Bearer " + AppConfig.ServerConfig.accessToken)
        okHttpRequest.addHeader("Version-No", "1")


        val okHttpClient = OkHttpClient.Builder()
                .connectTimeout(1, TimeUnit.MINUTES)
                .writeTimeout(1, TimeUnit.MINUTES)
                .readTimeout(1, TimeUnit.MINUTES)
                .build()

        // Nothing is sent until subscription; a null from parseUpdateResponse becomes onError with
        // an empty message.
        return Observable.create { subscriber ->
            try {
                val response = okHttpClient.newCall(okHttpRequest.build()).execute()
                if (response.isSuccessful) {
                    val str = response.body!!.string()
                    val parsed = parseUpdateResponse(str)
                    if (parsed != null) {
                        EventLogger.logEvent("MetafieldsUpdateSuccessResponse", "MetafieldsUpdateSuccessResponse")
                        subscriber.onNext(parsed)
                        subscriber.onComplete()

                    } else {
                        subscriber.onError(Throwable(""))
                    }

                } else {
                    subscriber.onError(Throwable(""))
                }
            } catch (e: Exception) {
                e.printStackTrace()
                subscriber.onError(e)
            }
        }

    }

    fun parseUpdateResponse(response: String): String? {
        try {
            // This event is logged before parsing, so it fires even for replies that later fail or
            // report an error.
            EventLogger.logEvent("MetafieldsUpdateSuccess", "MetafieldsUpdateSuccess")
            val jsonObject = JSONObject(response)
            val error: Int = jsonObject.getInt("error")


            // Only an accepted update persists the incremented version and returns the raw
            // response text.
            if (error == 0) {
                cartPrefs.putInt("cart_syncversion", syncVersion)
                EventLogger.logValue("current_cart_version", error.toString() + "," + syncVersion)


                return response

            } else {
                // On rejection, latest_version (0 when null) and the server's cart go to
                // CartSyncHelper, and its result is emitted as a success. A missing
                // latest_data_in_cart or cart throws and yields null.
                val latestActivity = if (!jsonObject.isNull("latest_version")) jsonObject.getInt("latest_version") else 0
                val jsonData = jsonObject.getJSONObject("latest_data_in_cart")
                val cartJSONArray = jsonData.getJSONArray("cart")
                return CartSyncHelper.buildCartItems(mContext, cartJSONArray, "cart", latestActivity)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
    }
}
