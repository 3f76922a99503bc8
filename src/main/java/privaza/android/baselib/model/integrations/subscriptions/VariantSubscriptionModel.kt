package privaza.android.baselib.model.integrations.subscriptions

import com.shopify.a.a.e
import com.shopify.buy3.Storefront

/**
 * Pairs one e-typed plan id with the Storefront selling plan options listed under it.
 */
data class VariantSubscriptionModel(
    val sPlanId : e,
    val vSellingPlans : List<Storefront.SellingPlanOption>
)
