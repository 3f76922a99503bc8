package privaza.android.baselib.model.integrations.subscriptions

import com.shopify.graphql.support.ID
import com.shopify.buy3.Storefront

/**
 * Pairs one ID-typed plan id with the Storefront selling plan options listed under it.
 */
data class VariantSubscriptionModel(
    val sPlanId : ID,
    val vSellingPlans : List<Storefront.SellingPlanOption>
)
