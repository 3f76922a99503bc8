/*
 * Queries one order node with the storefront client and maps the answer to app models through
 * toOrder, fetchCheckout and the shared lineItem. fetchOrder runs the query on
 * executors.networkIO() and posts either the order or the exception to the callback through
 * executors.mainThread(). fetchCheckout blocks the calling thread and throws instead. Both read
 * the lines through lineQuery, whose variant image fields come from context and tag.
 */
package ecommerce.plobalapps.shopify.buy3.requests

import android.content.Context
import android.util.Log
import com.shopify.buy3.GraphClient
import com.shopify.buy3.Storefront
import com.shopify.graphql.support.ID
import ecommerce.plobalapps.shopify.buy3.callbacks.ApiCallbacks
import ecommerce.plobalapps.shopify.buy3.executors.AppExecutors
import ecommerce.plobalapps.shopify.buy3.model.Checkout
import ecommerce.plobalapps.shopify.buy3.model.Customer
import ecommerce.plobalapps.shopify.buy3.model.Fulfillment
import ecommerce.plobalapps.shopify.buy3.model.LineItem
import ecommerce.plobalapps.shopify.buy3.model.LineItemDiscounts
import ecommerce.plobalapps.shopify.buy3.model.ModelException
import ecommerce.plobalapps.shopify.buy3.query.ProductVariantQueryFields
import ecommerce.plobalapps.shopify.buy3.util.CartMapper
import ecommerce.plobalapps.shopify.common.IDutility
import ecommerce.plobalapps.shopify.common.ImageQueryGenerator
import java.math.BigDecimal

/**
 * Fetches one order from the storefront on the network thread and answers, on the main thread,
 * with the app's Customer.Order (its lines and fulfilments included), or as the checkout it completed.
 * tag names the screen in the log.
 */
class OrderDetailsRequest(
    private val executors: AppExecutors,
    private val client: GraphClient,
    private val context: Context,
    private val tag: String
) {

    /**
     * Built once per instance. The image query comes from ImageQueryGenerator, with tag as its
     * second argument.
     */
    private val lineQuery = Storefront.OrderLineItemQueryDefinition { line ->
        line.title().quantity().customAttributes().discountAllocations()
            .variant(ProductVariantQueryFields(ImageQueryGenerator.getImageQuery(context, tag)))
    }

    /** orderId is the order's number or its global id. */
    fun fetchOrder(orderId: String, callback: ApiCallbacks.ResponseCallback<Customer.Order>) {
        fetchOrder(ID(if (orderId.startsWith("gid://")) orderId else IDutility.getEndPointwithID("gid://shopify/Order/", orderId)), callback)
    }

    fun fetchOrder(id: ID, callback: ApiCallbacks.ResponseCallback<Customer.Order>) {
        executors.networkIO().execute {
            try {
                // A node that is missing, or that is not an Order, becomes a ModelException. The
                // catch below then reports it through onError, the same way as a failed call.
                val node = client.query(Storefront.query { root -> root.node(id) { node -> node.onOrder(orderQuery()) } }).node
                val order = toOrder(node as? Storefront.Order ?: throw ModelException("No order $id"))
                executors.mainThread().execute { callback.onResponse(order) }
            } catch (e: Exception) {
                Log.e(tag, "Order $id not fetched", e)
                executors.mainThread().execute { callback.onError(e) }
            }
        }
    }

    /** The order's fields that toOrder reads, its lines' and fulfilments' included. */
    internal fun orderQuery(): Storefront.OrderQueryDefinition {
        // Builds a new definition on each call. toOrder depends on every field listed here.
        return Storefront.OrderQueryDefinition { order ->
            order.orderNumber().name().processedAt().email().phone().statusUrl().customerUrl()
                .financialStatus().fulfillmentStatus().cancelReason().totals().shippingAddress()
                .lineItems(lineQuery).successfulFulfillments(lineQuery)
        }
    }

    /**
     * The order of global id [orderId] as the checkout it completed: its lines, the subtotal after
     * the lines' discounts, tax, shipping, total and shipping address. Runs on the calling thread.
     */
    fun fetchCheckout(orderId: String): Checkout {
        val order = client.query(Storefront.query { root ->
            root.node(ID(orderId)) { node -> node.onOrder { it.orderNumber().totals().shippingAddress().lineItems(lineQuery) } }
        }).node as? Storefront.Order ?: throw ModelException("No order $orderId")
        val lines = order.lineItems.map { lineItem(it) }
        // Sums every discount allocation of every line. For example, one line with 2.00 and 0.50
        // and another with none gives 2.50. With a subtotal of 40.00, the subtotal passed on is
        // 37.50.
        val discounts = lines.sumOf { line -> line.discounts.sumOf { BigDecimal(it.amount) } }
        val total = BigDecimal(order.totalPrice.amount)
        return Checkout(orderId, order.statusUrl, ArrayList(), ArrayList(), null, BigDecimal(order.subtotalPrice.amount) - discounts,
            BigDecimal(order.totalTax.amount), null, total, total, null).apply {
            checkoutLineItems = lines
            currency = order.totalPrice.currencyCode
            // The shipping line has an empty title and carries the order's total shipping price.
            shippingLine = Checkout.ShippingLine("", BigDecimal(order.totalShippingPrice.amount))
            this.order = Checkout.CheckoutOrder(orderId, order.orderNumber)
            // An order without a shipping address leaves shippingAddress null.
            shippingAddress = order.shippingAddress?.run {
                LineItemDiscounts.ShippingAddress(firstName, lastName, address1, address2, city, province, country, zip, phone)
            }
        }
    }

    internal fun toOrder(order: Storefront.Order): Customer.Order {
        val number = order.id.toString().substringAfterLast('/')
        return Customer.Order(
            number, order.customerUrl, order.orderNumber, order.name, order.statusUrl, order.processedAt, order.phone,
            order.email, BigDecimal(order.totalPrice.amount), order.lineItems.mapTo(ArrayList()) { lineItem(it) },
            order.financialStatus, order.fulfillmentStatus, order.cancelReason,
            order.successfulFulfillments.mapTo(ArrayList()) { f -> Fulfillment(f.trackingUrl, f.lineItems.mapTo(ArrayList()) { lineItem(it) }) }
        ).apply { graphqlId = order.id.toString() }
    }

    private fun lineItem(line: Storefront.OrderLineItem): LineItem {
        val variant = line.variant
        val attributes = HashMap<String, String>()
        // If a key appears twice, the later attribute overwrites the earlier one.
        line.customAttributes.forEach { attributes[it.key] = it.value }
        // Discount amounts stay as the storefront's strings. fetchCheckout parses them with
        // BigDecimal.
        val discounts = line.discountAllocations.map { LineItemDiscounts.LineItemDiscount(it.discountedAmount.amount) }
        return LineItem(
            variant.id.toString().substringAfterLast('/'), variant.sku, line.title, variant.product.vendor, line.quantity,
            discounts, BigDecimal(variant.price.amount), CartMapper.imageInfo(variant.image), attributes
        ).apply {
            productId = variant.product.id.toString().substringAfterLast('/')
            variantTitle = variant.title
            // Each selected option is appended to options as "name: value", for example "Size: M".
            variant.selectedOptions.mapTo(options) { it.name + ": " + it.value }
        }
    }
}
