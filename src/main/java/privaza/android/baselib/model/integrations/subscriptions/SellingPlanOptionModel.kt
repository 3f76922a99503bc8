package privaza.android.baselib.model.integrations.subscriptions

import com.shopify.a.a.e
import com.shopify.buy3.Storefront

/**
 * The id is typed as e; frequencies holds the whole Storefront selling plan. Priceadjustment may
 * be null.
 */
data class SellingPlanOptionModel(
    val id: e,
    val neme: String,
    val value: String,
    val priceAdjustment: PriceAdjustmentModel?,
    val frequencies: Storefront.SellingPlan
)
