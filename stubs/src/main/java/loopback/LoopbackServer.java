// Shared lifecycle of the loopback stand-ins in stubs/ (image store, RTC auth endpoint). Not part of the SDK.
package loopback;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** An HTTP server on 127.0.0.1 and a free port, answering every path with {@link #handle}. */
public abstract class LoopbackServer {
    private final String threadName;
    private HttpServer server;
    private ExecutorService executor;
    private volatile String baseUrl;

    protected LoopbackServer(String threadName) {
        this.threadName = threadName;
    }

    protected abstract void handle(HttpExchange exchange) throws IOException;

    /** Binds to 127.0.0.1 on a free port and starts serving. Returns the base URL, e.g. http://127.0.0.1:41234 */
    public synchronized String start() throws IOException {
        if (server != null) {
            return baseUrl;
        }
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        s.createContext("/", this::handle);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, threadName);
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
    public String url() {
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
}
