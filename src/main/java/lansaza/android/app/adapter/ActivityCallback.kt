package lansaza.android.app.adapter

import privaza.android.baselib.model.ConfigModel

/**
 * Implemented by the activities that host the app's screens, so a screen can ask its host to
 * switch tabs.
 */
interface ActivityCallback {
    /**
     * Shows the tab of the feature id [tab] (a config_shop_* value); [action] says why.
     */
    fun navigateToTab(tab: String, action: String?)

    /**
     * Opens the shop's feature [appFeatureId] (one of its configuration's app_features), asked
     * for from the screen [source].
     */
    fun openFeature(appFeatureId: String, source: String, model: ConfigModel)

    /**
     * Tells the host what came of its screen's work: [tag] names the page, [value] the outcome
     * (the order confirmation's payment success or failure). Hosts without such a page ignore it.
     */
    fun onAction(tag: String, value: String) {
    }
}
