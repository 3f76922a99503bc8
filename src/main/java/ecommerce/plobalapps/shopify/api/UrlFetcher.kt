/*
 * Performs an authenticated GET of the given URL and emits the raw response body as a string. The
 * client and request are built when fetch is called, but the blocking call runs only when the
 * returned Observable is subscribed, on the subscribing thread. A non-2xx status or an I/O error
 * ends the stream with onError.
 */
package ecommerce.plobalapps.shopify.api

import android.content.Context
import io.reactivex.Observable
import okhttp3.OkHttpClient
import okhttp3.Request
import privaza.android.baselib.prefs.ApiCredentials
import privaza.android.baselib.prefs.AppConfig
import java.util.concurrent.TimeUnit

class UrlFetcher(private var url: String,
                 private val context: Context) {


    fun fetch(): Observable<String> {
        val okHttpClient = OkHttpClient.Builder()
                .connectTimeout(1, TimeUnit.MINUTES)
                .writeTimeout(1, TimeUnit.MINUTES)
                .readTimeout(1, TimeUnit.MINUTES)
                .build()

        // Credentials and shop domain are read from ApiCredentials and AppConfig at this moment,
        // so they must be set before fetch is called.
        val request = Request.Builder()
                .url(url).get()
                .addHeader("content-type", "application/json")
                .addHeader("api-key", ApiCredentials.api_key)
                .addHeader("app-id", ApiCredentials.app_id)
                .addHeader("x-plobal-shop-url", AppConfig.clientBasicInfo.myshopify_domain)
                .addHeader("Version-No", "1")
                .addHeader("Platform", "ANDROID")
                .addHeader("Code-Version", "134").build()

        return Observable.create { subscriber ->
            try {
                val response = okHttpClient.newCall(request).execute()
                if (response.isSuccessful) {
                    val str = response.body!!.string()
                    val parsed = parseResponse(str)
                    if (parsed != null) {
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

    /**
     * Returns the body unchanged, so subscribers receive the exact response text.
     */
    fun parseResponse(response: String): String? {
        return response
    }

}
