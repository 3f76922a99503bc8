package lansaza.android.app

import android.app.Activity
import android.app.Application
import ecommerce.privaza.shopify.apirequest.TextGetRequest
import io.reactivex.schedulers.Schedulers
import org.json.JSONObject
import privaza.android.baselib.prefs.AppConfig
import privaza.android.baselib.prefs.Logger
import privaza.android.baselib.prefs.SecurePrefs

/**
 * The application: points the app at its platform backend and loads the shop's configuration from
 * it at start, keeping each entry in SecurePrefs under its key.
 */
open class MyApplication : Application() {

    lateinit var prefs: SecurePrefs

    override fun onCreate() {
        super.onCreate()
        // Set first, so getInstance works for everything onCreate starts; before this it throws.
        instance = this
        prefs = SecurePrefs(this, packageName)
        // Set before loadShopConfig, whose request is built from it.
        AppConfig.ServerConfig.baseUrl = getString(R.string.platform_base_url)
        loadShopConfig()
    }

    private fun loadShopConfig() {
        // Runs on an IO thread, so saveShopConfig does too; a failed request or unparsable answer
        // is only logged.
        TextGetRequest(AppConfig.ServerConfig.baseUrl + "api/mobile/config").get()
            .subscribeOn(Schedulers.io())
            .subscribe({ saveShopConfig(JSONObject(it)) }, { Logger.log(TAG, "shop configuration not loaded: " + it.message) })
    }

    /**
     * Stores each entry of the configuration: flags as booleans, everything else as its text; takes
     * the shop's domain, the cart sync switch and the recommendation service's endpoint and token
     * from it; the home's menu type is also kept in the session's settings.
     */
    fun saveShopConfig(config: JSONObject) {
        AppConfig.clientBasicInfo.menu_type = config.optString("menu_type")
        AppConfig.clientBasicInfo.myshopify_domain = config.optString("shop_url")
        // Each key is kept under its own name: numbers as text, nested objects and arrays as their
        // JSON.
        for (key in config.keys()) {
            when (val value = config.get(key)) {
                is Boolean -> prefs.putBoolean(key, value)
                else -> prefs.putString(key, value.toString())
            }
        }
        // A missing flag reads as false.
        AppConfig.CartState.isCartSyncEnabled = config.optBoolean("cart_sync")
        AppConfig.limespot.isEnabled = config.optBoolean("limespot")
        config.optJSONObject("recommendation_api")?.let {
            // getString throws when url or token is missing; by then every entry is already
            // stored, and a missing token leaves the new url set.
            AppConfig.ApiParams.url = it.getString("url")
            AppConfig.ApiParams.tokenParam = it.getString("token")
        }
    }

    fun isLoggedIn(activity: Activity?): Boolean {
        // False until the login flag has been stored.
        return prefs.getBoolean(getString(R.string.is_user_loged_in), false)
    }

    /**
     * True where the shop has customer accounts turned off, so no screen asks the user to sign in.
     */
    fun shouldSkipLogin(activity: Activity): Boolean {
        // A logged-in user never skips; until the configuration has stored customer_accounts this
        // is false.
        return !isLoggedIn(activity) && "disabled".equals(prefs.getString("customer_accounts", ""), ignoreCase = true)
    }

    companion object {
        private const val TAG = "MyApplication"
        private lateinit var instance: MyApplication

        @JvmStatic
        fun getInstance(): MyApplication = instance
    }
}
