/*
 * start() opens the server only on its first call in the process. Every call zeroes requests, so
 * each test counts only its own fetches.
 */
package ir.alnerel.app;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

// Stand-in for the site https://alnerel.ir, which can't be had here: the JDK's HttpsServer on port
// 443 of the address that stubs/hosts gives alnerel.ir, with the key stubs/alnerel.p12, which this
// process is made to trust. Every request gets the status, Content-Type and body last given to
// answer(); requests counts them.
final class SiteStandIn {
    static final AtomicInteger requests = new AtomicInteger();
    private static final char[] PASSWORD = "changeit".toCharArray();
    private static volatile int status;
    private static volatile String type;
    private static volatile byte[] body;
    private static HttpsServer server;

    static synchronized void start() throws Exception {
        requests.set(0);
        if (server != null) {
            return;
        }
        KeyStore key = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream("stubs/alnerel.p12")) {
            key.load(input, PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(key, PASSWORD);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(key);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("alnerel.ir"), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            exchange.getResponseHeaders().set("Content-Type", type);
            // Length 0 sends the body in chunks, so the client learns its size only by reading.
            exchange.sendResponseHeaders(status, 0);
            try (OutputStream output = exchange.getResponseBody()) {
                output.write(body);
            }
        });
        server.start();
    }

    static void answer(int status, String type, byte[] body) {
        SiteStandIn.status = status;
        SiteStandIn.type = type;
        SiteStandIn.body = body;
    }
}
