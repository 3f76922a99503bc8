package lansaza.android.app.adapter

import android.util.Log

/**
 * Breadcrumb log of what the user did on the app's screens.
 */
object AnalyticsTracker {
    private const val TAG = "Breadcrumb"

    /**
     * Java callers can call AnalyticsTracker.log without going through INSTANCE.
     */
    @JvmStatic
    fun log(message: String) {
        // Written to logcat at info level under "Breadcrumb".
        Log.i(TAG, message)
    }
}
