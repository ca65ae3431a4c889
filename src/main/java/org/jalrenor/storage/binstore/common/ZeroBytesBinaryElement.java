package org.jalrenor.storage.binstore.common;

import java.io.InputStream;

/**
 * The empty binary, which every node can serve without storing it.
 */
public final class ZeroBytesBinaryElement {

    private static final String ZERO_BYTES_SHA1 = "da39a3ee5e6b4b0d3255bfef95601890afd80709";

    private ZeroBytesBinaryElement() {
    }

    /**
     * Case-insensitive match; null gives false.
     */
    public static boolean isZeroBytesSha1(String sha1) {
        return ZERO_BYTES_SHA1.equalsIgnoreCase(sha1);
    }

    public static InputStream getStream() {
        // A new stream on each call, already at its end.
        return InputStream.nullInputStream();
    }
}
