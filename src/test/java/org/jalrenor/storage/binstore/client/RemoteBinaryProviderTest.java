/*
 * Runs two real nodes in temporary folders, with node a forwarding through node b, and checks over
 * HTTP that uploads, lookups, reads, listings and deletes reach b. It also checks that LOCAL_ONLY
 * keeps a request on a and that a's ping follows b's availability. A last test covers how a
 * answers when b refuses a's tokens.
 */
package org.jalrenor.storage.binstore.client;

import com.google.common.collect.ObjectArrays;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.jalrenor.storage.binstore.servlet.BinaryStoreNode;
import org.jalrenor.storage.binstore.servlet.TestNodes;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.jalrenor.storage.binstore.servlet.BinaryStoreNodeTest.CONTENT;
import static org.jalrenor.storage.binstore.servlet.BinaryStoreNodeTest.PATH;
import static org.jalrenor.storage.binstore.servlet.BinaryStoreNodeTest.SHA1;
import static org.jalrenor.storage.binstore.servlet.BinaryStoreNodeTest.readObjects;
import static org.jalrenor.storage.binstore.servlet.TestNodes.send;
import static org.jalrenor.storage.binstore.servlet.TestNodes.token;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RemoteBinaryProviderTest {

    @TempDir
    Path dir;

    private BinaryStoreNode nodeThrough(BinaryStoreNode other, String... settings) throws Exception {
        // Points a at b's actual port and names b as the remote node. Settings a test passes are
        // appended after these.
        String[] remote = {"remoteUrl", "http://localhost:" + other.getPort(), "remoteNodeId", "node-b", "checkPeriod", "300"};
        return TestNodes.start(dir.resolve("a"), "node-a", ObjectArrays.concat(remote, settings, String.class));
    }

    /**
     * Every request here carries a valid token, and extra headers are passed as name/value pairs.
     */
    private static int status(BinaryStoreNode node, String method, String path, String... headers) throws Exception {
        return send(node, method, path, token(), null, headers).statusCode();
    }

    @Test
    void aNodeStoresFindsReadsListsAndDeletesThroughAnother() throws Exception {
        BinaryStoreNode b = TestNodes.start(dir.resolve("b"), "node-b");
        BinaryStoreNode a = nodeThrough(b);
        try {
            assertEquals(201, send(a, "PUT", "/provider", token(), CONTENT).statusCode());
            // The upload lands only in b's folder, so a's own file provider is not written while a
            // remote provider heads the chain.
            assertTrue(Files.exists(dir.resolve("b").resolve(PATH)));
            assertFalse(Files.exists(dir.resolve("a").resolve(PATH)));
            assertEquals(200, status(a, "HEAD", "/provider", "X-Checksum-Sha1", SHA1));
            assertArrayEquals(CONTENT, send(a, "GET", "/provider", token(), null, "X-Checksum-Sha1", SHA1).body());
            // A listing through a includes files held on b.
            assertEquals(List.of(PATH), readObjects(send(a, "GET", "/manager/listFiles", token(), null).body()));
            // a request that carries LOCAL_ONLY is not passed on
            assertEquals(404, status(a, "HEAD", "/provider", "X-Checksum-Sha1", SHA1, "X-Local-Only", "true"));
            assertEquals(404, status(a, "GET", "/provider", "X-Checksum-Sha1", SHA1, "X-Local-Only", "true"));
            // Empty because the binary exists only on b.
            assertEquals(List.of(), readObjects(send(a, "GET", "/manager/listFiles", token(), null, "X-Local-Only", "true").body()));
            assertEquals(200, status(a, "DELETE", "/provider", "X-Checksum-Sha1", SHA1));
            assertFalse(Files.exists(dir.resolve("b").resolve(PATH)));
            // After the delete through a, neither node holds the binary.
            assertEquals(404, status(a, "HEAD", "/provider", "X-Checksum-Sha1", SHA1));
        } finally {
            a.stop();
            b.stop();
        }
    }

    @Test
    void pingFollowsTheStateOfTheOtherNode() throws Exception {
        BinaryStoreNode b = TestNodes.start(dir.resolve("b"), "node-b");
        int port = b.getPort();
        BinaryStoreNode a = nodeThrough(b);
        try {
            assertEquals(200, status(a, "GET", "/ping"));
            b.stop();
            // The pause gives a time to notice that b went down before the ping is checked.
            Thread.sleep(400);
            // a reports 503 while b is unreachable.
            assertEquals(503, status(a, "GET", "/ping"));
            // b is restarted on the same port, because a's remoteUrl was fixed when a started.
            b = TestNodes.start(dir.resolve("b"), "node-b", "port", String.valueOf(port));
            Thread.sleep(400);
            assertEquals(200, status(a, "GET", "/ping"));
        } finally {
            a.stop();
            b.stop();
        }
    }

    @Test
    void tokensTheOtherNodeRefusesFindNothingAndFailTheUpload() throws Exception {
        // b has a different secret, so it refuses the tokens a forwards.
        BinaryStoreNode b = TestNodes.start(dir.resolve("b"), "node-b", "accessSecret", "another-secret");
        BinaryStoreNode a = nodeThrough(b);
        try {
            // Refused lookups and reads surface on a as 404, while the upload fails with 500.
            assertEquals(404, status(a, "HEAD", "/provider", "X-Checksum-Sha1", SHA1));
            assertEquals(404, status(a, "GET", "/provider", "X-Checksum-Sha1", SHA1));
            assertEquals(500, send(a, "PUT", "/provider", token(), CONTENT).statusCode());
            // a's ping still answers 200: refused tokens do not make the chain count as
            // inaccessible.
            assertEquals(200, status(a, "GET", "/ping"));
        } finally {
            a.stop();
            b.stop();
        }
    }
}
