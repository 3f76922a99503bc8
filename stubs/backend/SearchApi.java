// Stand-in for the platform's product search integration (the url of the shop configuration's
// product list integration; /api/search here). A GET for the site id the configuration gives (siteId=shop;
// another is not found) with q=<keywords> (each word must be in the
// product's name, type, brand, colour or tags) or bgfilter.collection_id=<collection>, filters
// filter.<field>=<value> (any of a field's values, all fields) and filter.ss_price.low/high ("*" is
// open; low inclusive, high exclusive), sort.<title|ss_price|ss_days_since_published>=asc|desc, page
// and resultsPerPage answers that page of the matching products (results), its pagination, the
// facets of all matching products and the sort options. Products: search_products.tsv beside it
// (tab-separated, columns as its first line names them, lists comma-separated).
package backend;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import static java.nio.charset.StandardCharsets.UTF_8;

final class SearchApi {

    /** Facet fields (product columns) and their labels. */
    private static final String[][] FACETS = {{"collection_name", "Collection"}, {"product_type", "Product type"},
            {"vendor", "Brand"}, {"color", "Color"}};
    /** Sort fields, the product column each orders by, and their labels. */
    private static final String[][] SORTS = {{"title", "name", "Name"}, {"ss_price", "price", "Price"},
            {"ss_days_since_published", "days_since_published", "Days since published"}};

    private static final String SITE_ID = "shop";

    private final List<Map<String, String>> products = new ArrayList<>();

    static void register(PlatformBackend backend) throws IOException {
        SearchApi api = new SearchApi();
        List<String> lines = Files.readAllLines(backend.dir.resolve("search_products.tsv"));
        String[] columns = lines.get(0).substring(2).split("\t");
        for (String line : lines.subList(1, lines.size())) {
            String[] cells = line.split("\t");
            Map<String, String> product = new HashMap<>();
            for (int i = 0; i < columns.length; i++) product.put(columns[i], cells[i]);
            api.products.add(product);
        }
        backend.server.createContext("/api/search", api::handle);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, List<String>> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : (raw == null ? "" : raw).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) query.computeIfAbsent(URLDecoder.decode(pair.substring(0, eq), UTF_8), k -> new ArrayList<>())
                    .add(URLDecoder.decode(pair.substring(eq + 1), UTF_8));
        }
        if (!SITE_ID.equals(first(query, "siteId", null))) {
            PlatformBackend.send(exchange, 404, "{\"error\": \"no such site\"}");
            return;
        }
        List<Map<String, String>> found = new ArrayList<>();
        for (Map<String, String> product : products) if (matches(product, query)) found.add(product);
        List<Object> options = new ArrayList<>();
        for (String[] sort : SORTS) {
            String direction = first(query, "sort." + sort[0], null);
            if (direction != null) {
                Comparator<Map<String, String>> order = sort[1].equals("name") ? Comparator.comparing((Map<String, String> p) -> p.get("name"))
                        : Comparator.comparingDouble((Map<String, String> p) -> Double.parseDouble(p.get(sort[1])));
                found.sort("desc".equals(direction) ? order.reversed() : order);
            }
            for (String d : new String[]{"asc", "desc"}) options.add(Map.of("field", sort[0], "label", sort[2], "direction", d));
        }
        int perPage = Integer.parseInt(first(query, "resultsPerPage", "10"));
        int page = Math.max(1, Integer.parseInt(first(query, "page", "1")));
        int total = found.size();
        List<Object> results = new ArrayList<>();
        for (Map<String, String> p : found.subList(Math.min((page - 1) * perPage, total), Math.min(page * perPage, total))) {
            Map<String, Object> result = new LinkedHashMap<>();
            for (String key : new String[]{"uid", "name", "handle", "price", "msrp", "product_type", "vendor"}) result.put(key, p.get(key));
            result.put("imageUrl", "https://cdn.shop.example/" + p.get("handle") + ".jpg");
            result.put("ss_inventory_count", p.get("inventory"));
            result.put("ss_available", Integer.parseInt(p.get("inventory")) > 0 ? "1" : "0");
            result.put("ss_tags", values(p, "tags"));
            results.add(result);
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("results", results);
        answer.put("pagination", Map.of("totalResults", total, "begin", (page - 1) * perPage + 1, "end", Math.min(page * perPage, total),
                "currentPage", page, "totalPages", (total + perPage - 1) / perPage, "perPage", perPage));
        answer.put("facets", facets(found));
        answer.put("sorting", Map.of("options", options));
        PlatformBackend.send(exchange, 200, Json.write(answer));
    }

    private static boolean matches(Map<String, String> p, Map<String, List<String>> query) {
        String text = String.join(" ", p.get("name"), p.get("product_type"), p.get("vendor"), p.get("color"), p.get("tags")).toLowerCase();
        for (String word : first(query, "q", "").toLowerCase().split("\\s+")) if (!text.contains(word)) return false;
        String collection = first(query, "bgfilter.collection_id", null);
        if (collection != null && !values(p, "collection_name").contains(collection)) return false;
        List<String> lows = query.getOrDefault("filter.ss_price.low", List.of()), highs = query.getOrDefault("filter.ss_price.high", List.of());
        double price = Double.parseDouble(p.get("price"));
        boolean inRange = lows.isEmpty() && highs.isEmpty();
        for (int i = 0; i < Math.max(lows.size(), highs.size()); i++) {
            String low = i < lows.size() ? lows.get(i) : "*", high = i < highs.size() ? highs.get(i) : "*";
            inRange |= (low.equals("*") || price >= Double.parseDouble(low)) && (high.equals("*") || price < Double.parseDouble(high));
        }
        if (!inRange) return false;
        for (Map.Entry<String, List<String>> filter : query.entrySet()) {
            String key = filter.getKey();
            if (key.startsWith("filter.") && !key.startsWith("filter.ss_price.") && Collections.disjoint(values(p, key.substring(7)), filter.getValue())) return false;
        }
        return true;
    }

    /** Each facet's values with their counts; prices in ranges of ten. */
    private static List<Object> facets(List<Map<String, String>> found) {
        List<Object> facets = new ArrayList<>();
        for (String[] facet : FACETS) {
            Map<String, Integer> counts = new TreeMap<>();
            for (Map<String, String> p : found) for (String v : values(p, facet[0])) counts.merge(v, 1, Integer::sum);
            List<Object> values = new ArrayList<>();
            counts.forEach((v, n) -> values.add(Map.of("type", "value", "value", v, "label", v, "count", n)));
            if (!values.isEmpty()) facets.add(Map.of("field", facet[0], "label", facet[1], "values", values));
        }
        Map<Integer, Integer> ranges = new TreeMap<>();
        for (Map<String, String> p : found) ranges.merge((int) (Double.parseDouble(p.get("price")) / 10), 1, Integer::sum);
        List<Object> values = new ArrayList<>();
        ranges.forEach((r, n) -> {
            String low = r == 0 ? "*" : String.valueOf(r * 10), high = String.valueOf(r * 10 + 10);
            values.add(Map.of("type", "range", "low", low, "high", high, "label", low + " - " + high, "count", n));
        });
        if (!values.isEmpty()) facets.add(Map.of("field", "ss_price", "label", "Price", "values", values));
        return facets;
    }

    private static List<String> values(Map<String, String> p, String column) {
        String value = p.get(column);
        return value == null ? List.of() : List.of(value.split(","));
    }

    private static String first(Map<String, List<String>> query, String key, String otherwise) {
        List<String> values = query.get(key);
        return values == null ? otherwise : values.get(0);
    }
}
