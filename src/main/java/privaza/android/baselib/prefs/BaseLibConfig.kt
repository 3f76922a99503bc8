package privaza.android.baselib.prefs

/** The library's settings: the native checkout's version (NULLABLE: the one-page checkout). */
object BaseLibConfig {
    /**
     * Null selects the one-page checkout.
     */
    var checkoutVersion: String? = null
}
