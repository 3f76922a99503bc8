// Part of the platform backend stand-in: the two hosts the app names in its code (scripts.example,
// www.api-host.example), which the hosts file beside this one points at this machine
// (-Djdk.net.hosts.file). They are served over HTTPS on port 443 by passing each request on to the
// backend, with a key that the JDK's keytool makes once (the file javax.net.ssl.trustStore names,
// default target/backend-tls.p12, password changeit), which is also the store the app trusts.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class FixedHosts {

    private static final char[] PASSWORD = "changeit".toCharArray();

    private FixedHosts() {
    }

    /** Starts the HTTPS face of backend; null (with the reason printed) when it cannot be had. */
    public static HttpsServer serve(PlatformBackend backend) {
        try {
            File file = new File(System.getProperty("javax.net.ssl.trustStore", "target/backend-tls.p12"));
            if (!file.exists()) makeKey(file);
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(file)) {
                keys.load(in, PASSWORD);
            }
            KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            managers.init(keys, PASSWORD);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(managers.getKeyManagers(), null, null);
            HttpsServer https = HttpsServer.create(new InetSocketAddress("localhost", 443), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(tls));
            https.createContext("/", exchange -> forward(backend, exchange));
            https.start();
            return https;
        } catch (Exception e) {
            System.err.println("HTTPS for the fixed hosts not served: " + e);
            return null;
        }
    }

    private static void makeKey(File file) throws IOException, InterruptedException {
        file.getAbsoluteFile().getParentFile().mkdirs();
        String pass = new String(PASSWORD);
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "backend", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=scripts.example", "-ext", "SAN=dns:scripts.example,dns:www.api-host.example,dns:localhost",
                "-storetype", "PKCS12", "-keystore", file.getPath(), "-storepass", pass, "-keypass", pass)
                .inheritIO().start();
        if (keytool.waitFor() != 0) throw new IOException("keytool failed");
    }

    private static void forward(PlatformBackend backend, HttpExchange exchange) throws IOException {
        HttpURLConnection call = (HttpURLConnection) new URL(backend.baseUrl() + exchange.getRequestURI().toString().substring(1)).openConnection();
        call.setRequestMethod(exchange.getRequestMethod());
        exchange.getRequestHeaders().forEach((name, values) -> {
            if (!name.equalsIgnoreCase("Host") && !name.equalsIgnoreCase("Content-length")) call.setRequestProperty(name, String.join(",", values));
        });
        byte[] body = exchange.getRequestBody().readAllBytes();
        if (body.length > 0) {
            call.setDoOutput(true);
            try (OutputStream out = call.getOutputStream()) {
                out.write(body);
            }
        }
        int status = call.getResponseCode();
        InputStream in = status < 400 ? call.getInputStream() : call.getErrorStream();
        PlatformBackend.send(exchange, status, in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8));
    }
}
