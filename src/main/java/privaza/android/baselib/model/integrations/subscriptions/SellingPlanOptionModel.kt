package privaza.android.baselib.model.integrations.subscriptions

import com.shopify.graphql.support.ID
import com.shopify.buy3.Storefront

/**
 * The id is typed as ID; frequencies holds the whole Storefront selling plan. Priceadjustment may
 * be null.
 */
data class SellingPlanOptionModel(
    val id: ID,
    val neme: String,
    val value: String,
    val priceAdjustment: PriceAdjustmentModel?,
    val frequencies: Storefront.SellingPlan
)
