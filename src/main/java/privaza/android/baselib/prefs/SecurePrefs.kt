/*
 * Wraps an encrypted SharedPreferences file, keyed by an AES-256-GCM master key, behind typed get
 * and put helpers. Every accessor goes through getPreferences. That method suffixes the file name
 * once, then reuses the instance weakly cached in PrefsCache, or creates and caches a new one
 * while holding the cache's lock. migrateOldPreferences copies the package's plain preferences
 * into the encrypted file once and then records that the copy is done.
 */
package privaza.android.baselib.prefs

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.lang.ref.WeakReference

/**
 * PREFS_FILE_NAME is a var because getPreferences rewrites it. A name given as "settings" becomes
 * "settings_newVersion", while a name that already contains the suffix anywhere is left as it is.
 */
class SecurePrefs(private val context: Context, private var PREFS_FILE_NAME: String) {
    /**
     * The key is built lazily, so constructing SecurePrefs does no keystore work, and the key is
     * reached only when no cached instance survives.
     */
    private val masterKeyLazy = lazy {
        MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
    }

    public fun getContext(): Context
    {
        return this.context
    }

    private fun getMasterKey(): MasterKey {
        return masterKeyLazy.value
    }

    fun getPreferences(): SharedPreferences {
        var preferences: SharedPreferences? = null
        try {
            synchronized(PrefsCache.getCache()) {

                // The suffix is appended once and kept in the field, so every later call and
                // clear use the suffixed name.
                if(!this.PREFS_FILE_NAME.contains("_newVersion"))
                {
                    this.PREFS_FILE_NAME += ("_newVersion")
                }

                // A garbage-collected entry makes get() return null, which falls through to
                // creating a new instance below.
                val availablePrefs = PrefsCache.getCache()[PREFS_FILE_NAME]
                if (availablePrefs != null) preferences = availablePrefs.get()

                if (preferences == null) {
                    preferences = EncryptedSharedPreferences.create(
                        context,
                        PREFS_FILE_NAME,
                        getMasterKey(),
                        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
                    )
                    // The entry is stored weakly, so the cache does not keep the instance alive;
                    // only callers holding the returned object do.
                    PrefsCache.getCache()[PREFS_FILE_NAME] = WeakReference(preferences)
                }
                return preferences!!

            }
        }
        catch (ex : Exception)
        {
            // Every failure, including key or file creation, is printed and then rethrown as
            // IllegalStateException, so every caller of getPreferences can throw it.
            ex.printStackTrace()
            // No plain, unencrypted file stands in when encrypted setup throws.
            throw IllegalStateException("encrypted preferences unavailable", ex)
        }
    }


    /**
     * Entries are wiped first, then the cache entry is dropped so the next call creates a fresh
     * instance. Any failure, including one from getPreferences, is only printed.
     */
    fun clear() {
        try{
            getPreferences().edit().clear().apply()
            PrefsCache.getCache().remove(this.PREFS_FILE_NAME)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }


    /**
     * The plain file read here is named after the package. Once the encrypted file holds
     * hasAlreadyMigrated as true, later calls copy nothing.
     */
    fun migrateOldPreferences() {
        val oldPreferences: SharedPreferences =
            context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)

        val newPrefs: SharedPreferences = getPreferences()

        val hasAlreadyMigrated = newPrefs.getBoolean("hasAlreadyMigrated", false)

        if (hasAlreadyMigrated) return

        val edit: SharedPreferences.Editor = newPrefs.edit()

        // Each value is copied under its own type, and Set elements are turned into strings. Any
        // other type throws before apply, so nothing is written and the old file stays intact.
        oldPreferences.all.forEach { (key, value) ->
            when (value) {
                is Boolean -> edit.putBoolean(key, value)
                is Float -> edit.putFloat(key, value)
                is String -> {
                    // skip migrating encryption keys of old security crypto
                    // These keys should not be managed by the library
                    if ("__androidx_security_crypto_encrypted_prefs_key_keyset__" == key ||
                        "__androidx_security_crypto_encrypted_prefs_value_keyset__" == key) return@forEach
                    edit.putString(key, value)
                }
                is Int -> edit.putInt(key, value)
                is Long -> edit.putLong(key, value)
                is Set<*> -> edit.putStringSet(key, value.map { it.toString() }.toSet())
                else -> {
                    throw java.lang.IllegalStateException("unsupported type for shared preferences migration")
                }
            }
        }
        // The copy is applied before the old file is cleared, and the flag is written last through
        // a separate editor. All three writes use apply, so they are asynchronous.
        edit.apply()
        oldPreferences.edit().clear().apply()

        this.putBoolean("hasAlreadyMigrated", true)
    }

    /**
     * Each put helper writes one key with its own editor and apply, so several puts make separate
     * writes.
     */
    fun putString(key: String, value: String) {
        val editor = getPreferences().edit()
        editor.putString(key, value)
        editor.apply()
    }

    fun putBoolean(key: String, value: Boolean) {
        val editor = getPreferences().edit()
        editor.putBoolean(key, value)
        editor.apply()
    }

    fun putInt(key: String, value: Int) {
        val editor = getPreferences().edit()
        editor.putInt(key, value)
        editor.apply()
    }

    fun putLong(key: String, value: Long) {
        val editor = getPreferences().edit()
        editor.putLong(key, value)
        editor.apply()
    }

    /**
     * Getters return defValue for an absent key, while a value stored under another type makes
     * SharedPreferences throw ClassCastException.
     */
    fun getString(key: String, defValue: String?): String? {
        return this.getPreferences().getString(key, defValue)
    }

    fun getInt(key: String, defValue: Int): Int {
        return this.getPreferences().getInt(key, defValue)
    }

    fun getLong(key: String, defValue: Long): Long {
        return this.getPreferences().getLong(key, defValue)
    }

    fun getBoolean(key: String, defValue: Boolean): Boolean {
        return this.getPreferences().getBoolean(key, defValue)
    }

    fun remove(key: String) {
        this.getPreferences().edit().remove(key).apply()
    }

    /**
     * The key counts as present whatever type its value was stored under.
     */
    fun contains(key: String): Boolean {
        return this.getPreferences().contains(key)
    }
}
