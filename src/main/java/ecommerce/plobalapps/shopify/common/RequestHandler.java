package ecommerce.plobalapps.shopify.common;

import android.content.Context;

/**
 * Sends the cart's analytics events (add to cart, edit cart, remove from cart).
 */
public class RequestHandler {

    private static RequestHandler instance;

    private final Context context;

    public RequestHandler(Context context) {
        this.context = context;
    }

    public static synchronized RequestHandler getInstance(Context context) {
        if (instance == null) instance = new RequestHandler(context.getApplicationContext());
        return instance;
    }
}
