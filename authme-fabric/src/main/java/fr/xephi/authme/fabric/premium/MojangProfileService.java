package fr.xephi.authme.fabric.premium;

import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

/**
 * Looks up the UUID of a paid account by name with Mojang's public profile API. The base address
 * comes from the {@code authme.profileLookupUrl} system property, read once at construction.
 */
public final class MojangProfileService {
    private static final String DEFAULT_URL = "https://api.mojang.com/users/profiles/minecraft/";
    private static final Duration TIMEOUT = Duration.ofSeconds(10);

    private final String baseUrl;
    private final HttpClient client = HttpClient.newBuilder().connectTimeout(TIMEOUT).build();

    public MojangProfileService() {
        this.baseUrl = System.getProperty("authme.profileLookupUrl", DEFAULT_URL);
    }

    /**
     * Completes with the account's UUID, with an empty Optional when no account has that name
     * (status 204 or 404), or exceptionally on any other status, a malformed answer or a network
     * failure. The future completes on an HTTP client thread.
     */
    public CompletableFuture<Optional<UUID>> lookupUuid(String name) {
        CompletableFuture<Optional<UUID>> result = new CompletableFuture<>();
        HttpRequest request;
        try {
            // URLEncoder writes a space as '+', which a path segment does not decode.
            String segment = URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20");
            request = HttpRequest.newBuilder(URI.create(baseUrl + segment)).timeout(TIMEOUT).GET().build();
        } catch (RuntimeException exception) {
            result.completeExceptionally(exception);
            return result;
        }
        client.sendAsync(request, HttpResponse.BodyHandlers.ofString()).whenComplete((response, error) -> {
            if (error != null) {
                Throwable cause = error instanceof CompletionException && error.getCause() != null ? error.getCause() : error;
                // Connection errors often carry no message; toString() at least names the type.
                result.completeExceptionally(new IOException("Request to " + request.uri().getHost() + " failed: " + cause, cause));
                return;
            }
            try {
                result.complete(parse(response));
            } catch (IOException | RuntimeException exception) {
                result.completeExceptionally(exception);
            }
        });
        return result;
    }

    private static Optional<UUID> parse(HttpResponse<String> response) throws IOException {
        int status = response.statusCode();
        if (status == 204 || status == 404) return Optional.empty();
        if (status != 200) throw new IOException("Profile lookup answered HTTP status " + status);
        try {
            String id = JsonParser.parseString(response.body()).getAsJsonObject().get("id").getAsString();
            if (!id.matches("[0-9a-fA-F]{32}")) throw new IllegalStateException("bad id " + id);
            return Optional.of(UUID.fromString(id.substring(0, 8) + '-' + id.substring(8, 12) + '-'
                    + id.substring(12, 16) + '-' + id.substring(16, 20) + '-' + id.substring(20)));
        } catch (RuntimeException exception) {
            throw new IOException("Malformed profile lookup answer: " + exception.getMessage(), exception);
        }
    }
}
