/*
 * Brings the SDKUtility checkout in line with the app's cart, address, custom fields and note by
 * launching a CheckoutTask. execute stores its arguments in fields that the private helpers and
 * submit read. It then either submits straight away when no checkout exists, or runs syncCheckout.
 * syncCheckout compares the four inputs with the current checkout and picks one request, or
 * reports completion directly when nothing differs. Each execute call overwrites the state left by
 * the previous one.
 */
package lansaza.android.app.adapter

import android.content.Context
import android.text.TextUtils
import ecommerce.plobalapps.shopify.api.CheckoutTask
import ecommerce.plobalapps.shopify.buy3.model.LineItem
import ecommerce.plobalapps.shopify.buy3.model.LineItemDiscounts
import ecommerce.plobalapps.shopify.common.SDKUtility
import privaza.android.baselib.callbacks.TaskCallback
import privaza.android.baselib.model.AddressModel
import privaza.android.baselib.model.IntegrationsModel

class CheckoutSynchronizer {
    private var sdkUtility: SDKUtility? = null
    private var context: Context? = null
    private var integrations: ArrayList<IntegrationsModel>? = null
    private var customFields: HashMap<String, String>? = null
    private var callback: TaskCallback? = null
    private var address: AddressModel? = null


    fun execute(sdkUtility: SDKUtility, context: Context, integrations: ArrayList<IntegrationsModel>?, customFields: HashMap<String, String>?, address: AddressModel?, taskStatusCallback: TaskCallback) {
        this.sdkUtility = sdkUtility
        this.context = context
        this.integrations = integrations
        this.customFields = customFields
        this.address = address
        this.callback = taskStatusCallback

        // With no checkout yet, the task is submitted with an empty id and empty status, the same
        // request syncCheckout sends after discarding checkoutNew.
        if (sdkUtility.getCheckoutNew() == null)
            submit("", "")
        else
            syncCheckout()
    }


    private fun syncCheckout() {
        val lineItemsChanged = lineItemsChanged()
        var addressChanged = false
        // Without an app address, the address counts as unchanged.
        if (address != null)
            addressChanged = shippingAddressChanged(sdkUtility?.checkoutNew?.shippingAddress, address)

        val cfChanged = mapsDiffer(sdkUtility?.checkoutNew?.customAttributes, customFields)
        val noteChanged = noteChanged()
        // Any two of lines, address and custom fields changing, or the note changing together with
        // any of them, discards checkoutNew and submits with an empty id and empty status.
        if (lineItemsChanged && addressChanged) {
            sdkUtility?.checkoutNew = null
            submit("", "")
        } else if (cfChanged && addressChanged) {

            sdkUtility?.checkoutNew = null
            submit("", "")
        } else if (lineItemsChanged && cfChanged) {

            sdkUtility?.checkoutNew = null
            submit("", "")
        } else if (noteChanged && (lineItemsChanged || cfChanged || addressChanged)) {

            sdkUtility?.checkoutNew = null
            submit("", "")
        } else if (!lineItemsChanged && !addressChanged) {

            if (cfChanged && noteChanged) {

                if(sdkUtility?.checkoutNew!=null) {
                    submit(sdkUtility?.checkoutNew?.id!!, "ON")
                }
            } else if (cfChanged) {
                if (sdkUtility?.checkoutNew != null)
                submit(sdkUtility?.checkoutNew?.id!!, "orderCustom")
            } else if (noteChanged) {
                if (sdkUtility?.checkoutNew != null)
                    submit(sdkUtility?.checkoutNew?.id!!, "note")
            } else {
                // Nothing differs, so no task runs and the callback receives completed directly.
                callback?.onTaskCompleted("completed")
            }
        } else {
            // This branch is reached only when exactly one of lines or address changed and neither
            // custom fields nor note did. A line change submits an empty id with status Y; an
            // address change submits the current id with an empty status.
            val line = if (lineItemsChanged) "Y" else "N"
            if (lineItemsChanged) {
                if (sdkUtility?.getCheckoutNew() != null) {
                    submit("", line)
                }
            } else {
                if (sdkUtility?.getCheckoutNew() != null)
                    submit(sdkUtility?.checkoutNew?.id!!, "")
            }
        }
    }

