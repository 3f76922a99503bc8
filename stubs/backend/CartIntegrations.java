// Part of the platform backend stand-in: what the cart service asks of the platform and its
// integrations. The store script's read-discount (its price rules, from the storefront data's
// discount codes), local-delivery time slots, product recommendations, the LimeSpot token, the store's
// customer-account setting, the cart's onload hook and footer web-view block and the cart sync (update_metafields / get_metafields: a cart per store
// and customer with a version counter). Data: cart_integrations.json beside this file, the
// storefront data (-Dstorefront.data, default stubs/storefront.json) and config.json.
package backend;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

final class CartIntegrations {

    private final PlatformBackend backend;
    /** The cart sync: each store's and customer's latest cart version and its items. */
    private final Map<String, Map<String, Object>> syncedCarts = new HashMap<>();

    private CartIntegrations(PlatformBackend backend) {
        this.backend = backend;
    }

    static void register(PlatformBackend backend) {
        CartIntegrations api = new CartIntegrations(backend);
        backend.server.createContext("/StoreScripts/read-discount", e -> api.answer(e, api::readDiscount));
        backend.server.createContext("/api/mobile/local_delivery/slots", e -> api.answer(e, api::deliverySlots));
        backend.server.createContext("/api/mobile/recommendations", e -> api.answer(e, api::recommendations));
        backend.server.createContext("/api/mobile/limespot/token", e -> api.answer(e, api::limeSpotToken));
        backend.server.createContext("/api/mobile/customer_account", e -> api.answer(e, api::customerAccount));
        backend.server.createContext("/api/mobile/update_metafields", e -> api.answer(e, api::syncCart));
        backend.server.createContext("/api/mobile/get_metafields", e -> api.answer(e, api::syncedCart));
        // The cart's onload hook: the checkout asks for the address on the shop's own page.
        backend.server.createContext("/api/mobile/cart_hook", e -> api.answer(e, (exchange, request) -> Map.of("actions", List.of(
                Map.of("call", "setCheckoutBehaviourWithAddress", "params", Map.of("url", backend.baseUrl() + "checkout/address"))))));
        // The cart's footer web-view block: a button that adds an order attribute through the app's bridge.
        backend.server.createContext("/api/mobile/cart_block", e -> {
            e.getResponseHeaders().set("Content-Type", "text/html");
            byte[] page = ("<button onclick='AndroidBridge.addOrderAttributeProperty(JSON.stringify({\"Gift receipt\": \"yes\"}))'>"
                    + "Add a gift receipt</button>").getBytes(java.nio.charset.StandardCharsets.UTF_8);
            e.sendResponseHeaders(200, page.length);
            e.getResponseBody().write(page);
            e.close();
        });
    }

    interface Endpoint {
        Object answer(HttpExchange exchange, Map<String, Object> request) throws IOException;
    }

    /** Answers a POST of {"json_data": request} (or the bare request) with the endpoint's JSON, 400 on a bad request. */
    private void answer(HttpExchange exchange, Endpoint endpoint) throws IOException {
        try {
            Map<String, Object> body = Json.object(PlatformBackend.body(exchange));
            Object data = body.getOrDefault("json_data", body);
            @SuppressWarnings("unchecked")
            Map<String, Object> request = data instanceof Map ? (Map<String, Object>) data : new HashMap<>();
            PlatformBackend.send(exchange, 200, Json.write(endpoint.answer(exchange, request)));
        } catch (RuntimeException e) {
            PlatformBackend.send(exchange, 400, Json.write(Map.of("error", String.valueOf(e.getMessage()))));
        }
    }

    private Map<String, Object> data(String file) throws IOException {
        return Json.object(Files.readString(backend.dir.resolve(file)));
    }

    private Map<String, Object> storefront() throws IOException {
        return Json.object(Files.readString(Path.of(System.getProperty("storefront.data", "stubs/storefront.json"))));
    }

    /** The price rules holding the code (any case): shipping codes target SHIPPING_LINE. */
    private Object readDiscount(HttpExchange exchange, Map<String, Object> request) throws IOException {
        String query = exchange.getRequestURI().getQuery();
        if (query == null || !query.startsWith("store=") || query.length() == 6) throw new IllegalArgumentException("no store");
        String code = String.valueOf(request.get("discount_data"));
        List<Object> edges = new ArrayList<>();
        for (Map<String, Object> discount : CartIntegrations.<Map<String, Object>>list(storefront(), "discountCodes")) {
            if (!code.equalsIgnoreCase((String) discount.get("code"))) continue;
            Map<String, Object> codes = Map.of("edges", List.of(Map.of("node", Map.of("code", discount.get("code")))));
            String target = "shipping".equals(discount.get("type")) ? "SHIPPING_LINE" : "LINE_ITEM";
            edges.add(Map.of("node", Map.of("target", target, "discountCodes", codes)));
        }
        return Map.of("data", Map.of("shop", Map.of("priceRules", Map.of("edges", edges))));
    }

