// Stand-in for Mojang's public profile lookup by name, for local runs (no network needed).
package standin;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Answers GET on any path whose last segment is a name: 200 with {@code {"id", "name"}} for a
 * known name (case-insensitive), 404 otherwise. Usage: {@code <port> [name=uuid ...]}.
 */
public final class ProfileLookupServer {
    private ProfileLookupServer() {
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("Usage: ProfileLookupServer <port, 0 for any> [name=uuid ...]");
            System.exit(2);
        }
        Map<String, UUID> accounts = new HashMap<>();
        for (int i = 1; i < args.length; i++) {
            int equals = args[i].indexOf('=');
            if (equals <= 0) throw new IllegalArgumentException("Expected name=uuid, got " + args[i]);
            accounts.put(args[i].substring(0, equals), parseUuid(args[i].substring(equals + 1)));
        }
        HttpServer server = start(Integer.parseInt(args[0]), accounts);
        System.out.println("Profile lookup stand-in on http://127.0.0.1:" + server.getAddress().getPort()
                + "/users/profiles/minecraft/");
        // The server's dispatcher thread is not a daemon, so the JVM keeps serving after main returns.
    }

    /** Starts the server on 127.0.0.1 (port 0 picks a free port) and returns it. */
    public static HttpServer start(int port, Map<String, UUID> accounts) throws IOException {
        Map<String, String> names = new HashMap<>();
        Map<String, UUID> ids = new HashMap<>();
        accounts.forEach((name, uuid) -> {
            names.put(name.toLowerCase(Locale.ROOT), name);
            ids.put(name.toLowerCase(Locale.ROOT), uuid);
        });
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try {
                String path = exchange.getRequestURI().getPath();
                String key = path.substring(path.lastIndexOf('/') + 1).toLowerCase(Locale.ROOT);
                UUID uuid = ids.get(key);
                if (uuid == null) {
                    exchange.sendResponseHeaders(404, -1);
                    return;
                }
                JsonObject body = new JsonObject();
                body.addProperty("id", uuid.toString().replace("-", ""));
                body.addProperty("name", names.get(key));
                send(exchange, body.toString());
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    private static void send(HttpExchange exchange, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** A UUID written with or without its dashes. */
    public static UUID parseUuid(String text) {
        String hex = text.replace("-", "");
        if (!hex.matches("[0-9a-fA-F]{32}")) throw new IllegalArgumentException("Not a UUID: " + text);
        return UUID.fromString(hex.substring(0, 8) + '-' + hex.substring(8, 12) + '-' + hex.substring(12, 16)
                + '-' + hex.substring(16, 20) + '-' + hex.substring(20));
    }
}
