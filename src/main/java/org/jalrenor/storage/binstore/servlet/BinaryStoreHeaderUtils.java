/*
 * Holds the names of the request headers that the servlet layer forwards to binary providers;
 * getHeaderMapToPropagate copies each one found on a request.
 */
package org.jalrenor.storage.binstore.servlet;

import com.google.common.annotations.VisibleForTesting;

import org.jalrenor.storage.binstore.ifc.model.BinaryElementHeaders;

public class BinaryStoreHeaderUtils {

    private BinaryStoreHeaderUtils() {
        //Force using statically only.
    }

    /**
     * Headers absent from a request are skipped, not forwarded as empty values.
     */
    @VisibleForTesting
    public static final String[] headersToCopy = {BinaryElementHeaders.SKIP_FEDERATED.getHeaderName(),
            BinaryElementHeaders.LOCAL_ONLY.getHeaderName(),
            BinaryElementHeaders.SKIP_CACHE.getHeaderName(),
            BinaryElementHeaders.REPOSITORY_KEY.getHeaderName()};
}
