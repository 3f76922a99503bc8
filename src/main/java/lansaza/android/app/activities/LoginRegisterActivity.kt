/*
 * Reuses LoginActivity's form and sign-in flow, changing only the labels and the step run before
 * signing in.
 */
package lansaza.android.app.activities

import android.os.Bundle
import android.widget.Button
import com.shopify.buy3.Storefront
import ecommerce.plobalapps.shopify.buy3.model.ModelException
import ecommerce.plobalapps.shopify.common.SDKUtility
import lansaza.android.app.R

/** Creates the storefront account with e-mail and password, then signs in with it as LoginActivity does. */
class LoginRegisterActivity : LoginActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setToolbarTitle(getString(R.string.register))
        // Only the label changes; the click listener set by the parent stays.
        findViewById<Button>(R.id.login_button).setText(R.string.register)
    }

    override fun beforeSignIn(email: String, password: String) {
        val payload = SDKUtility.graphClient().mutate(Storefront.mutation { root ->
            root.customerCreate(Storefront.CustomerCreateInput(email, password)) { it.customerUserErrors() }
        }).customerCreate
        // Runs on the parent's network thread before signIn. The first customer error is thrown,
        // so sign-in is skipped and the parent shows that message.
        payload.customerUserErrors.firstOrNull()?.let { throw ModelException(it.message) }
    }
}
