/*
 * Runs an HTTP server on a free loopback port that answers every request under /compliance/encrypt
 * with one fixed status and body, and logs each call's Host header and body as one string. Tests
 * aim a client at port(), then read requests to check what was sent; close stops the server.
 */
package testsupport;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A test mask server on 127.0.0.1 that gives every request the same answer and records "host body" of each. */
public class AnswerServer implements AutoCloseable {
    /**
     * A copy-on-write list, because the handler adds to it on the server's thread while the test
     * reads it from its own.
     */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final HttpServer mServer;

    public AnswerServer(int status, String answer) throws IOException {
        // Port 0 makes the system pick a free port, which port() then reports.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/compliance/encrypt", exchange -> {
            requests.add(exchange.getRequestHeaders().getFirst("Host") + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            // The length is counted in UTF-8 bytes, not chars, so an answer with non-ASCII text is
            // sent whole.
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(body);
            }
        });
        mServer.start();
    }

    public int port() {
        return mServer.getAddress().getPort();
    }

    @Override
    public void close() {
        // A delay of 0 stops the server without waiting for exchanges still in progress.
        mServer.stop(0);
    }
}
