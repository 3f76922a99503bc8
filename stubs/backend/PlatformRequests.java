// Part of the platform backend stand-in: the social sign-in (social-login: POST registers a social
// user or signs them in, PUT changes their password; passwords travel Base64-encoded twice over),
// the Variant-Image-Automator's product images by variant (/api/apps/v1.2/product-images, on the
// fixed host www.api-host.example) and the recommendation service's GraphQL `recos` queries
// (related, toplist by units bought, or any other list in random order) with the token config.json
// names. Products and orders come from the storefront data (-Dstorefront.data, default
// stubs/storefront.json), related lists from cart_integrations.json; users are kept in memory.
package backend;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class PlatformRequests {

    private final PlatformBackend backend;
    /** Social users by their social id: the shop password handed out to each. */
    private final Map<String, String> passwords = new HashMap<>();

    private PlatformRequests(PlatformBackend backend) {
        this.backend = backend;
    }

    static void register(PlatformBackend backend) {
        PlatformRequests api = new PlatformRequests(backend);
        backend.server.createContext("/social-login", api::socialLogin);
        backend.server.createContext("/api/apps/v1.2/product-images", api::productImages);
        backend.server.createContext("/api/mobile/recos/graphql", api::recos);
    }

    private synchronized void socialLogin(HttpExchange exchange) throws IOException {
        Map<String, Object> request = Json.object(PlatformBackend.body(exchange));
        String user = String.valueOf(request.getOrDefault("fb_user_id", ""));
        String error = user.isEmpty() || String.valueOf(request.getOrDefault("email", "")).isEmpty() ? "fb_user_id and email are required" : null;
        if (error == null && "PUT".equals(exchange.getRequestMethod())) {
            String sent = String.valueOf(request.getOrDefault("password", ""));
            if (!passwords.containsKey(user)) error = "no such user";
            else passwords.put(user, new String(Base64.getMimeDecoder().decode(sent.substring(0, sent.length() / 2)), StandardCharsets.UTF_8));
        } else if (error == null) {
            passwords.computeIfAbsent(user, u -> UUID.randomUUID().toString().substring(0, 12));
        }
        if (error != null) {
            PlatformBackend.send(exchange, 200, Json.write(Map.of("error", 1, "message", error)));
            return;
        }
        String encoded = Base64.getEncoder().encodeToString(passwords.get(user).getBytes(StandardCharsets.UTF_8));
        PlatformBackend.send(exchange, 200, Json.write(Map.of("error", 0, "data", Map.of("password", encoded + encoded))));
    }

    /** The product's images in order, each with the ids of the variants showing it (none for showcase images). */
    private void productImages(HttpExchange exchange) throws IOException {
        String query = String.valueOf(exchange.getRequestURI().getQuery());
        Matcher id = Pattern.compile("product_id=(\\w+)").matcher(query);
        Map<String, Object> product = id.find() ? product(id.group(1)) : null;
        if (product == null) {
            PlatformBackend.send(exchange, 404, Json.write(Map.of("error", 1, "data", Map.of())));
            return;
        }
        List<Map<String, Object>> images = list(product, "images");
        List<Object> answer = new ArrayList<>();
        for (int i = 0; i < images.size(); i++) {
            Map<String, Object> image = new HashMap<>(Map.of("id", images.get(i).get("id"), "src", images.get(i).get("url")));
            List<Object> variants = new ArrayList<>();
            for (Map<String, Object> variant : PlatformRequests.<Map<String, Object>>list(product, "variants")) {
                if (variant.get("image") instanceof Number && ((Number) variant.get("image")).intValue() == i) variants.add(variant.get("id"));
            }
            if (!variants.isEmpty()) image.put("variant_ids", variants);
            answer.add(image);
        }
        PlatformBackend.send(exchange, 200, Json.write(Map.of("error", 0, "data", Map.of("images", answer))));
    }

    /** A `recos { <list>(...) { primary {...} } }` query: the list's products, at most maxProducts. */
    private void recos(HttpExchange exchange) throws IOException {
        Map<String, Object> api = object(Json.object(Files.readString(backend.dir.resolve("config.json"))), "recommendation_api");
        if (!String.valueOf(api.get("token")).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            PlatformBackend.send(exchange, 401, "{\"errors\":[{\"message\":\"unauthorized\"}]}");
            return;
        }
        String query = PlatformBackend.body(exchange);
        // Only the first field inside recos(...) is read. A GraphQL server answers with just the
        // fields the query selects, but this one always sends the same fields below, whatever the
        // selection.
        Matcher field = Pattern.compile("recos\\s*\\([^)]*\\)\\s*\\{\\s*(\\w+)").matcher(query);
        Matcher max = Pattern.compile("maxProducts:\\s*(\\d+)").matcher(query);
        if (!field.find()) {
            PlatformBackend.send(exchange, 400, "{\"errors\":[{\"message\":\"no recos list\"}]}");
            return;
        }
        List<Map<String, Object>> products = new ArrayList<>(list(storefront(), "products"));
        if (field.group(1).equals("related")) {
            Matcher id = Pattern.compile("productIds:\\s*\\[\\s*\"([^\"]*)\"").matcher(query);
            Map<String, Object> lists = object(object(Json.object(Files.readString(backend.dir.resolve("cart_integrations.json"))), "recommendations"), id.find() ? id.group(1) : "");
            List<Object> related = list(lists, "Related");
            products.removeIf(p -> !related.contains(p.get("id")));
        } else if (field.group(1).equals("toplist")) {
            Map<Object, Double> bought = new HashMap<>();
            for (Map<String, Object> customer : PlatformRequests.<Map<String, Object>>list(storefront(), "customers")) {
                for (Map<String, Object> order : PlatformRequests.<Map<String, Object>>list(customer, "orders")) {
                    for (Map<String, Object> line : PlatformRequests.<Map<String, Object>>list(order, "lines")) {
                        for (Map<String, Object> p : products) {
                            if (list(p, "variants").stream().anyMatch(v -> ((Map<?, ?>) v).get("id").equals(line.get("variant")))) {
                                bought.merge(p.get("id"), ((Number) line.get("quantity")).doubleValue(), Double::sum);
                            }
                        }
                    }
                }
            }
            products.removeIf(p -> !bought.containsKey(p.get("id")));
            products.sort((a, b) -> Double.compare(bought.get(b.get("id")), bought.get(a.get("id"))));
        } else {
            Collections.shuffle(products);
        }
        List<Object> primary = new ArrayList<>();
        // maxProducts is read only as a literal number in the query text. Passed through a GraphQL
        // variable, it is not seen, and the list stops at 10.
        for (Map<String, Object> p : products.subList(0, Math.min(products.size(), max.find() ? Integer.parseInt(max.group(1)) : 10))) {
            Map<String, Object> variant = PlatformRequests.<Map<String, Object>>list(p, "variants").get(0);
            List<Map<String, Object>> images = list(p, "images");
            primary.add(Map.of("name", p.get("title"), "productId", p.get("id"),
                    "price", Double.parseDouble((String) variant.get("price")),
                    "listPrice", Double.parseDouble((String) variant.getOrDefault("compareAtPrice", variant.get("price"))),
                    "imageUrl", images.isEmpty() ? "" : images.get(0).get("url"), "tags1", List.of(p.get("productType"))));
        }
        Map<String, Object> lists = Map.of(field.group(1), Map.of("primary", primary));
        PlatformBackend.send(exchange, 200, Json.write(Map.of("data", Map.of("recos", lists))));
    }

    private Map<String, Object> product(String id) throws IOException {
        for (Map<String, Object> product : PlatformRequests.<Map<String, Object>>list(storefront(), "products")) {
            if (id.equals(product.get("id"))) return product;
        }
        return null;
    }

    private static Map<String, Object> storefront() throws IOException {
        return Json.object(Files.readString(Path.of(System.getProperty("storefront.data", "stubs/storefront.json"))));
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
}
