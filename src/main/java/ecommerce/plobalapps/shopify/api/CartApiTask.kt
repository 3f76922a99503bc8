/*
 * Runs one discount-code change on the storefront cart on a new thread. execute picks
 * removeDiscount or applyDiscount by comparing the bundle's TAG with the resolved tag strings.
 * Both build the full list of codes the cart should keep and pass it to update. update replaces
 * the cart's codes in one blocking call, stores the mapped cart in SDKUtility and clears
 * localDiscount. The callbacks run on that worker thread.
 */
package ecommerce.plobalapps.shopify.api

import android.content.Context
import android.os.Bundle
import android.os.Messenger
import ecommerce.plobalapps.shopify.R
import ecommerce.plobalapps.shopify.buy3.query.CartQueryFactory
import ecommerce.plobalapps.shopify.buy3.repository.CartRepository
import ecommerce.plobalapps.shopify.buy3.util.CartMapper
import ecommerce.plobalapps.shopify.common.SDKUtility
import privaza.android.baselib.callbacks.TaskCallback
import privaza.android.baselib.prefs.AppManager

/**
 * A cart request run in the background, named by the bundle's "TAG": tag_remove_discount takes the
 * code under tag_discount_code off the storefront cart, tag_apply adds the code under tag_code. The
 * callback gets the cart after it, or the error.
 */
class CartApiTask(
    requestCode: Int,
    messenger: Messenger?,
    private val context: Context,
    private val bundle: Bundle,
    private val callback: TaskCallback?
) {

    fun execute() {
        Thread {
            try {
                // A TAG that matches neither string does nothing, and the callback is not called.
                if (bundle.get("TAG") == context.getString(R.string.tag_remove_discount)) removeDiscount()
                if (bundle.get("TAG") == context.getString(R.string.tag_apply)) applyDiscount()
            } catch (e: Exception) {
                callback?.onTaskFailed(e)
            }
        }.start()
    }

    private fun removeDiscount() {
        val code = bundle.getString(context.getString(R.string.tag_discount_code))
        // Codes are compared ignoring case, so removing "save10" also drops "SAVE10". A missing
        // code is null and matches nothing, so the list is resent unchanged.
        update(SDKUtility.getInstance(context).cart?.discountCodes.orEmpty().map { it.code }.filterNot { it.equals(code, ignoreCase = true) })
    }

    private fun applyDiscount() {
        val code = bundle.getString(context.getString(R.string.tag_code)) ?: ""
        // Existing matches are dropped before the code is appended, so it appears once:
        // ["A","SAVE10"] with "save10" sends ["A","save10"].
        update(SDKUtility.getInstance(context).cart?.discountCodes.orEmpty().map { it.code }.filterNot { it.equals(code, ignoreCase = true) } + code)
    }

    private fun update(codes: List<String>) {
        val sdkUtility = SDKUtility.getInstance(context)
        // The cart id comes from the app's prefs and is "" when none was saved.
        val cartId = AppManager.getInstance().getString(context, context.packageName, context.getString(R.string.pref_cart_id), "")
        val query = CartQueryFactory(context)
        val cart = CartRepository(SDKUtility.graphClient())
            .cartDiscountCodesUpdate(cartId, codes) { it.cart(query).userErrors { e -> e.message() } }.blockingGet()
        val checkout = CartMapper.toCartModel(cart)
        sdkUtility.cart = checkout
        // localDiscount is cleared only after the storefront cart has been updated and stored.
        sdkUtility.localDiscount = null
        callback?.onTaskCompleted(checkout)
    }
}
