// Loopback stand-in for the image store the SDK uploads to and reads from. Lives in stubs/ for
// local runs only; it is not part of the SDK.
package loopback;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps what is PUT and serves it back on GET, keyed by the raw request path (query ignored).
 * PUT stores body and Content-Type and answers 200; GET answers 200 with the stored bytes or 404;
 * any other method gets 405.
 */
public final class ImageStore extends LoopbackServer {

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

    public ImageStore() {
        super("loopback-image-store");
    }

    @Override
    protected void handle(HttpExchange ex) throws IOException {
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
