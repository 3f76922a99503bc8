// Stand-in for the shop's platform backend (the base URL in AppConfig.ServerConfig.baseUrl): a small
// HTTP server on the JDK's com.sun.net.httpserver that serves the shop's configuration from the JSON
// files beside it and keeps what the app posts in memory.
// Run: javac -d target/backend stubs/backend/*.java && java -cp target/backend backend.PlatformBackend [port]
// (data folder: -Dbackend.dir, default stubs/backend). Each integration's endpoints are in a class
// of their own beside this one, registered in the constructor.

package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class PlatformBackend {

    final HttpServer server;
    final Path dir;
    /** The events the app posted, in order, as their JSON text. */
    public final List<String> events = new ArrayList<>();

    public PlatformBackend(int port) throws IOException {
        dir = Path.of(System.getProperty("backend.dir", "stubs/backend"));
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        // The configuration's own addresses (http://localhost:8089/) name this backend, whatever its port.
        server.createContext("/api/mobile/config", exchange -> send(exchange, 200,
                Files.readString(dir.resolve("config.json")).replace("http://localhost:8089/", baseUrl())));
        server.createContext("/api/mobile/events", exchange -> {
            if ("POST".equals(exchange.getRequestMethod())) {
                synchronized (events) {
                    events.add(body(exchange));
                }
                send(exchange, 200, "{\"status\":1}");
            } else {
                synchronized (events) {
                    send(exchange, 200, "[" + String.join(",", events) + "]");
                }
            }
        });
        NotificationsApi.register(this);
        ReviewsApi.register(this);
        CartIntegrations.register(this);
        SearchApi.register(this);
        PlatformRequests.register(this);
        CheckoutApi.register(this);
        server.start();
    }

    /** The base URL the app is pointed at, ending in "/". */
    public String baseUrl() {
        return "http://localhost:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    static String body(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        PlatformBackend backend = new PlatformBackend(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("platform backend at " + backend.baseUrl());
        FixedHosts.serve(backend);
    }
}
