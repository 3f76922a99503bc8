/*
 * Starts a CheckoutTask with an empty checkoutId, so a new checkout is made from the stored cart
 * with no address, integrations or attributes and an empty note.
 */
package ecommerce.plobalapps.shopify.api

import android.content.Context
import android.os.Messenger
import org.json.JSONObject
import privaza.android.baselib.callbacks.TaskCallback

/** Creates the checkout of the cart (see CheckoutTask). */
class CreateCheckoutTask(private val requestCode: Int, private val messenger: Messenger?, private val context: Context, details: JSONObject?,
                         buyNow: Boolean, note: String, private val callback: TaskCallback) {

    fun execute() = CheckoutTask(requestCode, messenger, context, null, "", null, null, "", "", callback).execute()
}
