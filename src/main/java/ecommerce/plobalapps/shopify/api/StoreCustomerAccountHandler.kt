package ecommerce.plobalapps.shopify.api

import android.content.Context
import android.os.Bundle
import org.json.JSONObject
import privaza.android.baselib.prefs.AppConfig
import privaza.android.baselib.prefs.Logger
import privaza.android.baselib.prefs.SecurePrefs

/**
 * Asks the platform backend whether the store's customer accounts are "optional", "required" or
 * "disabled", and keeps the answer where the app reads it ("customer_accounts").
 */
class StoreCustomerAccountHandler(private val context: Context) {

    /** Blocking; REQUEST_STATUS says whether the setting came, customer_accounts holds it. */
    fun sendCustomerAccountRequest(): Bundle {
        val bundle = Bundle()
        try {
            val url = AppConfig.ServerConfig.baseUrl + "api/mobile/customer_account"
            // The setting is stored only after the answer parsed and held customer_accounts, so
            // any failure before this line leaves the stored setting as it was.
            val setting = JSONObject(JsonPostRequest(context, JSONObject(), url).postJson().blockingFirst()).getString("customer_accounts")
            SecurePrefs(context, context.packageName).putString("customer_accounts", setting)
            bundle.putString("customer_accounts", setting)
            bundle.putBoolean("REQUEST_STATUS", true)
        } catch (e: Exception) {
            Logger.log("StoreCustomerAccountHandler", "no account setting: " + e.message)
            // On failure the bundle has no customer_accounts key, so readers check REQUEST_STATUS
            // first.
            bundle.putBoolean("REQUEST_STATUS", false)
        }
        return bundle
    }
}
