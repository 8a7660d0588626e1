// Loopback stand-in for the image store the SDK uploads to and reads from. Lives in stubs/ for
// local runs only; it is not part of the SDK.
package loopback;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Keeps what is PUT and serves it back on GET, keyed by the raw request path (query ignored).
 * PUT stores body and Content-Type and answers 200; GET answers 200 with the stored bytes or 404;
 * any other method gets 405.
 */
public final class ImageStore {

    private static final String DEFAULT_TYPE = "application/octet-stream";

    private static final class Entry {
        final byte[] body;
        final String contentType;

        Entry(byte[] body, String contentType) {
            this.body = body;
            this.contentType = contentType;
        }
    }

    private final Map<String, Entry> store = new ConcurrentHashMap<>();
    private HttpServer server;
    private ExecutorService executor;
    private String baseUrl;

    /** Binds to 127.0.0.1 on a free port and starts serving. Returns the base URL, e.g. http://127.0.0.1:41234 */
    public synchronized String start() throws IOException {
        if (server != null) {
            return baseUrl;
        }
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        s.createContext("/", this::handle);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "loopback-image-store");
            t.setDaemon(true);
            return t;
        });
        s.setExecutor(executor);
        s.start();
        server = s;
        baseUrl = "http://127.0.0.1:" + s.getAddress().getPort();
        return baseUrl;
    }

    /** Base URL without a trailing slash; null before start(). */
    public synchronized String url() {
        return baseUrl;
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
            executor = null;
            baseUrl = null;
        }
    }

    /** Stored bytes at path (e.g. "/a/b.jpg"), or null. */
    public byte[] get(String path) {
        Entry e = store.get(path);
        return e == null ? null : e.body.clone();
    }

    /** Number of stored paths. */
    public int size() {
        return store.size();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            String method = ex.getRequestMethod();
            if ("PUT".equalsIgnoreCase(method)) {
                byte[] body;
                try (InputStream in = ex.getRequestBody()) {
                    body = in.readAllBytes();
                }
                String type = ex.getRequestHeaders().getFirst("Content-Type");
                store.put(path, new Entry(body, type == null || type.isEmpty() ? DEFAULT_TYPE : type));
                ex.sendResponseHeaders(200, -1);
            } else if ("GET".equalsIgnoreCase(method)) {
                Entry e = store.get(path);
                if (e == null) {
                    ex.sendResponseHeaders(404, -1);
                } else {
                    ex.getResponseHeaders().set("Content-Type", e.contentType);
                    ex.sendResponseHeaders(200, e.body.length == 0 ? -1 : e.body.length);
                    try (OutputStream out = ex.getResponseBody()) {
                        out.write(e.body);
                    }
                }
            } else {
                ex.getResponseHeaders().set("Allow", "GET, PUT");
                ex.sendResponseHeaders(405, -1);
            }
        } finally {
            ex.close();
        }
    }
}
