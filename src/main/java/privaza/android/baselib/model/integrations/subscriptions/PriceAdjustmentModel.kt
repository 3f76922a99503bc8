/*
 * Holds one price adjustment's three prices, currency and discount details, all as unparsed
 * strings.
 */
package privaza.android.baselib.model.integrations.subscriptions

data class PriceAdjustmentModel(
    val price: String,
    val compareAtPrice: String,
    val perDeliveryPrice: String,
    val currency: String,
    val discountType: String,
    val discountValue: String
)
