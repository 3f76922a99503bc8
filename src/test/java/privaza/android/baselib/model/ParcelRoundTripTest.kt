/*
 * Checks that Parcelable models come back intact after being written to a Parcel and read through
 * their CREATOR. The cases are a shop order with nested line items, discounts, image, attributes
 * and fulfillments, an order whose number and date are null, and a cart item where some fields do
 * not come back as set.
 */
package privaza.android.baselib.model

import android.os.Parcel
import android.os.Parcelable
import ecommerce.plobalapps.shopify.buy3.model.Customer
import ecommerce.plobalapps.shopify.buy3.model.Fulfillment
import ecommerce.plobalapps.shopify.buy3.model.LineItem
import ecommerce.plobalapps.shopify.buy3.model.LineItemDiscounts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.math.BigDecimal
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class ParcelRoundTripTest {

    /**
     * Writes value into a pooled Parcel and rewinds it, then builds a new object with creator, so
     * any field that writeToParcel and createFromParcel disagree on shows up in the copy.
     */
    private fun <T : Parcelable> roundTrip(value: T, creator: Parcelable.Creator<T>): T {
        val parcel = Parcel.obtain()
        value.writeToParcel(parcel, 0)
        // Writing leaves the position at the end of the data, so without rewinding to 0 the
        // creator would start reading past the last written byte.
        parcel.setDataPosition(0)
        // The also block runs only after createFromParcel has read everything, so the parcel is
        // recycled once the copy is built.
        return creator.createFromParcel(parcel).also { parcel.recycle() }
    }

    @Test
    fun orderWithLinesAndFulfillmentsSurvivesAParcel() {
        val image = ImageInfo().apply { src = "https://shop.test/shirt.png" }
        val line = LineItem("v1", "SKU-1", "Shirt", "Acme", 2,
            listOf(LineItemDiscounts.LineItemDiscount("1.50")), BigDecimal("19.99"), image, hashMapOf("gift" to "yes"))
        // Arguments are positional, and the nulls fill fields this test does not check. The total
        // is 2 x 19.99 = 39.98, and the same line object goes both into lineItems and into the
        // fulfillment.
        val order = Customer.Order("o1", null, 1001, "#1001", "https://shop.test/status", Date(1000L), null,
            "a@b.test", BigDecimal("39.98"), arrayListOf(line), "PAID", "FULFILLED", null,
            arrayListOf(Fulfillment("https://track.test/1", arrayListOf(line))))

        val copy = roundTrip(order, Customer.Order.CREATOR)
        assertEquals(1001, copy.orderNumber)
        assertEquals(Date(1000L), copy.processedAt)
        assertEquals(BigDecimal("39.98"), copy.totalPrice)
        assertEquals("FULFILLED", copy.fulfillmentStatus)
        val copiedLine = copy.lineItems[0]
        assertEquals(BigDecimal("19.99"), copiedLine.price)
        assertEquals("https://shop.test/shirt.png", copiedLine.image.src)
        assertEquals("1.50", copiedLine.discounts[0].amount)
        assertEquals("yes", copiedLine.attributes["gift"])
        assertEquals("https://track.test/1", copy.fulfillments[0].trackingUrl)
        assertEquals("Shirt", copy.fulfillments[0].lineItems[0].title)
    }

    @Test
    fun orderWithoutNumberOrDateKeepsThemNull() {
        val order = Customer.Order("o2", null, null, "#2", null, null, null, null, BigDecimal.ONE,
            arrayListOf(), null, null, null, arrayListOf())
        val copy = roundTrip(order, Customer.Order.CREATOR)
        assertNull(copy.orderNumber)
        assertNull(copy.processedAt)
    }

    @Test
    fun cartItemKeepsOnlyTheParcelledFields() {
        val item = ShoppingCartItem().apply {
            product = ProductModel().apply { product_id = "p1"; title = "Shirt" }
            variant_id = "v1"
            quantity = 3
            customAttributes = linkedMapOf("b" to "2", "a" to "1")
            setIsOutOfStock(true)
            subscriptionOnly = "1"
        }
        val copy = roundTrip(item, ShoppingCartItem.CREATOR)
        assertEquals("p1", copy.product.product_id)
        assertEquals("v1", copy.variant_id)
        assertEquals(3, copy.quantity)
        // linkedMapOf keeps insertion order, so the copy must list b before a rather than in
        // sorted or hashed order.
        assertEquals(listOf("b", "a"), copy.customAttributes.keys.toList())
        assertTrue(copy.isOutOfStock)
        // The item was given "1" but the copy holds "0", so subscriptionOnly does not travel
        // through the parcel.
        assertEquals("0", copy.subscriptionOnly)
        assertFalse(copy.product.title.isNullOrEmpty())
    }
}
