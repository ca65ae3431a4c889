/*
 * Starts one node over a class-wide temporary folder and drives it over HTTP through TestNodes.
 * The tests cover ping, upload, exists, download, delete, file listing, token checks, the access
 * log and routing. The tests share the node and its storage, so each test that needs the binary
 * uploads it first instead of relying on test order. readObjects and the content constants are
 * public so that other tests decode listings and find the binary the same way.
 */
package org.jalrenor.storage.binstore.servlet;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.hash.Hashing;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.jalrenor.storage.util.BinStoreJacksonUtil;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.jalrenor.storage.binstore.servlet.TestNodes.send;
import static org.jalrenor.storage.binstore.servlet.TestNodes.token;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

@SuppressWarnings("deprecation")
public class BinaryStoreNodeTest {

    /**
     * PATH is the first two hex characters of SHA1, a slash, then SHA1, matching where the node
     * stores CONTENT under its storage folder.
     */
    public static final byte[] CONTENT = "a binary of the store".getBytes(StandardCharsets.UTF_8);
    public static final String SHA1 = Hashing.sha1().hashBytes(CONTENT).toString();
    public static final String PATH = SHA1.substring(0, 2) + "/" + SHA1;
    /**
     * A well-formed 40-character hex checksum that no test uploads, so lookups with it answer 404
     * rather than 400.
     */
    private static final String UNKNOWN_SHA1 = "0123456789abcdef0123456789abcdef01234567";

    @TempDir
    static Path storageDir;
    static BinaryStoreNode node;

    @BeforeAll
    static void startNode() throws Exception {
        node = TestNodes.start(storageDir, "node-1");
    }

    @AfterAll
    static void stopNode() {
        node.stop();
    }

    /**
     * Sends a bodiless request and keeps only its status code; the headers are name-value pairs,
     * as TestNodes.send takes them.
     */
    private static int status(String method, String path, String token, String... headers) throws Exception {
        return send(node, method, path, token, null, headers).statusCode();
    }

    private static void upload() throws Exception {
        // Every upload of CONTENT must answer 201, even when an earlier test already stored the
        // same bytes.
        assertEquals(201, send(node, "PUT", "/provider", token(), CONTENT).statusCode());
    }

