package ecommerce.plobalapps.shopify.tasks

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.Messenger
import ecommerce.plobalapps.shopify.buy3.executors.AppExecutors
import ecommerce.plobalapps.shopify.buy3.requests.OrderDetailsRequest
import ecommerce.plobalapps.shopify.common.SDKUtility
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import privaza.android.baselib.callbacks.TaskCallback
import privaza.android.baselib.prefs.AppConfig
import privaza.android.baselib.prefs.Logger

/**
 * Asks the platform whether the checkout being paid (AppConfig.checkoutId) was paid, and which
 * order it became. The callback gets, on the main thread, the platform's answer (title, order_id,
 * message), or its refusal as JSON when the checkout has no order, or the error. Unless
 * [statusOnly], the paid checkout is also fetched as the completed one (lines, totals, shipping,
 * address and order): it becomes SDKUtility's new checkout and stays its old one, the completed
 * checkout, once the new one is cleared; the order's id and name are kept too. [body] holds more
 * fields for the request; [tag] names the screen in the log.
 */
class ApiTask(
    requestCode: Int,
    messenger: Messenger?,
    private val context: Context?,
    private val body: JSONObject?,
    private val statusOnly: Boolean,
    private val tag: String,
    private val callback: TaskCallback
) {

    fun execute() {
        // Rebuilt from text so adding checkout_id leaves the caller's body untouched; it replaces
        // any checkout_id the body had.
        val request = JSONObject(body?.toString() ?: "{}").put("checkout_id", AppConfig.checkoutId)
        val url = AppConfig.ServerConfig.baseUrl + "api/mobile/checkout/status"
        val main = Handler(Looper.getMainLooper())
        // The request and the checkout fetch run on this thread; every callback is posted to the
        // main thread.
        Thread {
            try {
                val call = Request.Builder().url(url).post(request.toString().toRequestBody("application/json".toMediaTypeOrNull())).build()
                client.newCall(call).execute().use { response ->
                    val answer = JSONObject(response.body!!.string())
                    // An error status passes the parsed refusal to onTaskFailed and fetches no
                    // checkout; a body that is not JSON throws and fails with the exception
                    // instead.
                    if (!response.isSuccessful) {
                        main.post { callback.onTaskFailed(answer) }
                        return@Thread
                    }
                    val orderId = answer.optString("order")
                    // context!! throws when context is null and the checkout is wanted; the catch
                    // below reports it as a failure.
                    val checkout = if (statusOnly) null
                        else OrderDetailsRequest(AppExecutors.getInstance(), SDKUtility.graphClient(), context!!, tag).fetchCheckout(orderId)
                    main.post {
                        // SDKUtility is updated on the main thread before the callback runs, so
                        // the callback already sees the completed checkout.
                        if (checkout != null) {
                            val sdkUtility = SDKUtility.getInstance(context)
                            sdkUtility.checkoutNew = checkout
                            sdkUtility.checkoutOld = checkout
                            sdkUtility.orderId = orderId
                            // orderId comes from "order", orderName from "order_id".
                            sdkUtility.orderName = answer.optString("order_id")
                        }
                        callback.onTaskCompleted(answer)
                    }
                }
            } catch (e: Exception) {
                Logger.log(tag, "checkout ${request.optString("checkout_id")} not looked up: ${e.message}")
                main.post { callback.onTaskFailed(e) }
            }
        }.start()
    }

    companion object {
        /**
         * One client for all tasks, so they share its connection pool.
         */
        private val client = OkHttpClient()
    }
}
