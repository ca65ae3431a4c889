/*
 * Checks, in one ordered test, that a remote binary provider built through the manager registers
 * with the JVM-wide idle connection evictor only when the evictor sleep property is not zero. It
 * then checks that the evictor empties that provider's pool of idle connections, and that
 * registrations drop as each owner is destroyed or its node stopped. The system properties are set
 * before each provider is built, and the asserted outcomes differ with them. They are cleared in
 * the finally block, where peer node b is also stopped.
 */
package org.jalrenor.storage.binstore.client;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.jalrenor.access.client.AccessClient;
import org.jalrenor.client.http.CloseableHttpClientDecorator;
import org.jalrenor.storage.binstore.manager.BinaryProviderManagerBase;
import org.jalrenor.storage.binstore.providers.FileBinaryProvider;
import org.jalrenor.storage.binstore.servlet.BinaryStoreNode;
import org.jalrenor.storage.binstore.servlet.TestNodes;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.jalrenor.storage.binstore.client.RemoteBinaryProvider.CONNECTION_EVICTOR_MAX_IDLE_SECS_PROPERTY;
import static org.jalrenor.storage.binstore.client.RemoteBinaryProvider.CONNECTION_EVICTOR_SLEEP_SECS_PROPERTY;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The evictor is shared by the whole JVM, so the steps run in one test, in order.
 */
class SharedIdleConnectionEvictorTest {

    @TempDir
    Path dir;

    /**
     * Builds a manager with a remote provider first and a file provider after it, and returns the
     * first provider cast back to RemoteBinaryProvider; node-a's access client signs with
     * TestNodes.SECRET, the same secret the peer node is started with.
     */
    private static RemoteBinaryProvider remoteProvider(Map<String, String> settings) {
        return (RemoteBinaryProvider) new BinaryProviderManagerBase(List.of(new RemoteBinaryProvider(), new FileBinaryProvider()),
                settings, new AccessClient("node-a", TestNodes.SECRET), "node-a").getFirstBinaryProvider();
    }

    @Test
    void evictionIsOffWhenDisabledElseClosesIdleConnectionsUntilTheNodeStops() throws Exception {
        BinaryStoreNode b = TestNodes.start(dir.resolve("b"), "node-b");
        // Name-value pair pointing node a's remote provider at node b's port, reused later when
        // node a itself is started.
        String[] remote = {"remoteUrl", "http://localhost:" + b.getPort()};
        Map<String, String> settings = TestNodes.settings(dir.resolve("a"), "node-a", remote);
        try {
            // A sleep of 0 seconds turns eviction off, so this provider gets no registration.
            System.setProperty(CONNECTION_EVICTOR_SLEEP_SECS_PROPERTY, "0");
            RemoteBinaryProvider off = remoteProvider(settings);
            assertNull(off.evictorRegistration);
            off.getCallbackService().destroy();

            System.setProperty(CONNECTION_EVICTOR_SLEEP_SECS_PROPERTY, "1");
            System.setProperty(CONNECTION_EVICTOR_MAX_IDLE_SECS_PROPERTY, "2");
            RemoteBinaryProvider on = remoteProvider(settings);
            assertNotNull(on.evictorRegistration);
            // The registered count of 1 shows that this call hands back the evictor the provider
            // above already registered with.
            SharedIdleConnectionEvictor evictor = SharedIdleConnectionEvictor.initialize(1, 1);
            assertEquals(1, evictor.registeredCount());
            // A successful ping leaves at least one idle connection in the pool, as the next
            // assertion requires.
            assertTrue(on.pingRemoteEndpoint(false));
            PoolingHttpClientConnectionManager pool = ((CloseableHttpClientDecorator) on.client).getClientConnectionManager();
            assertTrue(pool.getTotalStats().getAvailable() > 0);
            // Polls up to 50 times at 200 ms, about 10 seconds, for the evictor (1 s sleep, 2 s
            // max idle) to close the idle connections; the loop ends early once none are left.
            for (int i = 0; i < 50 && pool.getTotalStats().getAvailable() > 0; i++) {
                Thread.sleep(200);
            }
            assertEquals(0, pool.getTotalStats().getAvailable());

            // Starting node a from the same remote setting adds a second registration; stopping it
            // removes that registration, and destroying the first provider's callback service
            // brings the count back to 0.
            BinaryStoreNode a = TestNodes.start(dir.resolve("a"), "node-a", remote);
            assertEquals(2, evictor.registeredCount());
            a.stop();
            assertEquals(1, evictor.registeredCount());
            on.getCallbackService().destroy();
            assertEquals(0, evictor.registeredCount());
        } finally {
            System.clearProperty(CONNECTION_EVICTOR_SLEEP_SECS_PROPERTY);
            System.clearProperty(CONNECTION_EVICTOR_MAX_IDLE_SECS_PROPERTY);
            b.stop();
        }
    }
}
