package org.jalrenor.storage.binstore.ifc;

import java.io.InputStream;

import org.jalrenor.storage.binstore.providers.base.BinaryProviderBase;

/**
 * The chain of binary providers of a node.
 */
public interface BinaryProviderManager {

    /**
     * Throws when the chain is not accessible.
     */
    void ping();

    /**
     * The head of the chain.
     */
    BinaryProviderBase getFirstBinaryProvider();

    /**
     * Wraps the stream so that reading it yields checksums and length.
     */
    BinaryStream createBinaryStream(InputStream in);
}