    /** The delivery time slots a buyer can pick, while local delivery is on. */
    private Object deliverySlots(HttpExchange exchange, Map<String, Object> request) throws IOException {
        Map<String, Object> delivery = object(data("cart_integrations.json"), "localDelivery");
        List<Object> slots = Boolean.TRUE.equals(delivery.get("enabled")) ? list(delivery, "slots") : List.of();
        return Map.of("available", !slots.isEmpty(), "slots", slots);
    }

    /** The products listed for the product and list type, as the storefront data has them. */
    private Object recommendations(HttpExchange exchange, Map<String, Object> request) throws IOException {
        Map<String, Object> lists = object(object(data("cart_integrations.json"), "recommendations"), String.valueOf(request.get("product_id")));
        List<Object> ids = lists.containsKey(request.get("type")) ? list(lists, (String) request.get("type")) : List.of();
        List<Object> products = new ArrayList<>();
        for (Map<String, Object> product : CartIntegrations.<Map<String, Object>>list(storefront(), "products")) {
            if (!ids.contains(product.get("id"))) continue;
            Map<String, Object> variant = CartIntegrations.<Map<String, Object>>list(product, "variants").get(0);
            List<Map<String, Object>> images = list(product, "images");
            Map<String, Object> answer = new HashMap<>();
            answer.put("product_id", product.get("id"));
            answer.put("variant_id", variant.get("id"));
            answer.put("title", product.get("title"));
            answer.put("price", variant.get("price"));
            answer.put("compare_at_price", variant.getOrDefault("compareAtPrice", variant.get("price")));
            answer.put("image", images.isEmpty() ? "" : images.get(0).get("url"));
            products.add(answer);
        }
        return Map.of("products", products);
    }

    /** A new token, good for the configured minutes (expires_at in ms). */
    private Object limeSpotToken(HttpExchange exchange, Map<String, Object> request) throws IOException {
        long minutes = number(object(data("cart_integrations.json"), "limespot"), "tokenMinutes");
        return Map.of("token", UUID.randomUUID().toString(), "expires_at", System.currentTimeMillis() + minutes * 60_000);
    }

    private Object customerAccount(HttpExchange exchange, Map<String, Object> request) throws IOException {
        return Map.of("customer_accounts", data("config.json").get("customer_accounts"));
    }

    /** Keeps the customer's cart when its version is newer than the one held; else answers the held one. */
    private Object syncCart(HttpExchange exchange, Map<String, Object> request) {
        synchronized (syncedCarts) {
            Map<String, Object> held = syncedCarts.get(customer(request));
            long version = number(request, "version");
            if (held != null && number(held, "version") >= version) {
                return Map.of("error", 1, "latest_version", held.get("version"), "latest_data_in_cart", Map.of("cart", held.get("cart")));
            }
            syncedCarts.put(customer(request), Map.of("version", version, "cart", request.get("to_update")));
            return Map.of("error", 0, "version", version);
        }
    }

    /** The customer's held cart and its version (0 and empty when none is held). */
    private Object syncedCart(HttpExchange exchange, Map<String, Object> request) {
        synchronized (syncedCarts) {
            Map<String, Object> held = syncedCarts.getOrDefault(customer(request), Map.of("version", 0, "cart", List.of()));
            return Map.of("error", 0, "data", held);
        }
    }

    private static String customer(Map<String, Object> request) {
        Object id = request.get("customer_id");
        if (id == null || id.toString().isEmpty()) throw new IllegalArgumentException("no customer");
        return request.get("store_url") + "|" + id;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> object(Map<String, Object> map, String key) {
        Object value = map.get(key);
        return value instanceof Map ? (Map<String, Object>) value : Map.of();
    }

    @SuppressWarnings("unchecked")
    private static <T> List<T> list(Map<String, Object> map, String key) {
        Object value = map.get(key);
        return value instanceof List ? (List<T>) value : List.of();
    }

    private static long number(Map<String, Object> map, String key) {
        return ((Number) map.get(key)).longValue();
    }
}
