package ecommerce.plobalapps.shopify.buy3.util

import android.content.Context
import com.shopify.buy3.Storefront
import ecommerce.plobalapps.shopify.buy3.model.CartLineItem
import ecommerce.plobalapps.shopify.buy3.model.Checkout
import ecommerce.plobalapps.shopify.buy3.model.Discount
import org.json.JSONObject
import privaza.android.baselib.model.ImageInfo
import privaza.android.baselib.model.ProductModel
import java.math.BigDecimal

/**
 * Turns the storefront's answers into the app's models: a cart into a Checkout, product nodes into
 * the products the cart shows.
 */
object CartMapper {

    @JvmStatic
    fun mapCart(cart: Storefront.Cart?): Checkout? = cart?.let { toCartModel(it) }

    /**
     * Totals, tax and discounts are the storefront's; ids stay global ids. A code's amount is what
     * its allocations take off the lines.
     */
    @JvmStatic
    fun toCartModel(cart: Storefront.Cart): Checkout {
        // The index is the line's place in the storefront cart, so the items keep the cart's line
        // order.
        val lineItems = cart.lines.mapIndexed { index, line -> lineItem(line, index) }
        // The storefront's total goes into both total arguments.
        val total = BigDecimal(cart.cost.totalAmount.amount)
        return Checkout(
            cart.id.toString(), cart.checkoutUrl, ArrayList(), lineItems, cart.note,
            BigDecimal(cart.cost.subtotalAmount.amount), BigDecimal(cart.cost.totalTaxAmount.amount),
            HashMap(), total, total, null
        ).apply {
            // A code's amount is the sum of every line's allocations that carry that code. Lines
            // taking 2.50 and 1.00 under one code give "3.50"; a code with no allocations gives
            // "0".
            discountCodes = cart.discountCodes.map { code ->
                val amount = cart.lines.flatMap { it.discountAllocations }.filter { it.code == code.code }
                    .fold(BigDecimal.ZERO) { sum, allocation -> sum + BigDecimal(allocation.discountedAmount.amount) }
                // toPlainString keeps the amount free of exponent notation, such as "3.50" rather
                // than "3.5E+0".
                Discount(code.code, amount.toPlainString(), code.applicable)
            }
            countryCode = cart.buyerIdentity?.countryCode?.name
        }
    }

    private fun lineItem(line: Storefront.CartLine, index: Int): CartLineItem {
        val variant = line.merchandise
        val attributes = LinkedHashMap<String, String>()
        line.attributes.forEach { attributes[it.key] = it.value }
        val discounts = line.discountAllocations.map {
            CartLineItem.CartLineItemDiscount(BigDecimal(it.discountedAmount.amount), it.code)
        }
        val item = CartLineItem(
            line.id.toString(), line.id.toString(), variant.id.toString(), variant.sku, variant.product.title,
            variant.product.vendor, line.quantity, BigDecimal(line.cost.amountPerQuantity.amount), discounts,
            attributes, true, false, variant.product.handle, null, index, imageInfo(variant.image)
        )
        item.productId = variant.product.id.toString()
        // An empty string when the storefront gives no product type, so readers never see null.
        item.productType = variant.product.productType ?: ""
        item.variantTitle = variant.title
        // -1 means the storefront did not report a count, which keeps it apart from a real 0.
        item.variantAvailableQuantity = variant.quantityAvailable ?: -1
        item.availableForSale = variant.availableForSale
        line.sellingPlanAllocation?.sellingPlan?.let { plan ->
            item.sellingPlanId = plan.id.toString()
            // The subscription string is JSON such as {"id":…,"name":…,"price":…}. The price is
            // the per-unit amount of this line.
            item.subscriptionString = JSONObject().put("id", item.sellingPlanId).put("name", plan.name)
                .put("price", line.cost.amountPerQuantity.amount).toString()
        }
        return item
    }

    /**
     * Fills the products from the storefront's product nodes (ProductMetafieldsQuery): with
     * withPrice, the price and price before sale of the first variant for sale and whether any is;
     * always, the rating metafield (key "rating", in the given namespace or any when it is empty).
     * Products the answer lacks are returned as they were; null when there is no answer to read.
     */
    @JvmStatic
    fun mapProductsToCart(context: Context, response: Any?, products: ArrayList<ProductModel?>, withPrice: Boolean, namespace: String): ArrayList<ProductModel>? {
        // Any answer that is not a list gives null. Entries that are not product nodes are
        // dropped.
        val nodes = (response as? List<*>)?.filterIsInstance<Storefront.Product>() ?: return null
        val mapped = ArrayList<ProductModel>()
        for (product in products.filterNotNull()) {
            // product_id holds only the number part of the global id, so the match uses the text
            // after the last '/'. For example, ".../Product/123" matches "123".
            nodes.firstOrNull { it.id.toString().substringAfterLast('/') == product.product_id }?.let { node ->
                if (withPrice) {
                    // The first variant for sale, else the first variant of all. With no variants,
                    // both prices become null.
                    val variant = node.variants.firstOrNull { it.availableForSale } ?: node.variants.firstOrNull()
                    product.price = variant?.price?.amount
                    product.comparePrice = variant?.compareAtPrice?.amount
                    product.inventory_available = node.variants.any { it.availableForSale }
                }
                // Null metafields are skipped. An empty namespace accepts the "rating" key from
                // any namespace.
                product.rating = node.metafields.firstOrNull {
                    it != null && it.key == "rating" && (namespace.isEmpty() || it.namespace == namespace)
                }?.value
            }
            // Products with no matching node are added unchanged. Null entries are dropped, so the
            // result can be shorter than the input.
            mapped.add(product)
        }
        return mapped
    }

    @JvmStatic
    fun imageInfo(image: Storefront.Image?): ImageInfo? = image?.let {
        ImageInfo().apply {
            id = it.id.toString()
            src = it.url
        }
    }
}
