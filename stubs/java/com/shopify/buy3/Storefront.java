// Stand-in for the Shopify Buy SDK's Storefront (com.shopify.mobilebuysdk:buy3), which no reachable
// registry serves: only the types and members the project's code uses.
package com.shopify.buy3;

public class Storefront {

    public enum CartErrorCode {
        INVALID,
        LESS_THAN,
        INVALID_MERCHANDISE_LINE,
        MISSING_DISCOUNT_CODE,
        MISSING_NOTE,
        UNKNOWN_VALUE
    }

    public static class SellingPlan {
    }

    public static class SellingPlanOption {
    }
}
