package ecommerce.plobalapps.shopify.api

import android.content.Context
import android.os.Messenger
import android.text.TextUtils
import com.shopify.buy3.Storefront
import ecommerce.plobalapps.shopify.buy3.executors.AppExecutors
import ecommerce.plobalapps.shopify.buy3.model.Checkout
import ecommerce.plobalapps.shopify.buy3.model.LineItem
import ecommerce.plobalapps.shopify.buy3.model.LineItemDiscounts
import ecommerce.plobalapps.shopify.buy3.query.CartQueryFactory
import ecommerce.plobalapps.shopify.buy3.repository.CartRepository
import ecommerce.plobalapps.shopify.common.SDKUtility
import privaza.android.baselib.callbacks.TaskCallback
import privaza.android.baselib.model.AddressModel
import privaza.android.baselib.model.IntegrationsModel
import privaza.android.baselib.prefs.AppConfig

/**
 * Creates the checkout ([checkoutId] empty) from the storefront cart, which carries its checkout
 * URL, with the cart's lines, or updates the stored checkout of that id ([status] names what
 * changed). Either way the note (the last non-empty "note" integration, else [note]) and the order
 * attributes are put on the storefront cart (cartNoteUpdate, cartAttributesUpdate), so the order
 * the web checkout makes carries them; the checkout takes them as the storefront answered, and the
 * shipping address. The callback gets the checkout on the main thread; a storefront error fails it.
 */
class CheckoutTask(requestCode: Int, messenger: Messenger?, private val context: Context?, private val address: AddressModel?,
                   private val note: String, private val integrations: ArrayList<IntegrationsModel>?,
                   private val attributes: HashMap<String, String>?, private val checkoutId: String, status: String,
                   private val callback: TaskCallback?) {

    fun execute() {
        val sdkUtility = SDKUtility.getInstance(context)
        // With an id, only the stored checkout of that same id is used; any other id fails below.
        val base = if (TextUtils.isEmpty(checkoutId)) sdkUtility.cart else sdkUtility.checkoutNew?.takeIf { it.id == checkoutId }
        if (base == null) {
            callback?.onTaskFailed(IllegalStateException(if (TextUtils.isEmpty(checkoutId)) "no cart" else "no checkout $checkoutId"))
            return
        }
        // The last matching integration wins; ones with an empty value are skipped.
        val noteValue = integrations?.lastOrNull { it.type == "note" && !TextUtils.isEmpty(it.value) }?.value ?: note
        val executors = AppExecutors.getInstance()
        executors.networkIO().execute {
            val answered = try {
                val repository = CartRepository(SDKUtility.graphClient())
                // A null context throws here inside the try, so it fails through the callback.
                val query = CartQueryFactory(context!!)
                // Only the second call's cart is kept, so the note update must come first for
                // answered.note to reflect it.
                repository.cartNoteUpdate(base.id, noteValue) { it.cart(query).userErrors { e -> e.message() } }.blockingGet()
                // A null attribute map sends an empty attribute list.
                repository.cartAttributesUpdate(base.id, attributes.orEmpty().map { Storefront.AttributeInput(it.key, it.value) }) {
                    it.cart(query).userErrors { e -> e.message() }
                }.blockingGet()
            } catch (e: Exception) {
                executors.mainThread().execute { callback?.onTaskFailed(e) }
                // Returning here keeps complete from running after a failure.
                return@execute
            }
            executors.mainThread().execute { complete(sdkUtility, base, answered) }
        }
    }

    private fun complete(sdkUtility: SDKUtility, base: Checkout, answered: Storefront.Cart) {
        // An empty note from the storefront is stored as null.
        val checkout = Checkout(base.id, base.webUrl, base.attributes, base.lineItems, answered.note?.ifEmpty { null }, base.subtotalPrice, base.taxPrice,
            base.metafields, base.totalPrice, base.paymentDue, base.sessionToken)
        checkout.discountCodes = base.discountCodes
        checkout.currency = base.currency
        checkout.countryCode = base.countryCode
        // A new checkout copies the cart's lines, with null as the sixth argument; an update keeps
        // its existing line items.
        checkout.checkoutLineItems = if (!TextUtils.isEmpty(checkoutId)) base.checkoutLineItems else base.lineItems.map { line ->
            LineItem(line.variantId, line.sku, line.title, line.vendor, line.quantity, null, line.price, line.image, line.attributes)
                .also { it.id = line.id; it.productId = line.productId }
        }
        // Taken from the storefront's answer, not from the map passed in.
        checkout.customAttributes = answered.attributes.associateTo(HashMap()) { it.key to it.value }
        checkout.shippingAddress = address?.let {
            LineItemDiscounts.ShippingAddress(it.first_name, it.last_name, it.address1, it.address2, it.city, it.state, it.country, it.pincode, it.mobile)
        }
        sdkUtility.checkoutNew = checkout
        AppConfig.checkoutId = checkout.id
        callback?.onTaskCompleted(checkout)
    }
}
