/*
 * Checks that header lookups through BinaryHeaderMaps ignore the case of header names and treat a
 * null map as holding no headers.
 */
package org.jalrenor.storage.binstore.ifc.model;

import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.jalrenor.storage.binstore.ifc.model.BinaryElementHeaders.LOCAL_ONLY;
import static org.jalrenor.storage.binstore.ifc.model.BinaryElementHeaders.SKIP_CACHE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BinaryHeaderMapsTest {

    @Test
    void headersAreFoundWhateverTheCaseOfTheirName() {
        // One key is all lower case and the other all upper case; the SKIP_CACHE value "false"
        // shows that get returns the stored value rather than testing for presence.
        Map<String, String> headers = Map.of("x-local-only", "true", "X-SKIP-CACHE", "false");
        assertTrue(BinaryHeaderMaps.containsKey(headers, LOCAL_ONLY));
        assertEquals("true", BinaryHeaderMaps.get(headers, LOCAL_ONLY));
        assertEquals("false", BinaryHeaderMaps.get(headers, SKIP_CACHE));
        assertFalse(BinaryHeaderMaps.containsKey(headers, BinaryElementHeaders.SKIP_FEDERATED));
        // A null map gives false and null instead of an exception.
        assertFalse(BinaryHeaderMaps.containsKey(null, LOCAL_ONLY));
        assertNull(BinaryHeaderMaps.get(null, LOCAL_ONLY));
    }
}
