package com.app.filmyandroydd;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A notifications endpoint on 127.0.0.1 that answers with a set status and body and records each query. */
class LocalNotificationsServer implements AutoCloseable {
    final List<String> queries = new CopyOnWriteArrayList<>();
    volatile int status = 200;
    volatile String body = "{\"status\":\"success\",\"notifications\":[]}";
    private final HttpServer server;

    LocalNotificationsServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/notifications.php", exchange -> {
            queries.add(exchange.getRequestURI().getRawQuery());
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/notifications.php?api=1";
    }

    /** Waits up to five seconds, running the main looper's due tasks, for the number of requests to reach count. */
    boolean awaitQueries(int count) throws InterruptedException {
        for (int i = 0; i < 500 && queries.size() < count; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        return queries.size() >= count;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
