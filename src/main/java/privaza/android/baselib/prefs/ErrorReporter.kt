package privaza.android.baselib.prefs

import android.content.Context

/**
 * Reports a caught error: [execute] logs it with its category, subcategory and the class it came
 * from.
 */
class ErrorReporter(
    private val context: Context?,
    private val error: Exception,
    private val category: String,
    private val subcategory: String,
    private val source: String?
) {
    fun execute() {
        Logger.log(TAG, "$category/$subcategory in $source (${context?.packageName}): $error")
    }

    companion object {
        private const val TAG = "ErrorReporter"
    }
}
