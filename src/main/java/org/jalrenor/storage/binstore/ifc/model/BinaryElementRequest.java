package org.jalrenor.storage.binstore.ifc.model;

import java.util.Map;

/**
 * A request for the binary of one SHA-1, with the headers that came with it.
 */
public abstract class BinaryElementRequest extends BinaryElement {

    protected BinaryElementRequest(String sha1, Map<String, String> headers) {
        // No MD5 and a length of -1, since a request knows only the SHA-1.
        super(sha1, null, -1, headers);
    }
}
