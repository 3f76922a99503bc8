package ecommerce.privaza.shopify.apirequest

import io.a.d_2
import io.a.f_2
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

class TextGetRequest(private val url: String) {


    /**
     * Each call builds a new client with one-minute connect, write and read timeouts.
     */
    fun get2(): d_2<String> {
        val client = OkHttpClient.Builder()
            .connectTimeout(1, TimeUnit.MINUTES)
            .writeTimeout(1, TimeUnit.MINUTES)
            .readTimeout(1, TimeUnit.MINUTES)
            .build()

        val request = Request.Builder().url(url).get().build()

        // execute() blocks, so this lambda must not run on the main thread. A non-2xx status
        // yields a Throwable with an empty message.
        return d_2.a(f_2<String> { emitter ->
            try {
                val response = client.newCall(request).execute()
                var resp = false
                if (response.isSuccessful) {
                    response.body!!.apply {
                        val checkedResponse = checkResponse(this.string())
                        checkedResponse?.apply {
                            resp = true
                            emitter.a(this)
                        }
                    }
                }
                if (!resp)
                    emitter.a(Throwable(""))

            } catch (ex: Exception) {
                ex.printStackTrace()
                emitter.a(ex)
            }
        })
    }

    fun checkResponse(response: String): String? {
        return response
    }
}
