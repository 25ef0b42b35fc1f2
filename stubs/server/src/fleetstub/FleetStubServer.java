// Stand-in for the app's back end: an HTTPS server on localhost that answers the app's requests
// from FleetState. Endpoints are added with route(path, handler); the SOAP service is at /soap,
// the app's other HTTP calls (config.php, /fs/...) are in FsEndpoints, the pictures (/images/...)
// in ImageEndpoint.
package fleetstub;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * System properties: fleetstub.port (for main; 0 = any free port), fleetstub.keystore (PKCS12,
 * default target/stub-server.p12), fleetstub.storepass (default changeit), fleetstub.data (default
 * stubs/server/data/fleet.xml).
 */
public class FleetStubServer {
    private final HttpsServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Map<String, HttpHandler> routes = new ConcurrentHashMap<>();
    private final FleetState state;

    private FleetStubServer(HttpsServer server, FleetState state) {
        this.server = server;
        this.state = state;
    }

    /** Starts a server with fresh state from the data file on the port (0 = any free port). */
    public static FleetStubServer start(int port) throws Exception {
        char[] password = System.getProperty("fleetstub.storepass", "changeit").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");

        try (InputStream in = new FileInputStream(System.getProperty("fleetstub.keystore", "target/stub-server.p12"))) {
            keyStore.load(in, password);
        }

        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        FleetStubServer stub = new FleetStubServer(https, FleetState.load(new File(System.getProperty("fleetstub.data", "stubs/server/data/fleet.xml"))));
        https.createContext("/", stub::dispatch);
        https.setExecutor(stub.executor);
        stub.route("/soap", new SoapEndpoint(stub.state));
        FsEndpoints.register(stub);
        ImageEndpoint.register(stub);
        https.start();
        return stub;
    }

    /** Answers requests for exactly this path with the handler. */
    public void route(String path, HttpHandler handler) {
        routes.put(path, handler);
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        HttpHandler handler = routes.get(exchange.getRequestURI().getPath());

        try {
            if (handler == null) {
                send(exchange, 404, "text/plain", "no endpoint " + exchange.getRequestURI().getPath());
            } else {
                handler.handle(exchange);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e));
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** https://localhost:port, the base the app's settings point at. */
    public String getBaseUrl() {
        return "https://localhost:" + getPort();
    }

    public FleetState getState() {
        return state;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static byte[] readBody(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        }
    }

    public static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length);

        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Starts the server on the port in args[0], else fleetstub.port, else 8443, and prints its URL. */
    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("fleetstub.port", "8443"));
        FleetStubServer stub = start(port);
        System.out.println("Fleet stand-in server at " + stub.getBaseUrl() + " (SOAP: " + stub.getBaseUrl() + "/soap)");
    }
}
