/*
 * Runs OrderDetailsRequest.fetchOrder, which answers through a ResponseCallback on the main
 * thread, and turns that callback into a return value by polling. The test thread sleeps and
 * drains the main looper until a callback has fired or ten seconds pass. The tests then check a
 * found order's number, id, total, line discount and tracking URL, and the error returned for an
 * unknown id.
 */
package ecommerce.plobalapps.shopify.buy3.requests

import android.os.Looper
import ecommerce.plobalapps.shopify.buy3.callbacks.ApiCallbacks
import ecommerce.plobalapps.shopify.buy3.executors.AppExecutors
import ecommerce.plobalapps.shopify.buy3.model.Customer
import ecommerce.plobalapps.shopify.common.SDKUtility
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// The order lookup as the order confirmation screen makes it.
@RunWith(RobolectricTestRunner::class)
class OrderDetailsRequestTest {

    /** The order, or the error, the request hands to the main thread. */
    private fun fetch(orderId: String): Pair<Customer.Order?, Throwable?> {
        // Stays null until one of the two callbacks fires.
        var answer: Pair<Customer.Order?, Throwable?>? = null
        OrderDetailsRequest(AppExecutors.getInstance(), SDKUtility.graphClient(), RuntimeEnvironment.getApplication(), "test")
            .fetchOrder(orderId, object : ApiCallbacks.ResponseCallback<Customer.Order> {
                override fun onResponse(order: Customer.Order?) { answer = Pair(order, null) }
                override fun onError(e: Throwable?) { answer = Pair(null, e) }
            })
        // Deadline of 10,000 ms from now.
        val end = System.currentTimeMillis() + 10_000
        while (answer == null && System.currentTimeMillis() < end) {
            Thread.sleep(10)
            // Runs the tasks queued on the main looper, where the callback is delivered.
            shadowOf(Looper.getMainLooper()).idle()
        }
        // If the deadline passes with no answer, this throws instead of returning.
        return answer!!
    }

    @Test
    fun fetchesAnOrderWithItsLinesAndFulfilments() {
        val order = fetch("9001").first!!
        assertEquals(1001, order.orderNumber)
        assertEquals("gid://shopify/Order/9001", order.graphqlId)
        // 52.50 less SAVE10, 8% tax, 5.00 shipping
        assertEquals("56.03", order.totalPrice.toPlainString())
        val tote = order.lineItems[0]
        // The tote line's discount of 4.00 is 10% of its two totes at 20.
        assertEquals(listOf("Canvas Tote", "Natural", "2", "4.00"), listOf(tote.title, tote.variantTitle, "${tote.quantity}", tote.discounts[0].amount))
        assertEquals("https://track.example/1Z999AA10123456784", order.fulfillments[0].trackingUrl)

        // The unknown id comes back through onError, so the order half of the pair is null.
        val unknown = fetch("1")
        assertNull(unknown.first)
        // The message carries the order gid built from the plain id.
        assertEquals("No order gid://shopify/Order/1", unknown.second!!.message)
    }
}
