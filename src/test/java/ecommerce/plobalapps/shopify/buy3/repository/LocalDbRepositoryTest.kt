/*
 * Walks one item through LocalDbRepository's suspend calls on the shared CartDataHelper database:
 * add, read quantity, update quantity, read all, remove. The row read back after the update must
 * still hold the custom attribute and the product title.
 */
package ecommerce.plobalapps.shopify.buy3.repository

import ecommerce.plobalapps.shopify.db.CartDataHelper
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import privaza.android.baselib.model.ProductModel
import privaza.android.baselib.model.ShoppingCartItem

// The local cart database as PerformDbOperation uses it.
@RunWith(RobolectricTestRunner::class)
class LocalDbRepositoryTest {

    @Test
    fun keepsUpdatesAndRemovesAnItem() = runBlocking {
        val repository = LocalDbRepository(CartDataHelper.getInstance(RuntimeEnvironment.getApplication()))
        val item = ShoppingCartItem().apply {
            product = ProductModel().apply { product_id = "1001"; title = "Canvas Tote" }
            variant_id = "2001"
            quantity = 2
            // A custom attribute stored with the item must survive the update, as the check on the
            // stored row shows.
            customAttributes = linkedMapOf("Gift note" to "Happy birthday")
            isAvailableForSale = true
        }

        assertNotNull(repository.addItem(item = item))
        assertEquals(2, repository.getItemQuantity(item = item))
        // The item was added with quantity 2 and is updated to 5.
        assertNotNull(repository.updateItemQuantity(item, 5, item.selling_plan_id, 2))
        // single() fails if the update added a second row instead of changing the first.
        val stored = repository.getAllCartItems().single()
        assertEquals(5, stored.quantity)
        assertEquals("Happy birthday", stored.customAttributes["Gift note"])
        assertEquals("Canvas Tote", stored.product.title)

        assertNotNull(repository.removeItem(item = item))
        // After removal, the table has no rows at all.
        assertTrue(repository.getAllCartItems().isEmpty())
    }
}
