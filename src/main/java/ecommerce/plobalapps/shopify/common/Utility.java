package ecommerce.plobalapps.shopify.common;

import android.content.Context;

import java.util.List;

import ecommerce.plobalapps.shopify.R;
import privaza.android.baselib.model.Variant;
import privaza.android.baselib.prefs.SecurePrefs;

/**
 * Lookups shared by the cart and order screens.
 */
public class Utility {

    private static Utility instance;
    private final Context context;

    private Utility(Context context) {
        this.context = context;
    }

    public static synchronized Utility getInstance(Context context) {
        // A different application context replaces the instance. Otherwise the same one is reused.
        if (instance == null || instance.context != context.getApplicationContext()) instance = new Utility(context.getApplicationContext());
        return instance;
    }

    /**
     * Whether a customer is signed in (the flag the app keeps in SecurePrefs).
     */
    public boolean IsUserLoggedIn() {
        // false when the flag was never stored.
        return new SecurePrefs(context, context.getPackageName()).getBoolean(context.getString(R.string.is_user_loged_in), false);
    }

    /**
     * Whether the shop has customer accounts: "optional", "required" or "disabled" (the shop
     * configuration's customer_accounts; NULLABLE).
     */
    public String getCustomerAccountSettings() {
        // null when the configuration was never stored.
        return new SecurePrefs(context, context.getPackageName()).getString("customer_accounts", null);
    }

    /**
     * The shop's web address without scheme (the configuration's "shop_url").
     */
    public String getShop_url() {
        // An empty string when unset.
        return new SecurePrefs(context, context.getPackageName()).getString("shop_url", "");
    }

    /**
     * The variant of that id (its number or its global id) in the list, or null.
     */
    public Variant getVariantByVariantId(String variantId, List<Variant> variants) {
        if (variantId == null || variants == null) return null;
        // Stripping the prefix lets both id forms match the stored number. For example,
        // ".../ProductVariant/42" compares as "42". Null entries are skipped.
        String id = variantId.replace("gid://shopify/ProductVariant/", "");
        for (Variant variant : variants) {
            if (variant != null && id.equals(variant.getVariants_Id())) return variant;
        }
        return null;
    }
}
