/*
 * Runs a DiscountMatcher on the request JSON and URL and returns its result; context must be
 * non-null, or the !! throws.
 */
package ecommerce.plobalapps.shopify.common

import ecommerce.plobalapps.shopify.api.DiscountMatcher

import org.json.JSONObject

internal suspend fun CartService.matchCartDiscount(
    requestJsonObject: JSONObject,
    url: String
): JSONObject {
    val discountMatcher = DiscountMatcher(context!!,requestJsonObject,url)
    return discountMatcher.match()
}
