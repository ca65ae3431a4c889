/*
 * Stores binaries as files in a local folder keyed by SHA-1; a SHA-1 starting with "3f" goes to
 * storageDir/3f/<sha1>. An upload is first copied into a temp file in the storage root, where it
 * is checksummed as it is read. It is then moved into place under its SHA-1, so readers never see
 * a half-written binary. Because the root holds only in-progress temp files, file listing skips
 * it.
 */
package org.jalrenor.storage.binstore.providers;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.storage.binstore.annotation.BinaryProviderClassInfo;
import org.jalrenor.storage.binstore.exceptions.BinaryNotFoundException;
import org.jalrenor.storage.binstore.ifc.BinaryStream;
import org.jalrenor.storage.binstore.ifc.model.BinaryElement;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementRequest;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementState;
import org.jalrenor.storage.binstore.ifc.model.BinaryProvidersResponseMap;
import org.jalrenor.storage.binstore.ifc.model.StorageInfo;
import org.jalrenor.storage.binstore.providers.base.BinaryProviderBase;
import org.jalrenor.storage.binstore.providers.base.BinaryProviderFileCollectionSupport;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the binaries in a local folder (param {@code storageDir}), each in the file named by its SHA-1
 * under a sub-folder named by the SHA-1's first two characters.
 */
@BinaryProviderClassInfo(nativeName = "file-system")
public class FileBinaryProvider extends BinaryProviderBase implements BinaryProviderFileCollectionSupport {
    private static final Logger log = LoggerFactory.getLogger(FileBinaryProvider.class);

    private Path storageDir;

    @Override
    public void initialize() {
        super.initialize();
        // The storageDir param must be present, since Paths.get fails on null. The path is made
        // absolute so the startsWith check in collectFiles compares like with like.
        storageDir = Paths.get(this.<String>getParam("storageDir")).toAbsolutePath();
        try {
            Files.createDirectories(storageDir);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot create storage folder " + storageDir, e);
        }
        log.info("{} stores binaries in {}", getId(), storageDir);
    }

    @Nonnull
    @Override
    public BinaryProvidersResponseMap exists(BinaryElementRequest request) {
        // Only regular files count, so a directory carrying the SHA-1's name answers NOT_PRESENT.
        boolean present = Files.isRegularFile(pathOf(request.getSha1()));
        return addResponse(present ? BinaryElementState.PRESENT : BinaryElementState.NOT_PRESENT, request);
    }

    @Nonnull
    @Override
    public InputStream getStream(BinaryElementRequest request) throws BinaryNotFoundException {
        try {
            return Files.newInputStream(pathOf(request.getSha1()));
        } catch (NoSuchFileException e) {
            throw new BinaryNotFoundException("Binary with checksum " + request.getSha1() + " not found in " + getId());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public BinaryElement addStream(BinaryStream binaryStream) throws IOException {
        // The temp file lives inside the storage folder, so the final move stays on one file
        // system, where an atomic move is possible.
        Path temp = Files.createTempFile(storageDir, "incoming-", ".tmp");
        try (InputStream in = binaryStream.getStream()) {
            Files.copy(in, temp, StandardCopyOption.REPLACE_EXISTING);
            // The checksums are final only once the copy has read the stream to its end, so the
            // target name is known only from this point.
            BinaryElement binaryElement = binaryStream.getBinaryElement();
            Path target = pathOf(binaryElement.getSha1());
            Files.createDirectories(target.getParent());
            // The move is atomic, so a reader of the target path sees either no file or the
            // complete new one.
            Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            return binaryElement;
        } finally {
            // After a successful move the temp path is gone and this does nothing. On failure it
            // removes the partial upload.
            Files.deleteIfExists(temp);
        }
    }

    /**
     * True when the binary is gone, whether or not it was stored.
     */
    @Override
    public boolean delete(BinaryElementRequest request) {
        try {
            // deleteIfExists does not throw for a missing file, so deleting an absent binary also
            // returns true.
            Files.deleteIfExists(pathOf(request.getSha1()));
            return true;
        } catch (IOException e) {
            log.error("{} could not delete {}: {}", getId(), request.getSha1(), e.getMessage());
            return false;
        }
    }

    @Override
    public boolean isAccessible(Map<String, String> headers) {
        // Headers are ignored. Accessibility depends only on the folder existing and being
        // writable.
        return Files.isDirectory(storageDir) && Files.isWritable(storageDir);
    }

    @Nonnull
    @Override
    public StorageInfo getStorageInfo() {
        // Usable space, meaning what this JVM may write, is reported as the free space.
        return new StorageInfo(storageDir.toFile().getUsableSpace(), storageDir.toFile().getTotalSpace());
    }

    /**
     * Writes the path of each stored file, relative to the storage folder.
     */
    @Override
    public void collectFiles(@Nullable String subDir, @Nullable Map<String, String> requestHeaders,
            ObjectOutputStream out) throws IOException {
        // normalize resolves "..", so the startsWith check below rejects a subDir such as "../x"
        // that leads outside the storage folder. An absolute subDir outside the folder fails the
        // same check.
        Path root = StringUtils.isBlank(subDir) ? storageDir : storageDir.resolve(subDir).normalize();
        // Nothing is written for an outside or missing sub-folder, so the caller gets an empty
        // list.
        if (!root.startsWith(storageDir) || !Files.isDirectory(root)) {
            return;
        }
        try (Stream<Path> files = Files.walk(root)) {
            // files right in the storage folder are uploads still in progress
            for (Path file : files.filter(f -> Files.isRegularFile(f) && !f.getParent().equals(storageDir)).toList()) {
                // Paths are written relative to storageDir, for example "3f/<sha1>" for
                // storageDir/3f/<sha1>.
                out.writeObject(storageDir.relativize(file).toString());
            }
        }
    }

    private Path pathOf(String sha1) {
        // Lower-casing maps upper- and lower-case SHA-1s to the same file. The SHA-1 must have at
        // least two characters, or substring throws.
        String name = sha1.toLowerCase();
        return storageDir.resolve(name.substring(0, 2)).resolve(name);
    }
}
