/*
 * Checks that, once CartClearer's observable emits a ConfigModel, every place the cart is kept has
 * been cleared: the local item table, the stored cart id preference, the secure checkout_id,
 * AppConfig.checkoutId and SDKUtility's cached subtotal. Each of these is seeded first, so each
 * assertion proves a change.
 */
package ecommerce.plobalapps.shopify.checkout

import ecommerce.plobalapps.shopify.R
import ecommerce.plobalapps.shopify.common.SDKUtility
import ecommerce.plobalapps.shopify.db.CartDataHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import privaza.android.baselib.model.ConfigModel
import privaza.android.baselib.model.ProductModel
import privaza.android.baselib.model.ShoppingCartItem
import privaza.android.baselib.prefs.AppConfig
import privaza.android.baselib.prefs.AppManager
import privaza.android.baselib.prefs.SecurePrefs

@RunWith(RobolectricTestRunner::class)
class CartClearerTest {

    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun emptiesTheCartAndForgetsTheCheckout() {
        val db = CartDataHelper.getInstance(context)
        db.add(ShoppingCartItem().apply { product = ProductModel(); variant_id = "2001"; quantity = 1 })
        val prefs = AppManager.getInstance()
        prefs.putString(context, context.packageName, context.getString(R.string.pref_cart_id), "gid://shopify/Cart/1")
        SecurePrefs(context, context.packageName).putString("checkout_id", "c1")
        AppConfig.checkoutId = "c1"
        // Seeded so that the reset to "0" can be seen.
        SDKUtility.getInstance(context).subtotalprice = "40.00"

        // blockingFirst waits until the clearing is done before the checks.
        assertTrue(CartClearer(context, false).observeClear().blockingFirst() is ConfigModel)

        assertTrue(db.items().isEmpty())
        // With a null default, null means the key is gone, not just set to blank.
        assertNull(prefs.getString(context, context.packageName, context.getString(R.string.pref_cart_id), null))
        assertFalse(SecurePrefs(context, context.packageName).contains("checkout_id"))
        // The in-memory checkout id becomes an empty string, not null.
        assertEquals("", AppConfig.checkoutId)
        assertEquals("0", SDKUtility.getInstance(context).subtotalprice)
    }
}
