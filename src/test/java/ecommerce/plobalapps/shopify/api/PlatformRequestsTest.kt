/*
 * Exercises social sign-in, product images by variant, plain URL fetches, JSON posts and cart
 * recommendation queries against a local PlatformBackend. The backend's base URL is written into
 * AppConfig.ServerConfig.baseUrl while the test instance is built, so the request classes pick it
 * up, and @After stops the backend. JUnit builds a new instance for each test, so no users or
 * other state carry over between tests. Observables are awaited with blockingFirst.
 */
package ecommerce.plobalapps.shopify.api

import backend.FixedHosts
import backend.PlatformBackend
import com.google.gson.Gson
import ecommerce.plobalapps.shopify.buy3.model.Customer
import ecommerce.plobalapps.shopify.common.CartService
import ecommerce.privaza.shopify.productapi.ProductPostRequest
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import privaza.android.baselib.model.IntegrationsModel
import privaza.android.baselib.model.ProductModel
import privaza.android.baselib.prefs.AppConfig

// The platform's request classes against the backend stand-in.
@RunWith(RobolectricTestRunner::class)
class PlatformRequestsTest {

    private val context = RuntimeEnvironment.getApplication()
    private val backend = PlatformBackend(0).also { AppConfig.ServerConfig.baseUrl = it.baseUrl() }

    @After
    fun stop() = backend.stop()

    /**
     * Signs in a fixed social customer with the given request type and password, and returns the
     * password the backend answers with.
     */
    private fun signIn(type: String, password: String? = null): String {
        val user = Customer("fb-42", null, null, null, "kim@example.com", null, null, null, null).apply { firstName = "Kim"; this.password = password }
        return SocialLoginRequest(context, JSONObject().put("api_key", "k").put("app_id", "1"), user, type).login().blockingFirst().password
    }

    @Test
    fun registersSignsInAndChangesTheSocialUsersPassword() {
        val password = signIn("")
        // A second plain sign-in of the same user gets the same password back, and UPDATE replaces
        // it with the password that was sent.
        assertEquals(password, signIn(""))
        assertEquals("n3w-secret", signIn("UPDATE", "n3w-secret"))
    }

    @Test
    fun updatingAnUnknownSocialUserIsAnError() {
        // The backend here is fresh, so no user exists yet and UPDATE fails.
        assertTrue(runCatching { signIn("UPDATE", "x") }.isFailure)
    }

    @Test
    fun loadsAProductsImagesByVariant() {
        // FixedHosts serves this backend for the images request; the server it returns is stopped
        // in finally, even if an assertion fails.
        val https = FixedHosts.serve(backend)!!
        try {
            val product = ProductModel().apply { product_id = "1001" }
            val images = VariantImageLoader(context, product, JSONObject()).fetchImages().blockingFirst()
            assertEquals(mapOf("2001" to listOf("https://cdn.shop.example/tote-natural.jpg"), "2002" to listOf("https://cdn.shop.example/tote-black.jpg")),
                images.mapValues { (_, list) -> list.map { it.originalSrc } })
        } finally {
            https.stop(0)
        }
    }

    @Test
    fun fetchesAUrlAndFailsOnANon2xxStatus() {
        assertTrue(UrlFetcher(backend.baseUrl() + "api/mobile/config", context).fetch().blockingFirst().contains("review_base_url"))
        // The images path for product 9 answers with a non-2xx status, which fetch turns into a
        // failed stream.
        assertTrue(runCatching { UrlFetcher(backend.baseUrl() + "api/apps/v1.2/product-images?product_id=9", context).fetch().blockingFirst() }.isFailure)
    }

    @Test
    fun postsProductJson() {
        val answer = ProductPostRequest(backend.baseUrl() + "api/mobile/recommendations", JSONObject().put("product_id", "1001").put("type", "Related")).post().blockingFirst()
        assertEquals("1002,1003", (0 until 2).joinToString(",") { answer.getJSONArray("products").getJSONObject(it).getString("product_id") })
    }

    @Test
    fun cartRecommendationsComeFromTheRecosService() = runBlocking {
        AppConfig.ApiParams.url = backend.baseUrl() + "api/mobile/recos/graphql"
        AppConfig.ApiParams.tokenParam = "Bearer recos-7f3a"
        fun titles(type: String) = runBlocking {
            // Gson reads this relaxed JSON; extra_details chooses the recommendation list, related
            // or toplist.
            val model = Gson().fromJson("{type: 'nosto', extra_details: '$type', value: '2'}", IntegrationsModel::class.java)
            CartService(context).productRecommendationIntegrationRequest(model, "1001").first!!.map { it.title }
        }
        assertEquals(listOf("Ceramic Mug", "House Coffee Beans"), titles("related"))
        assertEquals(listOf("Canvas Tote", "House Coffee Beans"), titles("toplist"))
    }
}
