// Stand-in for the platform backend's in-app notification inbox: serves the notifications of
// notifications.json beside it (one per line, newest first) a page at a time, after the id the app
// last saw.

package backend;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class NotificationsApi {

    static final int PAGE_SIZE = 5;
    private static final Pattern ID = Pattern.compile("\"notification_id\"\\s*:\\s*\"([^\"]*)\"");
    private static final Pattern CUSTOMER = Pattern.compile("\"customer_id\"\\s*:\\s*\"([^\"]*)\"");

    private NotificationsApi() {
    }

    static void register(PlatformBackend backend) {
        backend.server.createContext("/api/mobile/notifications", exchange -> {
            Map<String, String> query = new HashMap<>();
            String raw = exchange.getRequestURI().getRawQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
            String last = query.getOrDefault("last_notification_id", "");
            String customer = query.getOrDefault("customer_id", "");
            List<String> page = new ArrayList<>();
            boolean after = last.isEmpty();
            for (String line : Files.readAllLines(backend.dir.resolve("notifications.json"))) {
                line = line.trim();
                Matcher id = ID.matcher(line);
                if (!id.find()) {
                    continue;
                }
                Matcher owner = CUSTOMER.matcher(line);
                if (owner.find() && !owner.group(1).equals(customer)) {
                    continue;
                }
                if (after && page.size() < PAGE_SIZE) {
                    page.add(line.endsWith(",") ? line.substring(0, line.length() - 1) : line);
                }
                after |= id.group(1).equals(last);
            }
            PlatformBackend.send(exchange, 200, "[" + String.join(",", page) + "]");
        });
    }
}
