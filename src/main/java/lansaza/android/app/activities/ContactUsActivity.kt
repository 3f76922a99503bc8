package lansaza.android.app.activities

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.TextView
import lansaza.android.app.R

/**
 * How to reach the shop: its contact e-mail (the configuration's contact_email), which opens the
 * mail app when tapped.
 */
class ContactUsActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_contact_us)
        setToolbarTitle(getString(R.string.contact_us))
        // Empty until the shop configuration has stored contact_email.
        val email = prefs.getString(CONTACT_EMAIL, "") ?: ""
        findViewById<TextView>(R.id.contact_email).apply {
            text = email
            // SENDTO with a mailto URI is handled only by mail apps.
            setOnClickListener { startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$email"))) }
        }
    }

    companion object {
        /** Shop-configuration key of the shop's contact address. */
        const val CONTACT_EMAIL = "contact_email"
    }
}
