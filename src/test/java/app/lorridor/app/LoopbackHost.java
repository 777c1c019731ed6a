/*
 * Serves fixed byte bodies from an in-process server on the loopback interface at a free port.
 * serve maps a path to a body and returns the full URL, and serving the same path again replaces
 * what later requests receive. https first creates a self-signed localhost key pair with keytool
 * and installs its TLS context as the JVM default for HttpsURLConnection, so connections opened
 * after it trust the host. close stops the server at once.
 */
package app.lorridor.app;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * The release server and APK host of the tests: serves fixed bodies on 127.0.0.1, over plain http
 * or over HTTPS with a fresh certificate for localhost that this JVM is made to trust.
 */
final class LoopbackHost implements AutoCloseable {
    private final HttpServer server;
    private final String base;
    /**
     * Keyed by request path only; getPath drops any query string.
     */
    private final Map<String, byte[]> bodies = new HashMap<>();

    private LoopbackHost(HttpServer server, String scheme, String host) {
        this.server = server;
        server.createContext("/", exchange -> {
            byte[] body = bodies.get(exchange.getRequestURI().getPath());
            // Unknown paths get 404 with length -1, which sends no body; known paths send their
            // exact length.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (OutputStream output = exchange.getResponseBody()) {
                if (body != null) {
                    output.write(body);
                }
            }
        });
        server.start();
        // Binding to port 0 lets the system choose, so the real port is read after start.
        base = scheme + "://" + host + ":" + server.getAddress().getPort();
    }

    static LoopbackHost http() throws Exception {
        return new LoopbackHost(HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0), "http", "127.0.0.1");
    }

    static LoopbackHost https() throws Exception {
        File keys = Files.createTempDirectory("apk-host").resolve("host.p12").toFile();
        // Valid for 2 days with localhost as name and SAN, matching the host used in the https
        // base URL so hostname checks pass.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keyalg", "RSA", "-alias", "host", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost",
                "-validity", "2", "-storetype", "PKCS12", "-storepass", "loopback", "-keystore", keys.getPath())
                .redirectErrorStream(true).start();
        // A failed keytool run throws with its combined output.
        if (keytool.waitFor() != 0) {
            throw new IllegalStateException(new String(keytool.getInputStream().readAllBytes()));
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream input = new FileInputStream(keys)) {
            store.load(input, "loopback".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(store, "loopback".toCharArray());
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The same keystore serves as trust store, so the self-signed certificate is trusted.
        trustManagers.init(store);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        // Affects HttpsURLConnection connections created afterwards anywhere in this JVM.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        return new LoopbackHost(server, "https", "localhost");
    }

    String serve(String path, byte[] body) {
        bodies.put(path, body);
        return base + path;
    }

    static String sha256(byte[] body) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte value : MessageDigest.getInstance("SHA-256").digest(body)) {
            // Each byte becomes two lowercase hex digits, giving 64 characters.
            hex.append(String.format(Locale.ROOT, "%02x", value));
        }
        return hex.toString();
    }

    /** A well-formed hash that differs from the given one. */
    static String otherSha256(String sha256) {
        // Replaces every copy of the first character: for "a3f..." every 'a' becomes 'b',
        // otherwise every copy of the first character becomes 'a'; length and hex form stay the
        // same.
        return sha256.replace(sha256.charAt(0), sha256.charAt(0) == 'a' ? 'b' : 'a');
    }

    @Override
    public void close() {
        // A delay of 0 stops without waiting for open exchanges.
        server.stop(0);
    }
}
