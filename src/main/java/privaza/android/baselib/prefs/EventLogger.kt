package privaza.android.baselib.prefs

/**
 * The app's diagnostic event log: named events and the values they carry, written to the log.
 */
object EventLogger {

    private const val TAG = "EventLogger"

    @JvmStatic
    fun logEvent(name: String, description: String) {
        // Both kinds of entry go to the debug log under this one tag.
        Logger.log(TAG, "$name: $description")
    }

    @JvmStatic
    fun logValue(key: String, value: String) {
        Logger.log(TAG, "$key = $value")
    }
}
