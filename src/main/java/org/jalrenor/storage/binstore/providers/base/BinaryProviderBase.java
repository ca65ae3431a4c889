/*
 * The base of every provider in a chain. It holds the id, params, next provider and owning manager
 * that setup stores, and declares the storage operations each provider implements. The overloads
 * taking a plain SHA-1 wrap it in a request with null headers and delegate to the abstract
 * versions. setup must run before initialize, since id and params are null until then.
 */
package org.jalrenor.storage.binstore.providers.base;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.math.NumberUtils;
import org.jalrenor.storage.binstore.common.BinaryElementRequestImpl;
import org.jalrenor.storage.binstore.exceptions.BinaryNotFoundException;
import org.jalrenor.storage.binstore.ifc.BinaryStream;
import org.jalrenor.storage.binstore.ifc.model.BinaryElement;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementRequest;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementState;
import org.jalrenor.storage.binstore.ifc.model.BinaryProvidersResponseMap;
import org.jalrenor.storage.binstore.ifc.model.StorageInfo;
import org.jalrenor.storage.binstore.manager.BinaryProviderManagerBase;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A binary provider in a node's chain. The manager gives it its id, its params, the next provider and
 * itself before {@link #initialize()}.
 */
public abstract class BinaryProviderBase {
    private static final Logger log = LoggerFactory.getLogger(BinaryProviderBase.class);

    /**
     * For providers without a bounded store: free and total space are both Long.MAX_VALUE.
     */
    protected static final StorageInfo INFINITE_STORAGE_INFO = new StorageInfo(Long.MAX_VALUE, Long.MAX_VALUE);

    private String id;
    private Map<String, String> params;
    private BinaryProviderBase next;
    private BinaryProviderManagerBase callbackService;

    public void setup(String id, Map<String, String> params, BinaryProviderBase next,
            BinaryProviderManagerBase callbackService) {
        this.id = id;
        this.params = params;
        this.next = next;
        this.callbackService = callbackService;
    }

    public void initialize() {
        log.debug("Initializing binary provider {}", id);
    }

    public void destroy() {
        log.debug("Destroying binary provider {}", id);
    }

    @Nonnull
    public abstract BinaryProvidersResponseMap exists(BinaryElementRequest request);

    @Nonnull
    public abstract InputStream getStream(BinaryElementRequest request) throws BinaryNotFoundException;

    public abstract BinaryElement addStream(BinaryStream binaryStream) throws IOException;

    public abstract boolean delete(BinaryElementRequest request);

    public abstract boolean isAccessible(Map<String, String> headers);

    @Nonnull
    public abstract StorageInfo getStorageInfo();

    public boolean exists(String sha1) {
        // True when any provider id in the returned map is PRESENT, not only this provider's id.
        return exists(new BinaryElementRequestImpl(sha1, null)).exists();
    }

    @Nonnull
    public InputStream getStream(String sha1) throws BinaryNotFoundException {
        return getStream(new BinaryElementRequestImpl(sha1, null));
    }

    public boolean delete(String sha1) {
        return delete(new BinaryElementRequestImpl(sha1, null));
    }

    /**
     * Builds a fresh map holding only this provider's own answer, under its id.
     */
    protected BinaryProvidersResponseMap addResponse(BinaryElementState state, BinaryElementRequest request) {
        log.trace("{} answers {} for {}", id, state, request.getSha1());
        BinaryProvidersResponseMap response = new BinaryProvidersResponseMap();
        response.put(id, state);
        return response;
    }

    public String getId() {
        return id;
    }

    @SuppressWarnings("unchecked")
    public <T> T getParam(String name) {
        // Unchecked cast from the String value. Asking for any other type fails with a
        // ClassCastException at the call site, and a missing name gives null.
        return (T) params.get(name);
    }

    public int getIntParam(String name) {
        // A missing or non-numeric value gives 0 rather than an error; for example, "abc" becomes
        // 0.
        return NumberUtils.toInt(params.get(name));
    }

    public long getLongParam(String name) {
        // A missing or non-numeric value gives 0L in the same way.
        return NumberUtils.toLong(params.get(name));
    }

    /**
     * A process-wide setting, read from the system properties.
     */
    public String getProperty(String name) {
        return System.getProperty(name);
    }

    public BinaryProviderBase next() {
        // Null for the last provider of the chain.
        return next;
    }

    public BinaryProviderManagerBase getCallbackService() {
        return callbackService;
    }
}
