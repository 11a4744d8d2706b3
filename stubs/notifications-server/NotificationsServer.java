/*
 * Stand-in for the notifications.php server, which cannot be had here: a JDK-only HTTP server on
 * this machine that serves the items of a JSON file (an array of objects with id, title, message,
 * url and created_at in seconds). GET <a path ending in notifications.php>?api=1&since=N answers
 * {"status":"success","notifications":[...]} with the items whose created_at is greater than N.
 * The file is read at each request, so items added while it runs are served.
 * Usage: java stubs/notifications-server/NotificationsServer.java <port> <items.json>
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NotificationsServer {
    private static final Pattern CREATED_AT = Pattern.compile("\"created_at\"\\s*:\\s*\"?(\\d+)");

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        Path items = Path.of(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
                if (!exchange.getRequestURI().getPath().endsWith("notifications.php") || !"1".equals(query.get("api"))) {
                    answer(exchange, 404, "{\"status\":\"error\",\"message\":\"not found\"}");
                    return;
                }
                long since = Long.parseLong(query.getOrDefault("since", "0"));
                StringJoiner newer = new StringJoiner(",");
                for (String item : topLevelObjects(Files.readString(items))) {
                    Matcher m = CREATED_AT.matcher(item);
                    if (m.find() && Long.parseLong(m.group(1)) > since) {
                        newer.add(item);
                    }
                }
                answer(exchange, 200, "{\"status\":\"success\",\"notifications\":[" + newer + "]}");
            } catch (NumberFormatException e) {
                answer(exchange, 400, "{\"status\":\"error\",\"message\":\"bad since\"}");
            } catch (IOException e) {
                answer(exchange, 500, "{\"status\":\"error\",\"message\":\"items unreadable\"}");
            }
        });
        server.start();
        System.out.println("Notifications server on http://127.0.0.1:" + port + "/notifications.php?api=1 serving " + items);
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    /** The raw text of each object at the top level of a JSON array, strings and nesting respected. */
    private static List<String> topLevelObjects(String json) {
        List<String> objects = new ArrayList<>();
        int depth = 0, start = -1;
        boolean inString = false;
        for (int i = 0; i < json.length(); i++) {
            char c = json.charAt(i);
            if (inString) {
                if (c == '\\') i++;
                else if (c == '"') inString = false;
            } else if (c == '"') {
                inString = true;
            } else if (c == '{' && depth++ == 0) {
                start = i;
            } else if (c == '}' && --depth == 0) {
                objects.add(json.substring(start, i + 1));
            }
        }
        return objects;
    }
}
