package org.jalrenor.storage.binstore.servlet;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jalrenor.access.client.AccessClient;
import org.jalrenor.access.client.token.TokenRequest;

/**
 * Starts nodes as the main class does, on free localhost ports, and talks to them over HTTP.
 */
public final class TestNodes {

    public static final String SECRET = "test-secret";

    /**
     * One client for all nodes and tests.
     */
    private static final HttpClient HTTP = HttpClient.newHttpClient();

    private TestNodes() {
    }

    /**
     * The default settings, with this storage folder and service id, and the given name-value pairs over them.
     */
    public static Map<String, String> settings(Path storageDir, String serviceId, String... settings) throws Exception {
        // Copied so the overrides below can be put into it.
        Map<String, String> all = new HashMap<>(BinaryStoreNode.readSettings(null));
        // Port 0 lets the node pick a free port, which getPort reports afterwards.
        all.putAll(Map.of("port", "0", "storageDir", storageDir.toString(), "accessServiceId", serviceId,
                "accessSecret", SECRET));
        // Pairs are read two at a time and later pairs win; an odd count fails on its last name.
        for (int i = 0; i < settings.length; i += 2) {
            all.put(settings[i], settings[i + 1]);
        }
        return all;
    }

    public static BinaryStoreNode start(Path storageDir, String serviceId, String... settings) throws Exception {
        return BinaryStoreNode.start(settings(storageDir, serviceId, settings));
    }

    public static String token(String secret, List<String> audience, long ttlSecs, String... scopes) {
        // The token's subject is "tester", the name the access log shows.
        return new AccessClient("tester", secret).token()
                .create(TokenRequest.scopes(List.of(scopes)).expiresIn(ttlSecs).audience(audience).build());
    }

    public static String token() {
        // All four scopes, no audience and ten minutes, enough for any request in the tests.
        return token(SECRET, null, 600, "r", "w", "d", "m");
    }

    /**
     * Sends a request with the token (none when null), the body (none when null) and header name-value pairs.
     */
    public static HttpResponse<byte[]> send(BinaryStoreNode node, String method, String path, String token,
            byte[] body, String... headers) throws Exception {
        // Every path is sent under /binarystore.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + node.getPort() + "/binarystore" + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofByteArray(body));
        if (token != null) {
            request.header("Authorization", "Bearer " + token);
        }
        // HttpRequest.Builder.headers refuses an empty array, so it is called only when pairs are
        // given.
        if (headers.length > 0) {
            request.headers(headers);
        }
        // The whole body is read into memory, which is fine for the small test binaries.
        return HTTP.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
    }
}
