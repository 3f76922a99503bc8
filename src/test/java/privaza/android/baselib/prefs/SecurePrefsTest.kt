/*
 * Tests SecurePrefs, which keeps a name's values in the file name + "_newVersion" and needs the
 * AndroidKeyStore provider to write. The tests cover typed put, get, remove and clear, refusing to
 * write without the provider, a one-time migration from the package-named file, and rejecting a
 * type the migration cannot carry.
 */
package privaza.android.baselib.prefs

import android.content.Context
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import lansaza.android.app.FakeAndroidKeyStore
import java.io.File
import java.security.Security

@RunWith(RobolectricTestRunner::class)
class SecurePrefsTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun valuesRoundTripAndClear2EmptiesTheFile() {
        val prefs = SecurePrefs(context, "settings")
        prefs.putString("name", "Ada")
        prefs.putBoolean("push", true)
        prefs.putInt("count", 3)
        prefs.putLong("time", 42L)
        assertEquals("Ada", prefs.getString("name", null))
        assertTrue(prefs.getBoolean("push", false))
        assertEquals(3, prefs.getInt("count", 0))
        assertEquals(42L, prefs.getLong("time", 0L))
        prefs.remove("count")
        assertFalse(prefs.contains("count"))

        prefs.clear()
        // A fresh instance on the same name must find nothing, so clear has to reach the stored
        // file and not only in-memory state.
        assertNull(SecurePrefs(context, "settings").getString("name", null))
    }

    @Test
    fun withoutTheKeyStoreNothingIsStoredInPlainText() {
        // With the provider removed, the put must throw and leave no plaintext token in the
        // backing file.
        Security.removeProvider("AndroidKeyStore")
        try {
            assertThrows(IllegalStateException::class.java) { SecurePrefs(context, "plain").putString("token", "t1") }
            assertNull(context.getSharedPreferences("plain_newVersion", Context.MODE_PRIVATE).getString("token", null))
        } finally {
            // Security providers are JVM-wide, so the fake one is reinstalled even when an
            // assertion fails, keeping it available to later tests.
            FakeAndroidKeyStore.install()
        }
    }

    @Test
    fun migrationCopiesOnceAndSkipsTheKeysets() {
        val old = context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)
        // The old file is seeded with the two androidx security-crypto keyset entries to check
        // that the migration leaves them behind.
        old.edit().putString("token", "t1").putInt("visits", 2).putStringSet("tags", setOf("a"))
            .putString("__androidx_security_crypto_encrypted_prefs_key_keyset__", "k")
            .putString("__androidx_security_crypto_encrypted_prefs_value_keyset__", "v").commit()
        val prefs = SecurePrefs(context, "migrated")

        prefs.migrateOldPreferences()
        assertEquals("t1", prefs.getString("token", null))
        assertEquals(2, prefs.getInt("visits", 0))
        assertEquals(setOf("a"), prefs.getPreferences().getStringSet("tags", null))
        val file = context.getSharedPreferences("migrated_newVersion", Context.MODE_PRIVATE)
        // The new file holds its own keysets, so the old k and v must not have been copied over.
        assertNotEquals("k", file.getString("__androidx_security_crypto_encrypted_prefs_key_keyset__", null))
        assertNotEquals("v", file.getString("__androidx_security_crypto_encrypted_prefs_value_keyset__", null))
        assertTrue(old.all.isEmpty())

        // After the old file is given t2, a second migration must keep t1, because values are
        // copied only once.
        old.edit().putString("token", "t2").commit()
        prefs.migrateOldPreferences()
        assertEquals("t1", prefs.getString("token", null))
    }

    @Test(expected = IllegalStateException::class)
    fun migrationRefusesAnUnsupportedType() {
        // A double can only come from the XML file itself: SharedPreferences cannot write one.
        val dir = File(context.applicationInfo.dataDir, "shared_prefs").apply { mkdirs() }
        // The old file is written by hand so it holds a double, which the migration must reject
        // with IllegalStateException.
        File(dir, context.packageName + ".xml").writeText(
            "<?xml version='1.0' encoding='utf-8' standalone='yes' ?>\n<map><double name=\"ratio\" value=\"1.5\" /></map>"
        )
        SecurePrefs(context, "refused").migrateOldPreferences()
    }
}
