package org.jalrenor.storage.binstore.ifc.model;

import lombok.Value;

/**
 * Free and total space of a provider's storage, in bytes.
 */
@Value
public class StorageInfo {

    /**
     * Long.MAX_VALUE in both fields stands for unbounded storage.
     */
    long freeSpace;
    long totalSpace;
}
