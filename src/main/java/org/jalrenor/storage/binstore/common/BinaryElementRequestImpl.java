/*
 * A request for one SHA-1 with no MD5 and a length of -1, as the base class sets them.
 */
package org.jalrenor.storage.binstore.common;

import java.util.Map;

import org.jalrenor.storage.binstore.ifc.model.BinaryElementRequest;

public class BinaryElementRequestImpl extends BinaryElementRequest {

    public BinaryElementRequestImpl(String sha1, Map<String, String> headers) {
        super(sha1, headers);
    }
}
