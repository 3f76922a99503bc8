package ecommerce.plobalapps.shopify.api.recommendation

import android.content.Context
import ecommerce.plobalapps.shopify.api.JsonPostRequest
import org.json.JSONObject
import privaza.android.baselib.prefs.AppConfig
import privaza.android.baselib.prefs.Logger
import privaza.android.baselib.prefs.SecurePrefs

/**
 * Gets the shop's LimeSpot token from the platform backend (blocking) and keeps it with its expiry
 * (LIMESPOTEXPIRE_DATE, in ms), which the cart checks before it shows LimeSpot lists.
 */
class LimeSpotAuthenticator(private val context: Context) {

    fun authenticate() {
        try {
            val url = AppConfig.ServerConfig.baseUrl + "api/mobile/limespot/token"
            val answer = JSONObject(JsonPostRequest(context, JSONObject(), url).postJson().blockingFirst())
            AppConfig.limespot.token = answer.getString("token")
            // If expires_at is missing, the token above is already set but the stored expiry stays
            // the old one.
            SecurePrefs(context, context.packageName).putLong("LIMESPOTEXPIRE_DATE", answer.getLong("expires_at"))
        } catch (e: Exception) {
            Logger.log("LimeSpotAuthenticator", "no token: " + e.message)
        } finally {
            // The flag is cleared whether the request succeeded or failed, so it never stays set
            // after an error.
            AppConfig.limespot.isFetching = false
        }
    }
}
