package org.jalrenor.storage.binstore.ifc.model;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A binary as the providers know it: its checksums, its length and the request headers it came with.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class BinaryElement {

    /**
     * Lower-case hex when built by BinaryStream.
     */
    private String sha1;
    private String md5;
    /**
     * Byte count; -1 in a request, where the length is not known.
     */
    private long length;
    private Map<String, String> headers;
}
