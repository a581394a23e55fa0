// Stub server: stands in, on this machine, for the servers the app talks to and that can't be had
// here (the ad-platform list, the image server, the image browser's API, the cloud scan API).
// stubs/hosts maps their host names to 127.0.0.1; every reply is computed from stubs/data and
// the request. Tests and the start command run it in-process with StubServer.start().
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class StubServer {
    /** Ports the app's URLs name: 80 (no port given) and the image server's 5000. */
    static final int[] PORTS = {80, 5000};
    /**
     * Each Robolectric sandbox loads this class anew, so the running servers are kept where every
     * sandbox sees them: in the system properties.
     */
    private static final String RUNNING = "stubserver.running";

    public static synchronized void start() throws IOException {
        if (System.getProperties().get(RUNNING) != null) {
            return;
        }
        List<HttpServer> servers = new ArrayList<HttpServer>();
        for (int port : PORTS) {
            // bound where the hosts file points the app's host names
            HttpServer server = HttpServer.create(
                    new InetSocketAddress(InetAddress.getByName("adconf.example"), port), 0);
            register(server);
            server.start();
            servers.add(server);
        }
        System.getProperties().put(RUNNING, servers);
    }

    @SuppressWarnings("unchecked")
    public static synchronized void stop() {
        List<HttpServer> servers = (List<HttpServer>) System.getProperties().remove(RUNNING);
        if (servers != null) {
            for (HttpServer server : servers) {
                server.stop(0);
            }
        }
    }

    /** Each stand-in service adds its routes here. */
    static void register(HttpServer server) {
        CloudScanService.register(server);
        BeautyService.register(server);
        AdConfService.register(server);
    }

    static File data(String name) {
        File dir = new File("stubs/data");
        if (!dir.isDirectory()) {
            dir = new File(System.getProperty("stubs.dir", "."), "data");
        }
        return new File(dir, name);
    }

    static String readData(String name) throws IOException {
        return new String(Files.readAllBytes(data(name).toPath()), StandardCharsets.UTF_8);
    }

    static byte[] body(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    static void reply(HttpExchange exchange, int status, String text) throws IOException {
        reply(exchange, status, "application/json; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    static void reply(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    /** One route of a stand-in service; it may fail with any exception. */
    interface Route {
        void serve(HttpExchange exchange) throws Exception;
    }

    /** Wraps a route so that a failure answers 500 instead of hanging the client. */
    static HttpHandler guarded(final Route route) {
        return new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    route.serve(exchange);
                } catch (Exception e) {
                    reply(exchange, 500, String.valueOf(e));
                }
            }
        };
    }
}
