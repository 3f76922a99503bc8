package lansaza.android.app.activities

import android.os.Bundle
import lansaza.android.app.R

/** Plainest form so far: a screen with its title. */
class GuestLoginActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setToolbarTitle(getString(R.string.guest_login))
    }
}
