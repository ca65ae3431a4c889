/*
 * Finds a BinaryElementHeaders entry in a header map by comparing names case-insensitively, so a
 * key sent as "x-checksum-sha1" matches CHECKSUM_SHA1.
 */
package org.jalrenor.storage.binstore.ifc.model;

import java.util.Map;

import javax.annotation.Nullable;

/**
 * Reads a header from a map of request headers, whatever the case its name was sent in.
 */
public final class BinaryHeaderMaps {

    private BinaryHeaderMaps() {
    }

    public static boolean containsKey(@Nullable Map<String, String> headers, BinaryElementHeaders header) {
        return findKey(headers, header) != null;
    }

    @Nullable
    public static String get(@Nullable Map<String, String> headers, BinaryElementHeaders header) {
        String key = findKey(headers, header);
        return key == null ? null : headers.get(key);
    }

    @Nullable
    private static String findKey(@Nullable Map<String, String> headers, BinaryElementHeaders header) {
        if (headers == null) {
            return null;
        }
        // Scans every key. When two keys differ only in case, the one the map iterates first wins.
        // A null map yields null here, so containsKey is false and get returns null.
        return headers.keySet().stream()
                .filter(header.getHeaderName()::equalsIgnoreCase)
                .findFirst()
                .orElse(null);
    }
}
