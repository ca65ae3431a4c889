package org.jalrenor.storage.util;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * The JSON mapper of the binary store.
 */
public final class BinStoreJacksonUtil {

    /**
     * One mapper shared by all callers; ObjectMapper may be shared across threads only while its
     * configuration stays unchanged.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    private BinStoreJacksonUtil() {
    }

    public static ObjectMapper getObjectMapper() {
        return OBJECT_MAPPER;
    }
}
