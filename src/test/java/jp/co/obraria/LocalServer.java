/*
 * Test HTTP server on the loopback address. Tests register a reply for each exact path, point the
 * app's URLs at url(path), and read back what arrived through requests, await or until. The
 * handler runs on the server's own thread, so the reply map and the request list are concurrent
 * collections. Tests waiting on results that reach the app's main thread drive Robolectric's
 * looper through until.
 */
package jp.co.obraria;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The game's API and web servers in tests: an HTTP server on 127.0.0.1 that answers each path with
 * the reply set for it (404 otherwise) and records every request.
 */
public class LocalServer implements AutoCloseable {

    public static class Request {
        public String method;
        public String path;
        public String query;
        public Map<String, List<String>> headers;
        public byte[] body;

        public String body() {
            return new String(body, StandardCharsets.UTF_8);
        }

        public String header(String name) {
            for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
                // Names are compared ignoring case. Only the first value of a repeated header is
                // returned, and null when the header is absent.
                if (entry.getKey().equalsIgnoreCase(name)) {
                    return entry.getValue().get(0);
                }
            }
            return null;
        }
    }

    private static class Reply {
        int status;
        byte[] body;
        String[] headers;
    }

    /**
     * Filled by the server thread and read by tests, hence the copy-on-write list.
     */
    public final List<Request> requests = new CopyOnWriteArrayList<>();
    private final Map<String, Reply> replies = new ConcurrentHashMap<>();
    private final HttpServer server;

    public LocalServer() throws IOException {
        // Port 0 lets the system pick a free port, and url() reads back the one it chose. A
        // backlog of 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            Request request = new Request();
            request.method = exchange.getRequestMethod();
            request.path = exchange.getRequestURI().getPath();
            // The raw, still percent-encoded query. The lookup below uses only the path, so
            // "/log?x=1" gets the reply set for "/log".
            request.query = exchange.getRequestURI().getRawQuery();
            request.headers = exchange.getRequestHeaders();
            request.body = read(exchange.getRequestBody());
            Reply reply = replies.get(request.path);
            if (reply == null) {
                reply = new Reply();
                reply.status = 404;
                reply.body = new byte[0];
                reply.headers = new String[0];
            }
            // Headers come as name/value pairs; a trailing name without a value is skipped by the
            // i + 1 bound.
            for (int i = 0; i + 1 < reply.headers.length; i += 2) {
                exchange.getResponseHeaders().add(reply.headers[i], reply.headers[i + 1]);
            }
            // -1 tells HttpServer there is no body; a length of 0 would mean a chunked body
            // instead.
            exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply.body);
            }
            // Recorded only after the response has been written, so a test that sees the request
            // also knows its reply was sent.
            requests.add(request);
        });
        server.start();
    }

    /** The full URL of a path on this server. */
    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Answers the path with this status, body and header name/value pairs. */
    public void reply(String path, int status, byte[] body, String... headers) {
        Reply reply = new Reply();
        reply.status = status;
        reply.body = body;
        reply.headers = headers;
        replies.put(path, reply);
    }

    public void reply(String path, int status, String body, String... headers) {
        reply(path, status, body.getBytes(StandardCharsets.UTF_8), headers);
    }

    /** Waits until this many requests have arrived and returns the last of them. */
    public Request await(int count) {
        until(() -> requests.size() >= count);
        // count is 1-based: await(2) waits for a second request and returns that one.
        return requests.get(count - 1);
    }

    /** Runs the main looper, with time passing, until the condition holds; fails after 10 s. */
    public static void until(BooleanSupplier condition) {
        // 200 rounds of 50 ms real sleep give the 10 s limit. Each round runs due main-thread
        // work, checks the condition, sleeps so other threads can progress, then advances the
        // looper clock 50 ms so delayed posts come due.
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
        throw new AssertionError("condition not met within 10 s");
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Copies until read signals the end of the stream.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    @Override
    public void close() {
        // Stops at once, with no grace period for exchanges still running.
        server.stop(0);
    }
}
