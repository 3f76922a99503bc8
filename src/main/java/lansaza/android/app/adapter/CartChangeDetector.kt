/*
 * Decides whether the checkout held by SDKUtility no longer matches the app's cart, customer
 * address, custom fields and note integration. hasChanges first computes four flags through the
 * private helpers, then applies two shortcut checks, one on line counts and one on discounts. Any
 * exception along the way is reported as a change, including one thrown by the helpers' !!
 * assertions. The mapsDiffer call can delete an entry from the checkout's own custom attributes
 * map.
 */
package lansaza.android.app.adapter

import android.text.TextUtils
import ecommerce.plobalapps.shopify.buy3.model.LineItem
import ecommerce.plobalapps.shopify.buy3.model.LineItemDiscounts
import ecommerce.plobalapps.shopify.common.SDKUtility
import privaza.android.baselib.model.AddressModel
import privaza.android.baselib.model.IntegrationsModel

class CartChangeDetector(private val sdkUtility: SDKUtility?, private val customFields: HashMap<String, String>?, private val integrations: ArrayList<IntegrationsModel>?) {
    fun hasChanges(): Boolean {
        // The address and custom-field flags stay false when their inputs are missing, so a
        // missing customer or missing attributes never counts as a change by itself.
        var addressChanged = false
        var customFieldChanged = false


        try
        {
            if (SDKUtility.getCustomer() != null)
                addressChanged = shippingAddressChanged(sdkUtility?.checkoutNew?.shippingAddress, SDKUtility.getCustomer().address)
            val lineItemsChanged = lineItemsChanged()

            if (sdkUtility?.checkoutNew?.customAttributes != null && customFields != null)
                customFieldChanged = mapsDiffer(sdkUtility?.checkoutNew?.customAttributes, customFields)

            //notes
            val noteChanged = noteChanged()
            val discountAllocations=sdkUtility?.checkoutNew?.discountAllocations
            val cartLineItems=sdkUtility?.cart?.lineItems
            // A cart with more or fewer lines than the checkout counts as a change.
            if (cartLineItems != null && cartLineItems.size != sdkUtility?.checkoutNew?.checkoutLineItems?.size) return true
            // Only the first discount allocation is read; any positive amount, such as 0.50,
            // counts as a change even when nothing else differs.
            if (discountAllocations != null && discountAllocations.size > 0) {
                if (discountAllocations[0].amount.toFloat() > 0)
                    return true
            }
            // Together these checks return true whenever any of the four flags is set; false comes
            // back only when all four are false.
            if (lineItemsChanged && addressChanged) return true
            if (customFieldChanged && addressChanged) return true
            if (lineItemsChanged && customFieldChanged) return true
            if (noteChanged && (lineItemsChanged || customFieldChanged || addressChanged)) return true
            if (!lineItemsChanged && !addressChanged) {
                return customFieldChanged || noteChanged
            }
            return true

        } catch (e: Exception) {
            return true
        }

    }

    /**
     * The last note integration with a non-empty value wins, and a note entry with a null value
     * throws, which hasChanges reports as a change. With no note entry, a null checkout note
     * matches but an empty one does not.
     */
    private fun noteChanged(): Boolean {
        var noteValue: String? = null
        if (integrations != null) {
            for (i in integrations.indices) {
                if (TextUtils.equals(integrations[i].type, "note") && integrations[i].value!!.length > 0)
                    noteValue = integrations[i].value
            }
        }
        if (noteValue != sdkUtility?.checkoutNew?.note)
            return true
        else
            return false
    }

    private fun mapsDiffer(leftOp: HashMap<String, String>?, rightOp: HashMap<String, String>?): Boolean {

        // An attribute named key whose value is value, in any case, is removed before comparing;
        // hasChanges passes the checkout's own map, so the removal persists there.
        if (leftOp != null &&leftOp!!.containsKey("key") && leftOp!!["key"].equals("value", ignoreCase = true)) {
            leftOp!!.remove("key")
        }
        if (leftOp.isNullOrEmpty() && rightOp == null) {
            return false
        }
        // Only value sets are compared, so keys and duplicates are ignored: {a=1, b=1} against
        // {c=1} gives {1} on both sides, meaning no difference.
        return rightOp != null && !HashSet(leftOp?.values).equals(HashSet(rightOp.values))
    }

    private fun lineItemsChanged(): Boolean {
        var lineItemChanged = false
        val shopifyLineItemList: List<LineItem>? = sdkUtility?.checkoutNew?.checkoutLineItems
        val sfLineItemList = SDKUtility.CartLineItemList
        try {

            // A null checkout list throws here, and the catch reports a change.
            if (shopifyLineItemList!!.size != sfLineItemList.size) {
                return true
            }

            var aSFLineItem :LineItem
            var aShopifyLineItem : LineItem
            for (aSFLineItemIndex in sfLineItemList.indices) {
                aSFLineItem = sfLineItemList[aSFLineItemIndex]
                // the item counts as unchanged only when the last line item with its id has the same quantity
                lineItemChanged = true
                if (shopifyLineItemList != null) {
                    for (aShopifyLineItemIndex in 0 until shopifyLineItemList.size) {
                        aShopifyLineItem = shopifyLineItemList[aShopifyLineItemIndex]
                        if (aSFLineItem.id.equals(aShopifyLineItem.id)) {
                            lineItemChanged = aSFLineItem.quantity !== aShopifyLineItem.quantity
                        } else {
                            if (!HashSet(aSFLineItem.productOptions.values).equals(HashSet(aSFLineItem.productOptions.values))) {
                                lineItemChanged = false
                            }
                        }
                    }
                }

                // Stops at the first cart item judged changed; otherwise the result comes from the
                // last cart item.
                if (lineItemChanged)
                    break
            }

        } catch (e: Exception) {
            lineItemChanged = true
            return lineItemChanged
        }

        return lineItemChanged
    }

    private fun shippingAddressChanged(shopifyAddress: LineItemDiscounts.ShippingAddress?, sfAddress: AddressModel?): Boolean {
        // A missing checkout address always counts as changed.
        if (shopifyAddress == null) return true

            when {
            shopifyAddress.address1 != sfAddress?.address1 -> return true
            // Fields are paired phone with mobile, zip with pincode and province with state. A
            // null app address alongside a null address1 throws at the !!, which hasChanges
            // reports as a change.
            shopifyAddress.address2 != sfAddress!!.address2 -> return true
            shopifyAddress.phone != sfAddress.mobile -> return true
            shopifyAddress.zip != sfAddress.pincode -> return true
            shopifyAddress.country != sfAddress.country -> return true
            shopifyAddress.province != sfAddress.state -> return true
            shopifyAddress.city != sfAddress.city -> return true
            else -> return false
        }
    }
}
