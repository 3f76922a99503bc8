package lansaza.android.app.adapter

/**
 * Implemented by the activities that host the app's screens, so a screen can ask its host to
 * switch tabs.
 */
interface ActivityCallback {
    /**
     * Shows the tab of the feature id [tab] (a config_shop_* value); [action] says why.
     */
    fun navigateToTab(tab: String, action: String?)
}
