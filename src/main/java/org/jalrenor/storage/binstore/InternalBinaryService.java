package org.jalrenor.storage.binstore;

import org.jalrenor.storage.binstore.manager.BinaryProviderManager;

/**
 * The Spring bean through which the servlet finds the node's binary provider manager.
 */
public class InternalBinaryService {

    private final BinaryProviderManager binaryProviderManager;

    /**
     * The manager is fixed at construction; the getter returns that same instance on every call.
     */
    public InternalBinaryService(BinaryProviderManager binaryProviderManager) {
        this.binaryProviderManager = binaryProviderManager;
    }

    public BinaryProviderManager getBinaryProviderManager() {
        return binaryProviderManager;
    }
}
