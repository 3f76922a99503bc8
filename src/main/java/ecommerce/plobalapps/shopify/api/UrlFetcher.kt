package ecommerce.plobalapps.shopify.api

import android.content.Context
import io.a.d_2
import okhttp3.OkHttpClient
import okhttp3.Request
import privaza.android.baselib.prefs.ApiCredentials
import privaza.android.baselib.prefs.AppConfig
import java.util.concurrent.TimeUnit

class UrlFetcher(private var url: String,
                 private val context: Context) {


    fun fetch(): d_2<String> {
        val okHttpClient = OkHttpClient.Builder()
                .connectTimeout(1, TimeUnit.MINUTES)
                .writeTimeout(1, TimeUnit.MINUTES)
                .readTimeout(1, TimeUnit.MINUTES)
                .build()

        val request = Request.Builder()
                .url(url).get()
                .addHeader("content-type", "application/json")
                .addHeader("api-key", ApiCredentials.api_key)
                .addHeader("app-id", ApiCredentials.app_id)
                .addHeader("x-plobal-shop-url", AppConfig.clientBasicInfo.myshopify_domain)
                .addHeader("Version-No", "1")
                .addHeader("Platform", "ANDROID")
                .addHeader("Code-Version", "134").build()

        return d_2.a { subscriber ->
            try {
                val response = okHttpClient.newCall(request).execute()
                if (response.isSuccessful) {
                    val str = response.body!!.string()
                    val parsed = parseResponse(str)
                    if (parsed != null) {
                        subscriber.a(parsed)
                    } else {
                        subscriber.a(Throwable(""))
                    }

                } else {
                    subscriber.a(Throwable(""))
                }
            } catch (e: Exception) {
                e.printStackTrace()
                subscriber.a(e)
            }
        }
    }

    fun parseResponse(response: String): String? {
        return response
    }

}
