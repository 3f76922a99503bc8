package lansaza.android.app.adapter

import android.content.Context
import org.json.JSONObject

/**
 * The app-side details that the app's requests and feature screens carry.
 */
class AppConfig {

    /**
     * The app itself: its package and version.
     */
    fun getAppDetails(context: Context): JSONObject {
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        return JSONObject().put("package_name", context.packageName).put("version_name", info.versionName)
    }

    companion object {
        private val instance = AppConfig()

        @JvmStatic
        fun getInstance(): AppConfig = instance
    }
}
