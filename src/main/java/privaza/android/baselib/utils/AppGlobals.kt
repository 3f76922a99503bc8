package privaza.android.baselib.utils

/**
 * State held in memory for the app's session.
 */
object AppGlobals {
    /** Notifications not yet seen in the inbox. */
    var unreadNotificationCount: Int = 0
}
