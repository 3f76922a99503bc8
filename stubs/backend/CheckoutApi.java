// Part of the platform backend stand-in: the checkouts the app sends buyers to and the orders they
// became. Shopify's orders/create webhook tells it a checkout's order; the app asks whether its
// checkout was paid. State in memory.
package backend;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class CheckoutApi {

    /** The orders, by the checkout (cart) they came from. */
    private final Map<String, Map<String, Object>> orders = new HashMap<>();

    private CheckoutApi() {
    }

    static void register(PlatformBackend backend) {
        CheckoutApi api = new CheckoutApi();
        backend.server.createContext("/api/mobile/webhooks/orders_create", api::orderCreated);
        backend.server.createContext("/api/mobile/checkout/status", api::status);
    }

    private void orderCreated(HttpExchange exchange) throws IOException {
        Map<String, Object> order = Json.object(PlatformBackend.body(exchange));
        synchronized (orders) {
            orders.put(String.valueOf(order.get("checkout_token")), order);
        }
        PlatformBackend.send(exchange, 200, "{}");
    }

    /**
     * A paid checkout: 200 with the thank-you title and its order (with its note and attributes);
     * any other: 402 with the failure title.
     */
    private void status(HttpExchange exchange) throws IOException {
        String checkout = String.valueOf(Json.object(PlatformBackend.body(exchange)).get("checkout_id"));
        Map<String, Object> order;
        synchronized (orders) {
            order = orders.get(checkout);
        }
        if (order == null) {
            PlatformBackend.send(exchange, 402, Json.write(Map.of("title", "Payment failure", "message", "No order was placed for checkout " + checkout)));
        } else {
            PlatformBackend.send(exchange, 200, Json.write(Map.of("title", "Thank you for your order", "order_id", order.get("name"),
                "order", order.get("id"), "message", "Order " + order.get("name") + " is confirmed",
                "note", order.getOrDefault("note", ""), "note_attributes", order.getOrDefault("note_attributes", List.of()))));
        }
    }
}
