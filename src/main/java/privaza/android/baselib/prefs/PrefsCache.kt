/*
 * Keeps one process-wide map from preferences file name to a weakly held SharedPreferences, which
 * SecurePrefs locks while using it.
 */
package privaza.android.baselib.prefs

import android.content.SharedPreferences
import java.lang.ref.WeakReference

object PrefsCache {
    private val cache = HashMap<String, WeakReference<SharedPreferences?>>()

    fun getCache(): HashMap<String, WeakReference<SharedPreferences?>> {
        return this.cache
    }
}
