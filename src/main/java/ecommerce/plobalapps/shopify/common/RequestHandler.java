/*
 * Each public method starts from itemParams, adds its own keys, and passes the map to track. track
 * reports it through AnalyticsTracker with the context held by this object. getInstance shares one
 * instance, built from the first caller's application context.
 */
package ecommerce.plobalapps.shopify.common;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;

import java.util.HashMap;
import java.util.Map;

import privaza.android.baselib.model.ShoppingCartItem;
import privaza.android.baselib.model.Variant;
import privaza.android.baselib.prefs.AnalyticsTracker;

/**
 * Sends the cart's analytics events (add to cart, edit cart, remove from cart).
 */
public class RequestHandler {

    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static RequestHandler instance;

    private final Context context;

    public RequestHandler(Context context) {
        this.context = context;
    }

    public static synchronized RequestHandler getInstance(Context context) {
        // Storing the application context rather than the caller's keeps no activity alive.
        if (instance == null) instance = new RequestHandler(context.getApplicationContext());
        return instance;
    }

    /**
     * The item added (its variant's price when known); msg is the host request the add came with.
     */
    public void sendCleverTapAddToCartAnalytics(Message msg, Bundle bundle, ShoppingCartItem item, Variant variant) {
        // The quantity comes from the item itself, whereas edit and remove report the quantity
        // they are passed.
        Map<String, Object> params = itemParams(item, item.getQuantity());
        // Without a variant, the event carries no "price" key.
        if (variant != null) params.put("price", variant.getPrice());
        // The source is read from the "SOURCE PAGE" key, including the space, while removal reads
        // "source_screen". A missing key gives "".
        params.put("source", bundle.getString("SOURCE PAGE", ""));
        track("add_to_cart", params);
    }

    public void sendCleverTapEditCartAnalytics(ShoppingCartItem item, int position, int quantity) {
        Map<String, Object> params = itemParams(item, quantity);
        params.put("position", position);
        track("edit_cart", params);
    }

    public void sendCleverTapRemoveCartAnalytics(Bundle bundle, ShoppingCartItem item, int position, int quantity) {
        Map<String, Object> params = itemParams(item, quantity);
        params.put("position", position);
        params.put("source", bundle.getString("source_screen", ""));
        track("remove_from_cart", params);
    }

    private Map<String, Object> itemParams(ShoppingCartItem item, int quantity) {
        Map<String, Object> params = new HashMap<>();
        // An item without a product still sends product_id, as "".
        params.put("product_id", item.getProduct() == null ? "" : item.getProduct().getProduct_id());
        // HashMap accepts null, so a null variant id is reported as null.
        params.put("variant_id", item.getVariant_id());
        params.put("quantity", quantity);
        return params;
    }

    private void track(String event, Map<String, Object> params) {
        AnalyticsTracker.getInstance(context).trackEvent(event, params);
    }
}
