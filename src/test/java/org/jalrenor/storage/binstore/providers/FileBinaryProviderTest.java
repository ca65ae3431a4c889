/*
 * Runs a file provider through a manager over a temporary folder and stores the same bytes twice.
 * It checks that content is addressed by its SHA-1: one file on disk, under a folder named by the
 * checksum's first two hex characters, listed by the manager, and gone after delete. The manager
 * is destroyed at the end.
 */
package org.jalrenor.storage.binstore.providers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.jalrenor.access.client.AccessClient;
import org.jalrenor.storage.binstore.exceptions.BinaryNotFoundException;
import org.jalrenor.storage.binstore.ifc.model.BinaryElement;
import org.jalrenor.storage.binstore.manager.BinaryProviderManagerBase;
import org.jalrenor.storage.binstore.providers.base.BinaryProviderBase;
import org.jalrenor.storage.binstore.servlet.BinaryStoreNodeTest;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FileBinaryProviderTest {

    @TempDir
    Path storageDir;

    @Test
    void storesFindsReadsListsAndDeletesBySha1() throws Exception {
        BinaryProviderManagerBase manager = new BinaryProviderManagerBase(List.of(new FileBinaryProvider()),
                Map.of("storageDir", storageDir.toString()), new AccessClient("node", "secret"), "node");
        BinaryProviderBase provider = manager.getFirstBinaryProvider();
        byte[] content = "stored twice, kept once".getBytes(StandardCharsets.UTF_8);
        // The result of the first add is not kept; the second add of equal bytes still answers an
        // element whose SHA-1 names the stored file.
        provider.addStream(manager.createBinaryStream(new ByteArrayInputStream(content)));
        BinaryElement element = provider.addStream(manager.createBinaryStream(new ByteArrayInputStream(content)));
        String sha1 = element.getSha1();
        // Binaries sit in a folder named by the first two hex characters of their SHA-1; a
        // checksum starting "ab" lands in "ab/".
        String folder = sha1.substring(0, 2);

        assertTrue(provider.exists(sha1));
        try (InputStream in = provider.getStream(sha1)) {
            assertArrayEquals(content, in.readAllBytes());
        }
        // Exactly one regular file shows that the second add of the same content wrote no copy.
        try (var files = Files.walk(storageDir)) {
            assertEquals(1, files.filter(Files::isRegularFile).count());
        }
        assertEquals(List.of(folder + "/" + sha1), listFiles(manager, folder));
        // A folder with no stored file lists as an empty list, not an error.
        assertEquals(List.of(), listFiles(manager, "00"));

        assertTrue(provider.delete(sha1));
        assertFalse(provider.exists(sha1));
        assertThrows(BinaryNotFoundException.class, () -> provider.getStream(sha1));
        // A null subDir lists the whole store, which is empty once its only binary is deleted.
        assertEquals(List.of(), listFiles(manager, null));
        manager.destroy();
    }

    /**
     * Writes the manager's listing of subDir, with no headers, into memory and reads it back as
     * the serialized objects it is made of; the assertions expect each to be a "folder/sha1" path
     * string.
     */
    private static List<Object> listFiles(BinaryProviderManagerBase manager, String subDir) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        manager.writeFileListToStream(subDir, Map.of(), out);
        return BinaryStoreNodeTest.readObjects(out.toByteArray());
    }
}
