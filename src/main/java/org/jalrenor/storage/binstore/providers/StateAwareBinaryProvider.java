package org.jalrenor.storage.binstore.providers;

/**
 * A provider that may be switched off for reading or writing while its backend is unreachable.
 */
public interface StateAwareBinaryProvider {

    /**
     * False while reads should not go to this provider's backend.
     */
    boolean isReadActive();

    boolean isWriteActive();
}
