package ecommerce.plobalapps.shopify.common

import android.content.Context
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import privaza.android.baselib.prefs.AppConfig
import privaza.android.baselib.prefs.Logger

/**
 * Logs the app's user events and sends each to the platform backend's event log.
 */
class PAEventLogger private constructor() {

    fun sendInAppUpdateClickedEvent(context: Context, source: String, code: Long) {
        send(context, JSONObject().put("event", "in_app_update_clicked").put("source", source).put("code", code))
    }

    fun setUsersNotification(context: Context, enabled: Boolean) {
        send(context, JSONObject().put("event", "push_notifications").put("enabled", enabled))
    }

    fun sendFeatureLinkedEvent(context: Context, appFeatureId: String, featureName: String, sourceScreen: String) {
        send(context, JSONObject().put("event", "feature_linked").put("app_feature_id", appFeatureId)
            .put("feature_name", featureName).put("source", sourceScreen))
    }

    private fun send(context: Context, event: JSONObject) {
        event.put("package", context.packageName)
        Logger.log(TAG, event.toString())
        val url = AppConfig.ServerConfig.baseUrl
        if (url.isEmpty()) return
        Thread {
            try {
                val request = Request.Builder().url(url + "api/mobile/events")
                    .post(event.toString().toRequestBody("application/json".toMediaTypeOrNull())).build()
                client.newCall(request).execute().close()
            } catch (e: Exception) {
                Logger.log(TAG, "event not sent: " + e.message)
            }
        }.start()
    }

    companion object {
        private const val TAG = "PAEventLogger"
        private val client = OkHttpClient()
        private val instance = PAEventLogger()

        @JvmStatic
        fun getInstance(context: Context): PAEventLogger = instance
    }
}
