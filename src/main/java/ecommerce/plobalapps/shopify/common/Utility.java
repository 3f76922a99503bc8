package ecommerce.plobalapps.shopify.common;

import android.content.Context;

import java.util.List;

import privaza.android.baselib.model.Variant;

/**
 * Lookups shared by the cart and order screens.
 */
public class Utility {

    private static Utility instance;

    public static synchronized Utility getInstance(Context context) {
        if (instance == null) instance = new Utility();
        return instance;
    }

    /**
     * The variant of that id (its number or its global id) in the list, or null.
     */
    public Variant getVariantByVariantId(String variantId, List<Variant> variants) {
        if (variantId == null || variants == null) return null;
        String id = variantId.replace("gid://shopify/ProductVariant/", "");
        for (Variant variant : variants) {
            if (variant != null && id.equals(variant.getVariants_Id())) return variant;
        }
        return null;
    }
}
