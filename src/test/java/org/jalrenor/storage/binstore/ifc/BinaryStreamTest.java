/*
 * Checks that a BinaryStream computes the SHA-1, MD5 and length of the bytes as they are read
 * through its stream, and keeps the headers it was given.
 */
package org.jalrenor.storage.binstore.ifc;

import com.google.common.hash.Hashing;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.jalrenor.storage.binstore.ifc.model.BinaryElement;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

@SuppressWarnings("deprecation")
class BinaryStreamTest {

    @Test
    void theBytesReadGiveTheChecksumsAndLength() throws Exception {
        byte[] content = "some bytes to store".getBytes(StandardCharsets.UTF_8);
        BinaryStream stream = new BinaryStream(new ByteArrayInputStream(content), Map.of("X-Repository-Key", "repo"));
        // one byte alone, then the rest in bulk
        stream.getStream().read();
        // Both read paths must feed the digests; if the single-byte read were missed, the
        // checksums and length below would not match the content.
        stream.getStream().readAllBytes();
        BinaryElement element = stream.getBinaryElement();
        assertEquals(Hashing.sha1().hashBytes(content).toString(), element.getSha1());
        assertEquals(Hashing.md5().hashBytes(content).toString(), element.getMd5());
        // The length counts every byte read: 19 for this UTF-8 content.
        assertEquals(content.length, element.getLength());
        assertEquals(Map.of("X-Repository-Key", "repo"), element.getHeaders());
    }
}
