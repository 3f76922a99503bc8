/*
 * Posts a product review as JSON to the base URL stored in SecurePrefs and reports the outcome
 * through an Observable<Boolean>. submitReview assembles the body, headers and client eagerly, and
 * executeSubmit performs the blocking call once the Observable is subscribed. After a successful
 * reply, the access_token found in the response body is saved back into the same preferences.
 */
package ecommerce.plobalapps.shopify.reviews

import android.content.Context

import io.reactivex.Observable
import io.reactivex.ObservableEmitter

import java.util.concurrent.TimeUnit

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

import org.json.JSONObject

import privaza.android.baselib.model.integrations.ReviewWriteModel
import privaza.android.baselib.prefs.AppConfig
import privaza.android.baselib.prefs.SecurePrefs

class ReviewSubmitter(
        private val reviewWriteModel: ReviewWriteModel,
        private val context: Context,
        private val integration: String
) {

    /**
     * Fields are copied from reviewWriteModel, with the shop domain from AppConfig added as
     * "domain".
     */
    fun submitReview(): Observable<Boolean> {
        val jsonObject = JSONObject()
        val preferences = SecurePrefs(context, context.packageName)
        // With no stored base URL the URL is empty, so Request.Builder.url throws when this method
        // runs, before any Observable is returned.
        val url = preferences.getString(AppConfig.UrlParams.baseUrl, "") ?: ""
        val mediaType = "application/json; charset=utf-8".toMediaTypeOrNull()
        try {
            jsonObject.put("domain", AppConfig.clientBasicInfo.myshopify_domain)
            jsonObject.put("sku", reviewWriteModel.sku)
            jsonObject.put("product_title", reviewWriteModel.product_title)
            jsonObject.put("product_description", reviewWriteModel.product_description)
            jsonObject.put("product_url", reviewWriteModel.product_url)
            jsonObject.put("product_image_url", reviewWriteModel.product_image_url)
            jsonObject.put("email", reviewWriteModel.email)
            jsonObject.put("display_name", reviewWriteModel.display_name)
            jsonObject.put("review_content", reviewWriteModel.review_content)
            jsonObject.put("review_title", reviewWriteModel.review_title)
            jsonObject.put("review_score", reviewWriteModel.review_score.toInt())
        } catch (e: Exception) {
        }

        // The shop domain and integration name travel as headers as well as in the body.
        val builder = Request.Builder().addHeader("x-plobal-shop-url", AppConfig.clientBasicInfo.myshopify_domain)
                .addHeader("x-plobal-integration", integration)
        val requestBody = RequestBody.create(mediaType, jsonObject.toString())
        builder.url(url)
                .method("POST", requestBody)
        val client = OkHttpClient.Builder()
                .connectTimeout(2, TimeUnit.MINUTES)
                .writeTimeout(2, TimeUnit.MINUTES)
                .readTimeout(2, TimeUnit.MINUTES)
                .build()
        val submitter = this
        // Each subscription sends the review again, because the call runs inside the create block.
        return Observable.create<Boolean> {
            executeSubmit(client, builder, preferences, submitter, it)
        }
    }

    /**
     * Returns its argument, so a successful call always emits true.
     */
    fun wrapResult(boolean: Boolean): Boolean? {
        try {
            return boolean
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
    }

    /**
     * Emits true and completes on a 2xx reply that has an access_token; any other status or any
     * exception becomes onError.
     */
    private fun executeSubmit(client: OkHttpClient, request: Request.Builder, preferences: SecurePrefs, submitter: ReviewSubmitter, subscriber: ObservableEmitter<Boolean>) {
        try {
            val response = client.newCall(request.build()).execute()
            if (response.isSuccessful) {
                val json = response.body!!.string()
                // Keep the access token returned with the response
                val accesstoken = JSONObject(json).getString("access_token")
                // getString throws when the key is missing, so a 2xx reply without access_token
                // ends in the catch and is reported as an error.
                if (accesstoken != null) {
                    // ReviewsLoader reads this same "access_token" key when it builds the review
                    // list URL.
                    preferences.putString("access_token", accesstoken)
                }
                val model = submitter.wrapResult(response.isSuccessful)
                if (model != null) {
                    subscriber.onNext(model)
                    subscriber.onComplete()
                } else {
                    subscriber.onError(Throwable(""))
                }
            } else {
                subscriber.onError(Throwable(""))
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
            subscriber.onError(ex)
        }
    }
}
