/*
 * Fetches a URL with a plain GET and emits the body text through an RxJava Observable, running the
 * blocking call only on subscription. A successful status with a non-null checkResponse result
 * gives one onNext then onComplete. Otherwise the stream ends with an error, which is dropped if
 * the subscriber has already disposed.
 */
package ecommerce.privaza.shopify.apirequest

import io.reactivex.Observable
import io.reactivex.ObservableOnSubscribe
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

class TextGetRequest(private val url: String) {


    fun get(): Observable<String> {
        // Connect, write and read each time out after one minute, and a fresh client is built on
        // every get() call.
        val client = OkHttpClient.Builder()
            .connectTimeout(1, TimeUnit.MINUTES)
            .writeTimeout(1, TimeUnit.MINUTES)
            .readTimeout(1, TimeUnit.MINUTES)
            .build()

        val request = Request.Builder().url(url).get().build()

        return Observable.create(ObservableOnSubscribe<String> { emitter ->
            try {
                val response = client.newCall(request).execute()
                var resp = false
                if (response.isSuccessful) {
                    response.body!!.apply {
                        val checkedResponse = checkResponse(this.string())
                        checkedResponse?.apply {
                            resp = true
                            emitter.onNext(this)
                            emitter.onComplete()
                        }
                    }
                }
                response.close()
                // tryOnError: a request disposed on the way (its screen gone) has no one to tell.
                if (!resp)
                    emitter.tryOnError(Throwable(""))

            } catch (ex: Exception) {
                ex.printStackTrace()
                emitter.tryOnError(ex)
            }
        })
    }

    fun checkResponse(response: String): String? {
        return response
    }
}
