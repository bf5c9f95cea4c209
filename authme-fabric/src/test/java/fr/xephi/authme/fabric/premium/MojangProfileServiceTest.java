/*
 * Runs a local JDK HttpServer that mimics the profile lookup endpoint, and points
 * MojangProfileService at it through the authme.profileLookupUrl system property. The three tests
 * cover a found name, an unknown name and a server error. Each reads the Future that lookupUuid
 * returns.
 */
package fr.xephi.authme.fabric.premium;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ExecutionException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MojangProfileServiceTest {
    private static HttpServer server;
    private static MojangProfileService service;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build the URL.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/profiles/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The path ends with the requested name: Notch gives 200, Broken gives 500 and any
            // other name gives 404.
            int status = path.endsWith("/Notch") ? 200 : path.endsWith("/Broken") ? 500 : 404;
            byte[] body = "{\"id\":\"069a79f444e94726a5befca90e38aaf5\"}".getBytes();
            // A length of -1 sends no body, so only the 200 answer carries the id.
            exchange.sendResponseHeaders(status, status == 200 ? body.length : -1);
            if (status == 200) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Set before the service is built and before any lookup, so requests go to this server.
        System.setProperty("authme.profileLookupUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/profiles/");
        service = new MojangProfileService();
    }

    @AfterAll
    static void stop() {
        server.stop(0);
        // Cleared so later tests in the same JVM do not reach the stopped server.
        System.clearProperty("authme.profileLookupUrl");
    }

    @Test
    void foundNameGivesDashedUuid() throws Exception {
        // The 32 hex digits come back split 8-4-4-4-12 as a standard UUID.
        assertEquals(Optional.of(UUID.fromString("069a79f4-44e9-4726-a5be-fca90e38aaf5")), service.lookupUuid("Notch").get());
    }

    @Test
    void unknownNameGivesEmpty() throws Exception {
        assertEquals(Optional.empty(), service.lookupUuid("Nobody").get());
    }

    @Test
    void otherStatusFailsTheFuture() {
        Exception error = assertThrows(ExecutionException.class, () -> service.lookupUuid("Broken").get());
        assertTrue(error.getMessage().contains("500"));
    }
}
