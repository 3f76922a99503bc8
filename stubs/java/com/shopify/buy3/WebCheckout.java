// Stands in for Shopify's web checkout (the page at a cart's checkoutUrl, where the buyer pays):
// paying makes the storefront stand-in's cart an order, and Shopify tells the shop's platform of it
// (with the cart's note and attributes) through its orders/create webhook, at the address the
// platform registered.
package com.shopify.buy3;

import com.shopify.graphql.support.ID;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public final class WebCheckout {

    private WebCheckout() {
    }

    /** Pays for the cart as the buyer of that e-mail; answers the new order's global id. */
    public static String pay(String cartId, String email, String webhook) throws Exception {
        Storefront.Cart cart = StorefrontServer.get().cart(new ID(cartId));
        Storefront.Order order = StorefrontServer.get().placeOrder(cartId, email);
        JSONArray attributes = new JSONArray();
        for (Storefront.Attribute a : cart.attributes) attributes.put(new JSONObject().put("name", a.key).put("value", a.value));
        JSONObject event = new JSONObject().put("checkout_token", cartId).put("id", order.id.toString()).put("name", order.name)
            .put("note", cart.note).put("note_attributes", attributes);
        HttpURLConnection post = (HttpURLConnection) new URL(webhook).openConnection();
        post.setRequestMethod("POST");
        post.setDoOutput(true);
        try (OutputStream out = post.getOutputStream()) {
            out.write(event.toString().getBytes(StandardCharsets.UTF_8));
        }
        // Shopify accepts any 2xx reply and retries failed deliveries; this stub throws on
        // anything but 200.
        if (post.getResponseCode() != 200) throw new IOException("webhook " + webhook + " answered " + post.getResponseCode());
        return order.id.toString();
    }
}
