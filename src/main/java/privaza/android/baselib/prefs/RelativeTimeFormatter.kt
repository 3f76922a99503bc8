package privaza.android.baselib.prefs

import android.content.Context
import android.text.format.DateUtils

/**
 * Formats the values the app shows.
 */
class RelativeTimeFormatter private constructor() {

    /**
     * A time in epoch seconds, as the span from now ("5 minutes ago", "2 days ago").
     */
    fun format(context: Context, value: String): String {
        // Epoch seconds times 1000 gives milliseconds. A value that is not a number throws
        // NumberFormatException. Minutes are the finest unit shown.
        return DateUtils.getRelativeTimeSpanString(value.toLong() * 1000, System.currentTimeMillis(),
            DateUtils.MINUTE_IN_MILLIS).toString()
    }

    companion object {
        private val instance = RelativeTimeFormatter()

        @JvmStatic
        fun getInstance(): RelativeTimeFormatter = instance
    }
}
