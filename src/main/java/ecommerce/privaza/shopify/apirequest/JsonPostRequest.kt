/*
 * Sends a JSON body by HTTP POST and hands the response text back through an RxJava Observable.
 * post() builds the request and client right away, but the blocking network call runs only when
 * something subscribes, on the subscribing thread. A successful status whose body passes
 * checkResponse yields one onNext then onComplete. A failing status, a null from checkResponse, or
 * any exception ends the stream with onError instead.
 */
package ecommerce.privaza.shopify.apirequest

import io.reactivex.Observable
import io.reactivex.ObservableOnSubscribe
import java.net.URL
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONObject
import privaza.android.baselib.prefs.AppConfig
import privaza.android.baselib.prefs.ApiCredentials

class JsonPostRequest(
    private val url: String,
    private val jsonObject: JSONObject,
    private val headerJSONObject: JSONObject
) {

    fun post(): Observable<String> {
        val MEDIA_TYPE =
            "application/json; charset=utf-8".toMediaTypeOrNull()

        val requestBuilder = Request.Builder().url(
            url
        ).method(
            "POST",
            RequestBody.create(MEDIA_TYPE, jsonObject.toString())
        )
        // Fixed headers go on first. addHeader appends rather than replaces, so a caller header
        // with the same name is sent alongside these.
        requestBuilder?.addHeader("x-plobal-shop-url", AppConfig.clientBasicInfo.myshopify_domain)
        requestBuilder?.addHeader("Code-Version", "134")
        val host = URL(url).host
        // Credentials are only sent to the platform's own hosts
        if (host.contains("apps-platform.example")) {
            requestBuilder?.addHeader("Api-Key", ApiCredentials.api_key)
            requestBuilder?.addHeader("App-Id", ApiCredentials.app_id)
        }

        if (headerJSONObject.length() > 0) {
            // Values are read with getString, so a number or boolean is sent as its text form; for
            // example, 5 becomes "5".
            headerJSONObject.keys().forEach {
                val value = headerJSONObject.getString(it)
                requestBuilder?.addHeader(it, value)
            }
        }
        requestBuilder?.addHeader("Platform", "ANDROID")

        // A new client is built on every post() call. A stalled connect, write or read can each
        // take up to two minutes before the stream errors.
        val httpClient = OkHttpClient.Builder()
            .connectTimeout(2, TimeUnit.MINUTES)
            .writeTimeout(2, TimeUnit.MINUTES)
            .readTimeout(2, TimeUnit.MINUTES)
            .build()

        return Observable.create(ObservableOnSubscribe<String> { emitter ->
            try {
                val response = httpClient.newCall(requestBuilder.build()).execute()
                var resp = false
                if (response.isSuccessful) {
                    val str = response.body!!.string()
                    val jsonObject = checkResponse(str)
                    if (jsonObject != null) {
                        emitter.onNext(jsonObject)
                        emitter.onComplete()
                        resp = true
                    }
                }
                // The body string has already been read, so closing here releases the connection
                // whether or not a value was emitted.
                response.close()
                if (!resp)
                    emitter.onError(Throwable(""))
            } catch (ex: Exception) {
                ex.printStackTrace()
                emitter.onError(ex)
            }
        })
    }

    fun checkResponse(response: String): String? {
        return response
    }

}