    private fun submit(checkoutId: String, status: String) {
        // An exception while building or starting the task is only printed, so the callback is
        // never notified.
        try {
            CheckoutTask(-1, null, context, address, "", integrations,
                    customFields, checkoutId, status, callback).execute()
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

    }

    private fun lineItemsChanged(): Boolean {
        var lineItemChanged = false
        val shopifyLineItemList: List<LineItem>? = sdkUtility?.getCheckoutNew()?.checkoutLineItems
        val sfLineItemList = SDKUtility.CartLineItemList
        try {
            // A missing checkout list throws here, and the catch reports a change; the loop below
            // stops at the first cart item judged changed.
            if (shopifyLineItemList!!.size != sfLineItemList.size) {
                return true
            }
            var aSFLineItem : LineItem
            var aShopifyLineItem : LineItem
            for (aSFLineItemIndex in 0 until sfLineItemList.size) {
                aSFLineItem = sfLineItemList[aSFLineItemIndex]
                // the item counts as unchanged only when the last line item with its id has the same quantity
                lineItemChanged = true
                if (shopifyLineItemList != null) {
                    for (aShopifyLineItemIndex in 0 until shopifyLineItemList!!.size) {
                        aShopifyLineItem = shopifyLineItemList!![aShopifyLineItemIndex]
                        if (aSFLineItem.id.equals(aShopifyLineItem.id)) {
                            lineItemChanged = aSFLineItem.quantity !== aShopifyLineItem.quantity
                        } else {
                            if (!HashSet(aSFLineItem.productOptions.values).equals(HashSet(aSFLineItem.productOptions.values))) {
                                lineItemChanged = false
                            }
                        }
                    }
                }
                if (lineItemChanged)
                    break
            }

        } catch (e: Exception) {
            lineItemChanged = true
            return lineItemChanged
        }

        return lineItemChanged
    }

    /**
     * Null-safe pairwise comparison, pairing phone with mobile, zip with pincode and province with
     * state. A null checkout address differs from the app address whenever any mapped app field is
     * set.
     */
    private fun shippingAddressChanged(shopifyAddress: LineItemDiscounts.ShippingAddress?, sfAddress: AddressModel?): Boolean {
        if ((shopifyAddress?.address1 != sfAddress?.address1 || shopifyAddress?.address2 != sfAddress?.address2
                || shopifyAddress?.phone != sfAddress?.mobile)

                || (shopifyAddress?.zip != sfAddress?.pincode || shopifyAddress?.country != sfAddress?.country
                || shopifyAddress?.province != sfAddress?.state) || shopifyAddress?.city != sfAddress?.city) {
            return true
        }
        return false
    }


    /**
     * Unlike CartChangeDetector, nothing is removed first. A null customFields map gives false;
     * otherwise only the value sets are compared.
     */
    private fun  mapsDiffer(leftOp: HashMap<String, String>?, rightOp: HashMap<String, String>?): Boolean {
        if (leftOp.isNullOrEmpty() && rightOp == null) {
            return false
        }
        return rightOp != null && !HashSet(leftOp?.values).equals(HashSet(rightOp.values))
    }

    /**
     * The last non-empty note integration is compared with the checkout note. A note entry with a
     * null value throws, and since nothing here catches it, the exception escapes execute.
     */
    private fun noteChanged(): Boolean {
        var noteValue: String? = null
        if (integrations != null) {
            for (i in integrations!!.indices) {

                if(TextUtils.equals(integrations!![i].type, "note") &&  integrations!![i].value!!.length > 0)
                    noteValue = integrations!![i].value

            }
        }
        if (noteValue != sdkUtility?.checkoutNew?.note)
            return true
        else
            return false
    }

}
