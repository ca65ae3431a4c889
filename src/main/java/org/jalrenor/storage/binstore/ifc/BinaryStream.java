package org.jalrenor.storage.binstore.ifc;

import com.google.common.io.BaseEncoding;
import com.google.common.io.CountingInputStream;

import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

import org.jalrenor.storage.binstore.ifc.model.BinaryElement;

/**
 * An incoming binary: the bytes read through {@link #getStream()} give its SHA-1, MD5 and length.
 */
public class BinaryStream {

    private final MessageDigest sha1;
    private final MessageDigest md5;
    private final CountingInputStream stream;
    private final Map<String, String> headers;
    private BinaryElement binaryElement;

    public BinaryStream(InputStream in, Map<String, String> headers) {
        try {
            this.sha1 = MessageDigest.getInstance("SHA-1");
            this.md5 = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            // SHA-1 and MD5 are required on every Java platform, so this is not expected to
            // happen.
            throw new IllegalStateException(e);
        }
        // Both digests and the counter see every byte read through getStream, so checksums and
        // length describe exactly what the caller has read.
        this.stream = new CountingInputStream(new DigestInputStream(new DigestInputStream(in, sha1), md5));
        this.headers = headers;
    }

    public InputStream getStream() {
        return stream;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    /**
     * The checksums and length of what was read so far; call it once the stream is read to its end.
     */
    public synchronized BinaryElement getBinaryElement() {
        // Cached, because digest() resets the MessageDigest and a second call would hash nothing.
        // The first call fixes the values, even if reading continues afterwards.
        if (binaryElement == null) {
            BaseEncoding hex = BaseEncoding.base16().lowerCase();
            binaryElement = new BinaryElement(hex.encode(sha1.digest()), hex.encode(md5.digest()),
                    stream.getCount(), headers);
        }
        return binaryElement;
    }
}
