/*
 * Posts a product JSON object, wrapped under a json_data key, and emits the reply parsed as a
 * JSONObject through an RxJava Observable. The request is prepared when post() is called, while
 * the blocking network call waits for a subscriber. A successful status whose body parses and
 * passes checkResponse gives onNext then onComplete. A failed status, a non-JSON body (which makes
 * the JSONObject constructor throw) or a null from checkResponse ends in onError.
 */
package ecommerce.privaza.shopify.productapi

import io.reactivex.Observable
import io.reactivex.ObservableOnSubscribe
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONObject
import privaza.android.baselib.prefs.AppConfig

class ProductPostRequest(base_Url: String, product_json: JSONObject) {
    private val baseUrl = base_Url
    private val productJson = product_json


    fun post(): Observable<JSONObject> {
        val url = baseUrl
        val MEDIA_TYPE =
            "application/json; charset=utf-8".toMediaTypeOrNull()

        // For example, a product of {"id":1} is sent as {"json_data":{"id":1}}.
        val jsonObjectPass = JSONObject()
        try {
            jsonObjectPass.put("json_data", productJson)
        } catch (e: Exception) {
            e.message
        }

        // Only the shop-url header is set here; this request adds no credential or caller-supplied
        // headers.
        val requestBuilder = Request.Builder().addHeader(
            "x-plobal-shop-url",
            AppConfig.clientBasicInfo.myshopify_domain
        ).url(url)
            .method(
                "POST",
                RequestBody.create(MEDIA_TYPE, jsonObjectPass.toString())
            )

        val httpClient = OkHttpClient.Builder()
            .connectTimeout(2, TimeUnit.MINUTES)
            .writeTimeout(2, TimeUnit.MINUTES)
            .readTimeout(2, TimeUnit.MINUTES)
            .build()

        return Observable.create(ObservableOnSubscribe<JSONObject> { emitter ->
            try {
                val response = httpClient.newCall(requestBuilder.build()).execute()
                var resp = false
                if (response.isSuccessful) {
                    val str = response.body!!.string()
                    val jsonObject = JSONObject(str)
                    if (checkResponse(jsonObject) != null) {
                        emitter.onNext(jsonObject)
                        emitter.onComplete()
                        resp = true
                    }
                }
                if (!resp)
                    emitter.onError(Throwable(""))
            } catch (ex: Exception) {
                ex.printStackTrace()
                emitter.onError(ex)
            }
        })
    }

    fun checkResponse(response: JSONObject): JSONObject? {
        return response
    }
}
