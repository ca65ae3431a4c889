package org.jalrenor.storage.binstore.providers.base;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * A provider that can list the files it holds.
 */
public interface BinaryProviderFileCollectionSupport {

    /**
     * Writes one object per stored file, under the given sub-folder when one is named.
     */
    void collectFiles(@Nullable String subDir, @Nullable Map<String, String> requestHeaders, ObjectOutputStream out)
            throws IOException;
}
