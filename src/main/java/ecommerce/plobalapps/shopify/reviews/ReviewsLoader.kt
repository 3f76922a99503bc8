/*
 * Loads one page of product reviews from the base URL stored in SecurePrefs and delivers it as a
 * DataPassingModel through an Observable. fetchReviews builds the GET request, and executeRequest
 * runs it on subscription and parses the reply. The access token saved by ReviewSubmitter under
 * "access_token" is appended to the query. Each result carries the review totals and either the
 * next page number or an end-of-list flag.
 */
package ecommerce.plobalapps.shopify.reviews

import android.content.Context

import io.reactivex.Observable
import io.reactivex.ObservableEmitter

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONObject

import privaza.android.baselib.model.integrations.DataPassingModel
import privaza.android.baselib.model.integrations.ReviewlistModel
import privaza.android.baselib.prefs.AppConfig
import privaza.android.baselib.prefs.SecurePrefs

class ReviewsLoader(
        private val productId: String,
        private val page: Int,
        private val perPage: Int,
        private val context: Context,
        private val integration: String
) {

    /**
     * The request is fixed when this is called, and each subscription re-sends it.
     */
    fun fetchReviews(): Observable<DataPassingModel> {
        val preferences = SecurePrefs(context, context.packageName)
        // For example, page 2, perPage 10 and productId 123 give
        // baseUrl?page=2&per_page=10&product_id=123&access_token=<stored token>. The values are
        // concatenated as they are, and a missing token leaves the access_token value empty.
        val url = preferences.getString(AppConfig.UrlParams.baseUrl, "") + "?page=" + page + "&per_page=" + perPage +
                "&product_id=" + productId + "&access_token=" + preferences.getString("access_token", "")
        // These timeouts are one minute, half those of the review submitter.
        val client = OkHttpClient.Builder()
                .connectTimeout(1, TimeUnit.MINUTES)
                .writeTimeout(1, TimeUnit.MINUTES)
                .readTimeout(1, TimeUnit.MINUTES)
                .build()
        val request = Request.Builder()
                .url(url)
                .get()
                .addHeader("x-plobal-shop-url", AppConfig.clientBasicInfo.myshopify_domain)
                .addHeader("x-plobal-integration", integration)
                .build()
        val apiLoader = this
        return Observable.create<DataPassingModel> {
            executeRequest(client, request, apiLoader, it)
        }
    }

    fun processResponse(response: DataPassingModel): DataPassingModel {
        return response
    }

    /**
     * Any missing field in the reply makes the JSON getters throw, so a partial response ends in
     * onError instead of a partly filled model.
     */
    private fun executeRequest(client: OkHttpClient, request: Request, loader: ReviewsLoader, subscriber: ObservableEmitter<DataPassingModel>) {
        try {
            val response = client.newCall(request).execute()
            if (response.isSuccessful) {
                val json = response.body!!.string()
                val dataPassingModel = DataPassingModel()
                val reviewListModels = ArrayList<ReviewlistModel>()
                val dataObject = JSONObject(json).getJSONObject("response")
                val reviews = dataObject.getJSONArray("reviews")
                val bottomLine = dataObject.getJSONObject("bottomline")
                // Totals come from bottomline on every page, including an empty one.
                dataPassingModel.setTotalreview(bottomLine.getInt("total_review"))
                dataPassingModel.setAvgreview(bottomLine.getDouble("average_score"))
                (0 until reviews.length()).map { reviews.getJSONObject(it) }.forEach {
                    val id = it.getString("id")
                    val score = it.getInt("score")
                    val votesup = it.getInt("votes_up")
                    val votesdown = it.getInt("votes_down")
                    val content = it.getString("content")
                    val title = it.getString("title")
                    val createdat = it.getString("created_at")
                    val product_id = it.getString("product_id")
                    val user = it.getJSONObject("user")
                    val displayName = user.getString("display_name")
                    reviewListModels.add(ReviewlistModel(
                            id, score, votesup, votesdown, content, title, createdat, product_id, displayName))
                }
                // An empty page marks the end of the review list
                if (reviewListModels.size > 0) {
                    // The caller is expected to request page + 1 next, for example 3 after loading
                    // page 2.
                    dataPassingModel.setPagebumber(page + 1)
                    dataPassingModel.setReviewlistModels(reviewListModels)
                } else {
                    // On an empty page no page number or list is set, only the end flag.
                    dataPassingModel.setIs_end(true)
                }
                // processResponse hands the model back unchanged.
                val model = loader.processResponse(dataPassingModel)
                if (model != null) {
                    subscriber.onNext(model)
                    subscriber.onComplete()
                } else {
                    subscriber.onError(Throwable(""))
                }
            } else {
                // The unread response is closed before the error is emitted, so its connection is
                // released.
                response.close()
                subscriber.onError(Throwable(""))
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
            subscriber.onError(ex)
        }
    }
}
