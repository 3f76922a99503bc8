/*
 * Fetches the server's copy of the customer's cart and its version, and rebuilds the local cart
 * through CartSyncHelper only when that version differs from the one last stored. fetchMetafields
 * posts the store and customer identifiers and defers the blocking call until subscription.
 * parseCartSync compares versions against the cart_syncversion key that CartMetafieldsUpdater
 * writes. A null from parseCartSync reaches subscribers as onError, whether the versions match,
 * the server reports an error or parsing fails. So from the stream alone an up-to-date cart cannot
 * be told apart from a failure.
 */
package ecommerce.plobalapps.shopify.api.cart

import android.content.Context
import ecommerce.plobalapps.shopify.common.SDKUtility
import io.reactivex.Observable
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import privaza.android.baselib.prefs.AnalyticsTracker
import privaza.android.baselib.prefs.AppConfig
import privaza.android.baselib.prefs.SecurePrefs
import java.util.concurrent.TimeUnit

/**
 * source_screen is passed unchanged to CartSyncHelper.buildCartItems.
 */
class CartSyncFetcher(private val mContext: Context, private val source_screen: String) {


    private val functions: AnalyticsTracker = AnalyticsTracker.getInstanceOfPlobalFunctions(mContext)

    fun fetchMetafields(): Observable<String> {

        val mediaType = "application/json; charset=utf-8".toMediaTypeOrNull()
        val okHttpRequest = Request.Builder()
        val url = AppConfig.ServerConfig.baseUrl + "api/mobile/get_metafields"
        val jsonObject = JSONObject()
        jsonObject.put("store_url", AppConfig.clientBasicInfo.myshopify_domain)
        jsonObject.put("customer_id", SDKUtility.getCustomer().id)
        val requestBody = jsonObject.toString().toRequestBody(mediaType)
        okHttpRequest.url(url).method("POST", requestBody)
        okHttpRequest.addHeader("Code-Version", "134")
        okHttpRequest.addHeader("Authorization", "Bearer " + AppConfig.ServerConfig.accessToken)
        okHttpRequest.addHeader("Version-No", "1")


        val okHttpClient = OkHttpClient.Builder()
                .connectTimeout(2, TimeUnit.MINUTES)
                .writeTimeout(2, TimeUnit.MINUTES)
                .readTimeout(2, TimeUnit.MINUTES)
                .build()

        return Observable.create { subscriber ->
            try {
                val response = okHttpClient.newCall(okHttpRequest.build()).execute()
                if (response.isSuccessful) {
                    val str = response.body!!.string()
                    val parsed = parseCartSync(str)
                    if (parsed != null) {
                        subscriber.onNext(parsed)
                        subscriber.onComplete()
                    } else {
                        subscriber.onError(Throwable(""))
                    }

                } else {
                    // Closes the unread response on the failure path; the success path consumes
                    // and closes the body through string().
                    response.close()
                    subscriber.onError(Throwable(""))
                }
            } catch (e: Exception) {
                e.printStackTrace()
                subscriber.onError(e)
            }
        }
    }

    fun parseCartSync(response: String): String? {
        try {
            val jsonObject = JSONObject(response)
            val error: Int = jsonObject.getInt("error")
            val packageName = mContext.packageName
            val sConfig = SecurePrefs(mContext, packageName)
            if (error == 0) {
                val lastKnownVersion = sConfig.getInt("cart_syncversion", 0)
                val dataJson = jsonObject.getJSONObject("data")
                val serverVersion = dataJson.getInt("version")
                // Equal versions, such as stored 5 and server 5, return null and leave the local
                // cart as it is.
                if (serverVersion == lastKnownVersion) {
                    //same version no need to update
                    sConfig.putInt("cart_syncversion", serverVersion)
                    return null
                } else if (serverVersion != lastKnownVersion) {
                    // A reply without a cart array is treated as an empty cart, so buildCartItems
                    // still runs with the new server version.
                    var cartItemArr = JSONArray()
                    if (dataJson.has("cart")) {
                        cartItemArr = dataJson.getJSONArray("cart")
                    }
                    return CartSyncHelper.buildCartItems(mContext, cartItemArr, source_screen, serverVersion)
                }
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }
        // A nonzero error and any parsing exception fall through to null.
        return null
    }
}
