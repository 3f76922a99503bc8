package ecommerce.plobalapps.shopify.api

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import privaza.android.baselib.prefs.Logger

/**
 * Asks the store script at url which price rules hold the discount code in request.
 */
class DiscountMatcher(private val context: Context, private val request: JSONObject, private val url: String) {

    /** The script's answer; an empty object when it could not be had. */
    suspend fun match(): JSONObject = withContext(Dispatchers.IO) {
        // Network errors, bad JSON and error statuses all give an empty object, so callers cannot
        // tell failure from an empty answer.
        try {
            val call = Request.Builder().url(url)
                .post(request.toString().toRequestBody("application/json".toMediaTypeOrNull())).build()
            // A new client is built for every call; use closes the response.
            OkHttpClient().newCall(call).execute().use { response ->
                if (response.isSuccessful) JSONObject(response.body!!.string()) else JSONObject()
            }
        } catch (e: Exception) {
            Logger.log("DiscountMatcher", "no answer from the store script: " + e.message)
            JSONObject()
        }
    }
}
