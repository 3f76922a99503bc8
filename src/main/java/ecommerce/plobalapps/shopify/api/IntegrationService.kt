package ecommerce.plobalapps.shopify.api

import io.reactivex.Observable
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** Requests to the shop's integrations. */
object IntegrationService {

    /**
     * One client is shared by all requests.
     */
    private val client = OkHttpClient()

    /** Posts [body] as JSON to [url]; the answer is JSON. */
    class PostRequest(private val url: String, private val body: JSONObject) {
        // Nothing is sent until subscription, and each subscriber posts again; the call blocks the
        // subscribing thread.
        fun asObservable(): Observable<JSONObject> = Observable.fromCallable {
            val request = Request.Builder().url(url).post(body.toString().toRequestBody("application/json".toMediaTypeOrNull())).build()
            // The status code is not checked, so an error body is parsed too; a non-JSON body
            // becomes onError.
            client.newCall(request).execute().use { JSONObject(it.body!!.string()) }
        }
    }
}