    @SuppressWarnings("unchecked")
    public static List<Object> readObjects(byte[] body) throws Exception {
        List<Object> objects = new ArrayList<>();
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(body))) {
            while (true) {
                objects.add(in.readObject());
            }
        } catch (EOFException end) {
            return objects;
        }
    }

    @Test
    void pingAnswersPongWithoutToken() throws Exception {
        // A null token sends no Authorization header, and ping still answers.
        HttpResponse<byte[]> response = send(node, "GET", "/ping", null, null);
        assertEquals(200, response.statusCode());
        assertEquals("PONG!", new String(response.body(), StandardCharsets.UTF_8));
    }

    @Test
    void pingAnswers503WhenTheStorageFolderIsGone(@TempDir Path dir) throws Exception {
        BinaryStoreNode lost = TestNodes.start(dir.resolve("store"), "node-lost");
        try {
            // Deleting the storage folder while the node runs makes ping answer 503, so ping
            // reflects the state of the storage and not only that the server is up.
            FileUtils.deleteDirectory(dir.resolve("store").toFile());
            assertEquals(503, send(lost, "GET", "/ping", null, null).statusCode());
        } finally {
            lost.stop();
        }
    }

    @Test
    void uploadAnswersTheChecksumsAndStoresTheBytes() throws Exception {
        HttpResponse<byte[]> response = send(node, "PUT", "/provider", token(), CONTENT);
        assertEquals(201, response.statusCode());
        String md5 = Hashing.md5().hashBytes(CONTENT).toString();
        // The checksums and actual length come back both as response headers and in the JSON body,
        // and the stored file sits at PATH under the storage folder.
        assertEquals(SHA1, response.headers().firstValue("X-Checksum-Sha1").orElseThrow());
        assertEquals(md5, response.headers().firstValue("X-Checksum-Md5").orElseThrow());
        assertEquals(String.valueOf(CONTENT.length), response.headers().firstValue("X-Actual-Length").orElseThrow());
        JsonNode json = BinStoreJacksonUtil.getObjectMapper().readTree(response.body());
        assertEquals(SHA1, json.get("sha1").asText());
        assertEquals(md5, json.get("md5").asText());
        assertEquals(CONTENT.length, json.get("length").asLong());
        assertArrayEquals(CONTENT, Files.readAllBytes(storageDir.resolve(PATH)));
    }

    @Test
    void existsAnswersByTheChecksumHeader() throws Exception {
        upload();
        assertEquals(200, status("HEAD", "/provider", token(), "X-Checksum-Sha1", SHA1));
        // The checksum matches whatever its case; a malformed value or a missing header answers
        // 400, while a well-formed unknown one answers 404.
        assertEquals(200, status("HEAD", "/provider", token(), "X-Checksum-Sha1", SHA1.toUpperCase()));
        assertEquals(404, status("HEAD", "/provider", token(), "X-Checksum-Sha1", UNKNOWN_SHA1));
        assertEquals(400, status("HEAD", "/provider", token(), "X-Checksum-Sha1", "xyz"));
        assertEquals(400, status("HEAD", "/provider", token()));
    }

    @Test
    void aMalformedChecksumIsRefusedWhenTheErrorCannotBeSent() {
        // Dynamic proxies implement the servlet request and response: getHeader always answers the
        // malformed "xyz", other methods return null, and sendError throws IOException as a closed
        // connection would.
        HttpServletRequest req = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{HttpServletRequest.class}, (proxy, method, args) -> method.getName().equals("getHeader") ? "xyz" : null);
        HttpServletResponse resp = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{HttpServletResponse.class}, (proxy, method, args) -> {
                    if (method.getName().equals("sendError")) {
                        throw new IOException("connection closed");
                    }
                    return null;
                });
        // Even when sending the error fails, getAndVerifyChecksum answers null instead of
        // throwing.
        assertNull(BinaryStoreServletUtils.getAndVerifyChecksum(req, resp));
    }

    @Test
    void downloadAnswersTheBytes() throws Exception {
        upload();
        HttpResponse<byte[]> response = send(node, "GET", "/provider", token(), null, "X-Checksum-Sha1", SHA1);
        assertEquals(200, response.statusCode());
        assertArrayEquals(CONTENT, response.body());
        // This test uploads nothing matching this checksum, yet it is expected to answer 200 with
        // a body of zero bytes.
        HttpResponse<byte[]> empty = send(node, "GET", "/provider", token(), null,
                "X-Checksum-Sha1", "da39a3ee5e6b4b0d3255bfef95601890afd80709");
        assertEquals(200, empty.statusCode());
        assertEquals(0, empty.body().length);
        assertEquals(404, status("GET", "/provider", token(), "X-Checksum-Sha1", UNKNOWN_SHA1));
    }

    @Test
    void deleteRemovesTheBinary() throws Exception {
        upload();
        HttpResponse<byte[]> response = send(node, "DELETE", "/provider", token(), null, "X-Checksum-Sha1", SHA1);
        assertEquals(200, response.statusCode());
        // The delete answer echoes the deleted checksum in its header.
        assertEquals(SHA1, response.headers().firstValue("X-Checksum-Sha1").orElseThrow());
        assertFalse(Files.exists(storageDir.resolve(PATH)));
        assertEquals(404, status("HEAD", "/provider", token(), "X-Checksum-Sha1", SHA1));
    }

    @Test
    void listFilesWritesTheStoredFilesAsObjects() throws Exception {
        upload();
        // The whole-store listing is only checked to contain PATH; inside its two-character folder
        // it must be exactly PATH, and a folder with nothing stored lists as empty.
        assertTrue(readObjects(send(node, "GET", "/manager/listFiles", token(), null).body()).contains(PATH));
        String inFolder = "/manager/listFiles?dir=" + SHA1.substring(0, 2);
        assertEquals(List.of(PATH), readObjects(send(node, "GET", inFolder, token(), null).body()));
        assertEquals(List.of(), readObjects(send(node, "GET", "/manager/listFiles?dir=zz", token(), null).body()));
    }

    @Test
    void tokensAreVerified() throws Exception {
        HttpResponse<byte[]> noToken = send(node, "HEAD", "/provider", null, null, "X-Checksum-Sha1", SHA1);
        // Without a token the node answers 401 with a Bearer challenge naming its realm, its
        // service as type@id, and the scopes r, w, d and m.
        assertEquals(401, noToken.statusCode());
        assertEquals("Bearer realm=\"jf-binary-store\",service=\"jf-binary-store@node-1\",scope=\"r,w,d,m\"",
                noToken.headers().firstValue("WWW-Authenticate").orElseThrow());
        String[] sha1 = {"X-Checksum-Sha1", UNKNOWN_SHA1};
        // Each of these answers 403: not a token, signed with another secret, expired 60 seconds
        // ago, or meant only for node-2; an audience naming node-1 passes, and the unknown
        // checksum then answers 404.
        assertEquals(403, status("HEAD", "/provider", "not-a-token", sha1));
        assertEquals(403, status("HEAD", "/provider", token("another-secret", null, 600, "r"), sha1));
        assertEquals(403, status("HEAD", "/provider", token(TestNodes.SECRET, null, -60, "r"), sha1));
        assertEquals(403, status("HEAD", "/provider", token(TestNodes.SECRET, List.of("jf-binary-store@node-2"), 600, "r"), sha1));
        assertEquals(404, status("HEAD", "/provider", token(TestNodes.SECRET, List.of("jf-binary-store@node-1"), 600, "r"), sha1));
        // an audience-only failure of the legacy pattern is accepted
        assertEquals(404, status("HEAD", "/provider", token(TestNodes.SECRET, List.of("jf-binary-store@x-binary-store"), 600, "r"), sha1));
    }

    @Test
    void eachPermissionDecisionIsInTheAccessLog() throws Exception {
        // System.err is replaced with an in-memory stream so the access log lines can be read, and
        // it is restored in finally even when an assertion fails.
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true, StandardCharsets.UTF_8));
        try {
            // A token holding only the r scope is refused upload, delete and listing, but may
            // read; the unknown checksum then answers 404.
            String readOnly = token(TestNodes.SECRET, null, 600, "r");
            assertEquals(403, send(node, "PUT", "/provider", readOnly, CONTENT).statusCode());
            assertEquals(403, status("DELETE", "/provider", readOnly, "X-Checksum-Sha1", SHA1));
            assertEquals(403, status("GET", "/manager/listFiles", readOnly));
            assertEquals(404, status("GET", "/provider", readOnly, "X-Checksum-Sha1", UNKNOWN_SHA1));
        } finally {
            System.setErr(err);
        }
        String lines = log.toString(StandardCharsets.UTF_8);
        assertTrue(lines.contains("[DENIED PUT] /provider"), lines);
        // Log lines join the path and the checksum with no separator, and accepted lines end with
        // the token subject, here the "tester" service id from TestNodes.token.
        assertTrue(lines.contains("[DENIED DELETE] /provider" + SHA1), lines);
        assertTrue(lines.contains("[DENIED GET] /manager/listFiles"), lines);
        assertTrue(lines.contains("[ACCEPTED GET] /provider" + UNKNOWN_SHA1 + " for tester"), lines);
    }

    @Test
    void requestsAreRoutedAsWritten() throws Exception {
        // Unknown paths, the bare root, and known paths with extra segments answer 404; POST on
        // /provider and PUT on /manager/listFiles answer 405; a bare /manager, an unknown
        // operation, POST on listFiles, and info, errors and optimize answer 400.
        assertEquals(404, status("GET", "/unknown", token()));
        assertEquals(404, status("GET", "/", token()));
        assertEquals(404, status("GET", "/provider/" + SHA1, token()));
        assertEquals(404, status("GET", "/manager/listFiles/more", token()));
        assertEquals(405, status("POST", "/provider", token()));
        assertEquals(405, status("PUT", "/manager/listFiles", token()));
        assertEquals(400, status("GET", "/manager", token()));
        assertEquals(400, status("GET", "/manager/unknown", token()));
        assertEquals(400, status("POST", "/manager/listFiles", token()));
        assertEquals(400, status("GET", "/manager/info", token()));
        assertEquals(400, status("GET", "/manager/errors", token()));
        assertEquals(400, status("POST", "/manager/optimize", token()));
    }
}
