/*
 * Wraps a MessageDigest for one algorithm, and each sha1() call creates a new instance. A SHA-1
 * digest is 20 bytes, so getLength returns 40 hex characters.
 */
package org.jalrenor.storage.binstore.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * A checksum algorithm.
 */
public final class Checksum {

    private final MessageDigest digest;

    private Checksum(String algorithm) {
        try {
            this.digest = MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Checksum sha1() {
        return new Checksum("SHA-1");
    }

    /**
     * The number of hex characters of a checksum.
     */
    public int getLength() {
        return digest.getDigestLength() * 2;
    }
}
