package privaza.android.baselib.prefs

import android.content.Context

/**
 * Reports an error the app caught: logs it and sends it as an "app_error" event (app id, where it
 * happened, the message) to the platform backend, when execute() is called.
 */
class ErrorReporter(
    private val context: Context?,
    private val exception: Exception,
    private val appId: String,
    private val detail: String,
    private val source: String?
) {

    fun execute() {
        Logger.log("ErrorReporter", "$source: ${exception.message}")
        // The log line is written even without a context; only the analytics event needs one, so a
        // null context skips it.
        context ?: return
        AnalyticsTracker.getInstance(context).trackEvent(
            "app_error",
            mapOf("app_id" to appId, "source" to source, "detail" to detail, "message" to exception.toString())
        )
    }
}
