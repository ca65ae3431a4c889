/*
 * Builds and owns a node's provider chain. The constructor wires each provider to its successor
 * and to this manager, then initializes all of them. Pings are answered by the head of the chain.
 * File listing and destroy visit every provider in chain order.
 */
package org.jalrenor.storage.binstore.manager;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import org.jalrenor.access.client.AccessClient;
import org.jalrenor.storage.binstore.annotation.BinaryProviderClassInfo;
import org.jalrenor.storage.binstore.ifc.BinaryStream;
import org.jalrenor.storage.binstore.providers.base.BinaryProviderBase;
import org.jalrenor.storage.binstore.providers.base.BinaryProviderFileCollectionSupport;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds a node's chain of binary providers, its access client and the access service id.
 */
public class BinaryProviderManagerBase implements BinaryProviderManager {
    private static final Logger log = LoggerFactory.getLogger(BinaryProviderManagerBase.class);

    private final List<BinaryProviderBase> chain;
    private final AccessClient accessClient;
    private final String accessServiceId;

    /**
     * Gives each provider its id, the params, the next provider and this manager, then initializes the chain.
     */
    public BinaryProviderManagerBase(List<BinaryProviderBase> chain, Map<String, String> params,
            AccessClient accessClient, String accessServiceId) {
        // An immutable copy, so later changes to the caller's list do not alter the chain. The
        // setup loop below still walks the argument list.
        this.chain = List.copyOf(chain);
        this.accessClient = accessClient;
        this.accessServiceId = accessServiceId;
        for (int i = 0; i < chain.size(); i++) {
            BinaryProviderBase provider = chain.get(i);
            // Every provider class must carry BinaryProviderClassInfo. Without it, getAnnotation
            // returns null and construction fails with a NullPointerException.
            String id = provider.getClass().getAnnotation(BinaryProviderClassInfo.class).nativeName();
            // The last provider gets null as its next. For example, in a chain of [remote, file],
            // remote's next is file and file's next is null.
            provider.setup(id, params, i + 1 < chain.size() ? chain.get(i + 1) : null, this);
        }
        // Initialization starts only after every provider is set up, so a provider's initialize
        // can already use its params and next provider.
        chain.forEach(BinaryProviderBase::initialize);
        log.info("Binary provider chain initialized: {}", chain.stream().map(BinaryProviderBase::getId).toList());
    }

    @Override
    public BinaryProviderBase getFirstBinaryProvider() {
        // Throws IndexOutOfBoundsException when the chain is empty.
        return chain.get(0);
    }

    @Override
    public BinaryStream createBinaryStream(InputStream in) {
        // The headerless variant delegates with an empty immutable map.
        return createBinaryStream(in, Map.of());
    }

    @Override
    public BinaryStream createBinaryStream(InputStream in, Map<String, String> headers) {
        return new BinaryStream(in, headers);
    }

    @Override
    public void ping() {
        // The headerless variant delegates with an empty immutable map.
        ping(Map.of());
    }

    @Override
    public void ping(Map<String, String> headers) {
        // Only the head is asked. Whether later providers are checked depends on that provider's
        // own isAccessible.
        if (!getFirstBinaryProvider().isAccessible(headers)) {
            throw new IllegalStateException("Binary provider chain is not accessible");
        }
    }

    @Override
    public void writeFileListToStream(@Nullable String subDir, Map<String, String> headers, OutputStream out)
            throws IOException {
        // ObjectOutputStream writes its stream header when constructed, so even with no collecting
        // provider the output is a valid, empty object stream.
        ObjectOutputStream objectOut = new ObjectOutputStream(out);
        for (BinaryProviderBase provider : chain) {
            if (provider instanceof BinaryProviderFileCollectionSupport) {
                ((BinaryProviderFileCollectionSupport) provider).collectFiles(subDir, headers, objectOut);
            }
        }
        // Flushes but does not close, which leaves the caller's stream open.
        objectOut.flush();
    }

    @Override
    public String getAccessServiceId() {
        return accessServiceId;
    }

    @Override
    public AccessClient getAccessClient() {
        return accessClient;
    }

    /**
     * A new trace id for each request this node sends on.
     */
    public Supplier<String> getTraceIdSupplier() {
        // Each call of the supplier gives a new random UUID with its hyphens removed: 32 hex
        // characters.
        return () -> UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * Destroys the chain when the node stops.
     */
    public void destroy() {
        // Providers are destroyed in chain order.
        chain.forEach(BinaryProviderBase::destroy);
    }
}
