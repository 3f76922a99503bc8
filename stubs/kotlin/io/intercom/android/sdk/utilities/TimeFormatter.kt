// Stand-in for io.intercom.android.sdk.utilities.TimeFormatter of the Intercom Android SDK
// (the served 17.4.7 one has no getAbsoluteDate); only the member callers call.
package io.intercom.android.sdk.utilities

import android.content.Context
import android.text.format.DateUtils
import java.util.concurrent.TimeUnit

class TimeFormatter(private val context: Context) {

    /** The calendar date of [timestamp] (seconds since the epoch) in the device's locale, e.g. "March 4, 2021". */
    fun getAbsoluteDate(timestamp: Long): String = DateUtils.formatDateTime(
        context, TimeUnit.SECONDS.toMillis(timestamp), DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_YEAR
    )
}
