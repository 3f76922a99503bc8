/*
 * Seeds SecurePrefs with the JSON that the shop configuration stores and reads it back through
 * GetConfigHandlerNew's observables. These return a holder with numbered object slots: object4 for
 * order actions, object3 for login webviews and object2 for the native-login flag. The test also
 * checks the in-context directives built from the selected currency's country and from the
 * shipping country code.
 */
package ecommerce.plobalapps.shopify.common

import com.shopify.buy3.Storefront
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import privaza.android.baselib.model.ClientBasicInfo
import privaza.android.baselib.model.IntegrationsModel
import privaza.android.baselib.prefs.AppConfig
import privaza.android.baselib.prefs.SecurePrefs

// The screen configs as the shop configuration stores them in SecurePrefs.
@RunWith(RobolectricTestRunner::class)
class GetConfigHandlerNewTest {

    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun readsScreenConfigsAndTheInContextCountry() {
        val prefs = SecurePrefs(context, context.packageName)
        prefs.putString("order_tracking", """{"type":"fulfillment_wise"}""")
        // Three actions: tracking, reorder, and one that is disabled.
        prefs.putString("order_actions", """[{"enabled":true,"link_type":"tracking"},{"enabled":true,"link_type":"reorder"},{"enabled":false}]""")
        // Two webviews, one with show false.
        prefs.putString("behaviour_login", """{"is_native":true,"integrations":{"scripts":{"webviews":[
            {"show":true,"id":"w1","link":"https://shop.example/help","observer":[{"enabled":true,"on":"load","action":"close"}]},
            {"show":false,"link":"https://shop.example/hidden"}]}}}""")

        val orders = GetConfigHandlerNew.getMyOrderConfig(context).blockingFirst()
        // Of the three, only reorder comes back in object4.
        assertEquals("reorder", (orders.object4 as JSONArray).getJSONObject(0).getString("link_type"))
        // Only that one action remains; the other two are left out.
        assertEquals(1, (orders.object4 as JSONArray).length())
        val login = GetConfigHandlerNew.getLoginConfig(context).blockingFirst()
        // single() proves the hidden webview was left out; the shown one becomes an
        // IntegrationsModel with its observer list.
        val webview = (login.object3 as List<*>).single() as IntegrationsModel
        assertEquals("w1 https://shop.example/help close", "${webview.integration_id} ${webview.value} ${webview.observerModelArrayList[0].action}")
        // object2 is the login config's is_native flag.
        assertEquals(true, login.object2)

        AppConfig.clientBasicInfo.selectedCurrency = ClientBasicInfo.Currency("CA")
        // Country CA from the selected currency becomes a single directive with CountryCode.CA.
        assertEquals(Storefront.CountryCode.CA, (GetConfigHandlerNew.getIncontextDirective().single() as Storefront.InContextDirective).country)
        AppConfig.clientBasicInfo.shippingCountryCode = "invalid"
        // A shipping country code that is not valid yields an empty list rather than an error.
        assertTrue(GetConfigHandlerNew.getIncontextDirectiveForShipping().isEmpty())
    }
}
