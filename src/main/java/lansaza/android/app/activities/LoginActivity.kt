package lansaza.android.app.activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.shopify.buy3.Storefront
import ecommerce.plobalapps.shopify.buy3.executors.AppExecutors
import ecommerce.plobalapps.shopify.buy3.model.Customer
import ecommerce.plobalapps.shopify.buy3.model.ModelException
import ecommerce.plobalapps.shopify.common.SDKUtility
import lansaza.android.app.R
import privaza.android.baselib.prefs.AppConfig

/**
 * Signs the customer in with e-mail and password through the storefront. On success the customer
 * is kept (SDKUtility.getCustomer, the is_user_loged_in flag, isShopifyLogin for a storefront
 * sign-in) and the screen finishes with the extra "login" = 10; a refused sign-in shows the
 * storefront's message.
 */
open class LoginActivity : BaseActivity() {

    /** What the storefront is asked before the sign-in; a refusal is thrown with its message. */
    protected open fun beforeSignIn(email: String, password: String) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        setToolbarTitle(getString(R.string.sign_in))
        val error = findViewById<TextView>(R.id.login_error)
        // A shop with optional accounts lets the buyer go on as a guest, with what this screen was handed.
        if (intent.getBooleanExtra("is_guest_login", false)) {
            // The guest button shows only when the extra asks for it; the guest screen gets every
            // extra this screen was given, and this screen closes behind it.
            findViewById<Button>(R.id.login_guest).apply { visibility = View.VISIBLE }.setOnClickListener {
                startActivity(Intent(this, GuestLoginActivity::class.java).putExtras(intent))
                finish()
            }
        }
        // The button stays off while a sign-in runs, so a second tap cannot start another one. It
        // comes back on after either outcome.
        findViewById<Button>(R.id.login_button).setOnClickListener { button ->
            button.isEnabled = false
            // The e-mail is trimmed but the password is taken as typed, so spaces in it count.
            val email = findViewById<EditText>(R.id.login_email).text.toString().trim()
            val password = findViewById<EditText>(R.id.login_password).text.toString()
            val executors = AppExecutors.getInstance()
            executors.networkIO().execute {
                // Any exception from beforeSignIn or signIn becomes the outcome. The main thread
                // therefore gets either a Customer or an Exception.
                val outcome = try {
                    beforeSignIn(email, password)
                    signIn(email, password)
                } catch (e: Exception) {
                    e
                }
                // Views and prefs are touched only here, on the main thread.
                executors.mainThread().execute {
                    button.isEnabled = true
                    if (outcome is Customer) {
                        SDKUtility.setCustomer(outcome)
                        AppConfig.SessionConfig.isShopifyLogin = true
                        prefs.putBoolean(getString(R.string.is_user_loged_in), true)
                        setResult(RESULT_OK, Intent().putExtra("login", 10))
                        finish()
                    } else {
                        // A null message leaves the error line empty.
                        error.text = (outcome as Exception).message
                    }
                }
            }
        }
    }

    /**
     * Runs on the network thread and makes two requests: the access token first, then the customer
     * that token belongs to.
     */
    private fun signIn(email: String, password: String): Customer {
        val client = SDKUtility.graphClient()
        val payload = client.mutate(Storefront.mutation { root ->
            root.customerAccessTokenCreate(Storefront.CustomerAccessTokenCreateInput(email, password)) {
                it.customerAccessToken().customerUserErrors()
            }
        }).customerAccessTokenCreate
        // No token means the storefront refused the sign-in. The first user error's message is
        // thrown, or an empty one when it sent none.
        val token = payload.customerAccessToken ?: throw ModelException(payload.customerUserErrors.firstOrNull()?.message ?: "")
        val customer = client.query(Storefront.query { root ->
            root.customer(token.accessToken) { it.id().email().firstName().lastName() }
        }).customer ?: throw ModelException("No customer for the access token")
        return Customer(customer.id.toString().substringAfterLast('/'), Customer.CustomerAccessToken(token.accessToken, token.expiresAt),
            null, null, customer.email, null, null, ArrayList(), ArrayList()).apply {
            firstName = customer.firstName
            lastName = customer.lastName
        }
    }
}
