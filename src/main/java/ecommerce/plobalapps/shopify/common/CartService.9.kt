package ecommerce.plobalapps.shopify.common

import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import ecommerce.plobalapps.shopify.R
import ecommerce.plobalapps.shopify.api.CartApiTask
import ecommerce.plobalapps.shopify.buy3.model.CartLineItem
import ecommerce.plobalapps.shopify.buy3.model.Discount
import ecommerce.plobalapps.shopify.buy3.model.LineItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import org.json.JSONArray
import org.json.JSONObject
import privaza.android.baselib.model.LocalCart
import privaza.android.baselib.model.ShoppingCartItem
import privaza.android.baselib.prefs.AnalyticsTracker
import privaza.android.baselib.prefs.AppConfig
import privaza.android.baselib.prefs.ErrorReporter

/**
 * Matches the local cart against the cart lines returned by Shopify and reports failures to
 * analytics; localCart may be null, in which case an empty cart ID is reported.
 */
class CartService(
    val mContext: Context,
    private val scope: CoroutineScope,
    private val localCart: LocalCart?
) {
    private var sdkUtility: SDKUtility? = null

    private lateinit var plobalFunctions: AnalyticsTracker


    /**
     * Returns the rebuilt line items only when every local item found a matching cart line and no
     * matched line cleared the add flag; otherwise returns an empty list. Any exception, including
     * malformed linked-product JSON, is reported and also yields an empty list.
     */
    fun validateWithShopify(
        tempShoppingCartItems: ArrayList<ShoppingCartItem>,
        cartLineItems: List<CartLineItem>
    ): List<LineItem> {
        // Starts true and can only be cleared, never set back, so one failing item empties the
        // whole result.
        var shouldAddToCart = true
        var productIndex = -1
        val CartLineItemList = mutableListOf<LineItem>()
        try {
            for (index in 0 until tempShoppingCartItems.size) {
                val tempItem = tempShoppingCartItems[index]
                val updatedCustomAttributes = LinkedHashMap<String, String?>()
                val product = tempItem.product
                var itemProperties: MutableMap<String, String>? =
                    tempItem.customAttributes
                var isExcludablePropChecked = false

                /**
                 * If "Exclude Property" is set,
                 * then drop the custom attribute with that key
                 * from the item's properties
                 */
                if (product.excludeProperties != null &&
                    !TextUtils.isEmpty(product.excludeProperties)
                ) {
                    // The key comparison ignores case, so "Gift" also drops "gift". If
                    // customAttributes is null here, the !! throws and the catch returns an empty
                    // list.
                    val excludeAttr = product.excludeProperties!!

                    // Remove property from our cart items properties
                    val filteredProperties: MutableMap<String, String> = mutableMapOf()
                    itemProperties!!.forEach { entry ->
                        if (!excludeAttr.equals(entry.key, true)) {
                            filteredProperties.put(entry.key, entry.value)
                        }
                    }
                    itemProperties = filteredProperties
                    isExcludablePropChecked = true
                }

                if (!isExcludablePropChecked) {
                    itemProperties = tempItem.customAttributes
                }

                if (itemProperties != null && itemProperties.size > 0) {
                    // Add a line item for every linked product found in the cart
                    if (itemProperties.containsKey("pa_linked_products")) {
                        // The value is a JSON array of objects holding "product_id" and
                        // "variant_id", both compared against IDs with the gid prefix removed.
                        val pa_linked_products: JSONArray =
                            JSONArray(itemProperties["pa_linked_products"])
                        for (i in 0 until pa_linked_products.length()) {
                            val obj: JSONObject = pa_linked_products.getJSONObject(i)
                            val linkedProductId: String = obj.getString("product_id")
                            val linkedVariantId: String = obj.getString("variant_id")
                            for (z in 0 until cartLineItems.size) {
                                val cartLineItem = cartLineItems[z]
                                val tempLineItem =
                                    cartLineItem.productId.replace("gid://shopify/Product/", "")
                                val tempVariant =
                                    cartLineItem.variantId.replace("gid://shopify/ProductVariant/", "")
                                val tempsellingplanid = cartLineItem.sellingPlanId
                                    .replace("gid://shopify/SellingPlan/", "")
                                // The selling plan must match the parent item's plan, so a linked
                                // product only counts when it sits under the same subscription
                                // plan.
                                if (tempLineItem == linkedProductId && linkedVariantId == tempVariant && tempsellingplanid == tempItem.selling_plan_id) {
                                    val variantID: String = IDutility.getEndPointwithID(
                                        "gid://shopify/ProductVariant/", tempVariant
                                    )
                                    val temp = LineItem(
                                        variantID.trim { it <= ' ' },
                                        cartLineItem.productId,
                                        cartLineItem.title,
                                        cartLineItem.price,
                                        cartLineItem.quantity,
                                        null,
                                        cartLineItem.imageUrl,
                                        null, null
                                    )
                                    CartLineItemList.add(temp)
                                    // Only the first matching cart line is taken for each linked
                                    // entry.
                                    break
                                }
                            }
                        }
                    }
                    // Copy the remaining attributes, leaving out the internal keys
                    for (key in itemProperties.keys) {
                        if (key != "hide_from_display" &&
                            key != "pa_linked_products"
                        ) {
                            updatedCustomAttributes[key] = itemProperties[key]
                        }
                    }
                }
                // Reset for each item so that a match left over from the previous item cannot hide
                // a miss.
                productIndex = -1
                for (z in 0 until cartLineItems.size) {
                    val cartLineItem = cartLineItems[z]
                    val tempLineItem =
                        cartLineItem.productId.replace("gid://shopify/Product/", "")
                    val tempVariant = cartLineItem.variantId.replace("gid://shopify/ProductVariant/", "")
                    val tempsellingplanid = cartLineItem.sellingPlanId
                        .replace("gid://shopify/SellingPlan/", "")
                    /**
                     * Skipping if not same product
                     */
                    if (tempLineItem != product.product_id) continue
                    /**
                     * Skipping if not same variant of product
                     */
                    val localVariantId = tempItem.variant_id
                    // A cart line with discount allocations marks the local item as discounted
                    // before the comparison below. Because of this, an item that was discounted
                    // once keeps the flag and can then only match discounted lines.
                    val _hasDiscountAllocation = cartLineItem.discountAllocations.size > 0
                    val hasDiscountAllocation = if (_hasDiscountAllocation) {
                        tempItem.has_discount_allocation = 1
                        1
                    } else 0
                    // Product, variant, selling plan and discount state must all agree, so the
                    // same variant appears as separate lines when plans or discounts differ.
                    if (localVariantId == tempVariant && tempsellingplanid == tempItem.selling_plan_id
                        && tempItem.has_discount_allocation == hasDiscountAllocation
                    ) {

                        // The flag is cleared when the matched line is not limited, or when the
                        // local quantity is more than the quantity the cart line holds.
                        if (!cartLineItem.isLimited || tempItem.quantity > cartLineItem.quantity) {
                            shouldAddToCart = false
                        }
                        val variantID: String =
                            IDutility.getEndPointwithID("gid://shopify/ProductVariant/", localVariantId)
                        // The cart line's quantity is used rather than the local quantity, so the
                        // result reflects what Shopify accepted.
                        val temp = LineItem(
                            variantID.trim { it <= ' ' },
                            cartLineItem.productId,
                            cartLineItem.title,
                            cartLineItem.price,
                            cartLineItem.quantity,
                            null,
                            cartLineItem.imageUrl,
                            null, updatedCustomAttributes
                        )
                        CartLineItemList.add(temp)
                        productIndex = z
                        break
                    }
                }
                // Stop as soon as an item has no matching cart line
                if (productIndex == -1) {
                    // One unmatched item aborts the whole check, and the items after it are not
                    // examined.
                    shouldAddToCart = false
                    break
                }
            }

            if (shouldAddToCart && CartLineItemList.size > 0) {
                // The shared list is updated only on success, so a failed check leaves the
                // previous value in place.
                SDKUtility.CartLineItemList = CartLineItemList
                return CartLineItemList
            } else {
                return mutableListOf()
            }

        } catch (exp: Exception) {
            sendCartAPIFailed(
                mContext.getString(R.string.exceptions),
                localCart?.cartID ?: "",
                "",
                "",
                0,
                exp.message ?: ""
            )
        }
        return mutableListOf()
    }

    fun clearService() {
        // This cancels the scope's context, so any coroutine later launched in this scope is
        // cancelled straight away. Call it only when the service is finished with.
        scope.coroutineContext.cancel()
    }

    /**
     * plobalFunctions is lateinit, so it must be assigned before any of the analytics methods run;
     * otherwise tracking throws an uninitialised-property exception.
     */
    fun sendWebviewFailedToLoadAnalytics(eventName: String, url: String, statusCode: String, reasonPhrase: String) {
        val cartID: String = localCart?.cartID ?: ""
        val queryParameters: LinkedHashMap<String, String> = LinkedHashMap()
        queryParameters[mContext.getString(R.string.tag_analytics_webview_url)] = url
        queryParameters[mContext.getString(R.string.tag_analytics_cart_error_message)] = reasonPhrase
        queryParameters[mContext.getString(R.string.tag_analytics_cart_response_code)] = statusCode
        queryParameters[mContext.getString(R.string.tag_analytics_cart_id)] = cartID

        val shoppingCartBundle = Bundle()
        shoppingCartBundle.putString(
            mContext.getString(R.string.tag_analytics_cart_id),
            cartID
        )
        shoppingCartBundle.putString(
            mContext.getString(R.string.tag_analytics_webview_url), url
        )
        shoppingCartBundle.putString(
            mContext.getString(R.string.tag_analytics_cart_error_message), reasonPhrase
        )
        shoppingCartBundle.putString(
            mContext.getString(R.string.tag_analytics_cart_response_code),
            statusCode
        )

        val cleverTapPropertiesMap = JSONObject()
        cleverTapPropertiesMap.put(
            mContext.getString(R.string.tag_analytics_category),
            mContext.getString(R.string.tag_analytics_cart)
        )
        cleverTapPropertiesMap.put(
            mContext.getString(R.string.tag_analytics_event_name),
            eventName
        )
        // Only queryParameters reach the tracker.
        plobalFunctions.track(eventName, queryParameters)
    }

    fun sendDBOperationFailedAnalytics(eventName: String, message: String) {
        val cartID: String = localCart?.cartID ?: ""
        val queryParameters: LinkedHashMap<String, String> = LinkedHashMap()
        queryParameters[mContext.getString(R.string.tag_analytics_cart_error_message)] = message
        queryParameters[mContext.getString(R.string.tag_analytics_cart_id)] = cartID

        val shoppingCartBundle = Bundle()
        shoppingCartBundle.putString(
            mContext.getString(R.string.tag_analytics_cart_id),
            cartID
        )
        shoppingCartBundle.putString(
            mContext.getString(R.string.tag_analytics_cart_error_message), message
        )

        val cleverTapPropertiesMap = JSONObject()
        cleverTapPropertiesMap.put(
            mContext.getString(R.string.tag_analytics_category),
            mContext.getString(R.string.tag_analytics_cart)
        )
        cleverTapPropertiesMap.put(
            mContext.getString(R.string.tag_analytics_event_name),
            eventName
        )
        plobalFunctions.track(eventName, queryParameters)
    }

    fun sendCleverTapDiscountCouponAnalytics(
        discount: Discount,
        isDiscountValid: Boolean
    ) {
        try {
            // Failures here are passed to ErrorReporter and never thrown, so analytics cannot
            // break the discount flow.
            val clevertap = AnalyticsTracker.getInstance(mContext.applicationContext)
            val createEventMap: HashMap<String, Any> =
                HashMap()
            createEventMap[mContext.getString(R.string.tag_analytics_macro_discount_code)] = discount.code
            createEventMap[mContext.getString(R.string.tag_analytics_macro_coupon_discount_price)] = discount.amount
            // A valid code is reported with the "added" action and an invalid one with the
            // "removed" action.
            if (isDiscountValid) {
                createEventMap[mContext.getString(R.string.tag_analytics_macro_action)] =
                    mContext.getString(R.string.tag_clever_tap_favourite_added)
            } else {
                createEventMap[mContext.getString(R.string.tag_analytics_macro_action)] =
                    mContext.getString(R.string.tag_clever_tap_favourite_removed)
            }

            val cleverTapPropertiesMap = JSONObject()
            cleverTapPropertiesMap.put(
                mContext.getString(R.string.tag_analytics_category),
                mContext.getString(R.string.tag_analytics_discount)
            )
            cleverTapPropertiesMap.put(
                mContext.getString(R.string.tag_analytics_event_name),
                mContext.getString(R.string.event_discount_coupon)
            )
            clevertap.track(createEventMap, cleverTapPropertiesMap)
        } catch (e: Exception) {
            ErrorReporter(
                mContext,
                e,
                AppConfig.config.app_id,
                "",
                javaClass.simpleName
            )
        }
    }

    fun removeDiscountFromCheckout() {

        try {
            val bundle = Bundle()
            bundle.putSerializable(
                "TAG",
                mContext.getString(R.string.tag_remove_discount)
            )
            // sdkUtility must already hold a local discount; if it does not, the exception is
            // swallowed by the empty catch and no request is sent.
            val discountcode = sdkUtility!!.localDiscount.code
            bundle.putString(mContext.getString(R.string.tag_discount_code), discountcode)
            // The request is built with -1 and null arguments, and its outcome is not observed
            // here.
            CartApiTask(-1, null, mContext, bundle, null).execute()
        } catch (e: Exception) {
        }
    }
}
