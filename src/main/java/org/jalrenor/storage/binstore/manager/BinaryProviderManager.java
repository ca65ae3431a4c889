package org.jalrenor.storage.binstore.manager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import javax.annotation.Nullable;

import org.jalrenor.access.client.AccessClient;
import org.jalrenor.storage.binstore.ifc.BinaryStream;

/**
 * The chain of binary providers of a node, as the servlet uses it.
 */
public interface BinaryProviderManager extends org.jalrenor.storage.binstore.ifc.BinaryProviderManager {

    /**
     * The headers stay on the stream and end up in the BinaryElement it yields after reading, so
     * they travel with the stored binary's data.
     */
    BinaryStream createBinaryStream(InputStream in, Map<String, String> headers);

    /**
     * Throws when the chain is not accessible for a request with these headers.
     */
    void ping(Map<String, String> headers);

    /**
     * Writes the files of every provider that collects files into one object stream.
     */
    void writeFileListToStream(@Nullable String subDir, Map<String, String> headers, OutputStream out)
            throws IOException;

    String getAccessServiceId();

    AccessClient getAccessClient();
}
