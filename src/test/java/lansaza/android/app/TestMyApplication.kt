package lansaza.android.app

import privaza.android.baselib.prefs.PrefsCache

/** The app as the tests and the start run it (robolectric.properties): on a device keystore, so SecurePrefs encrypts. */
class TestMyApplication : MyApplication() {
    override fun onCreate() {
        FakeAndroidKeyStore.install()
        PrefsCache.getCache().clear() // the files of an earlier test
        super.onCreate()
    }
}
