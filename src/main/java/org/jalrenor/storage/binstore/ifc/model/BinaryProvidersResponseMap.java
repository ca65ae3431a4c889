package org.jalrenor.storage.binstore.ifc.model;

import java.util.LinkedHashMap;

/**
 * What each provider asked answered, by provider id.
 */
public class BinaryProvidersResponseMap extends LinkedHashMap<String, BinaryElementState> {

    /**
     * True if any provider answered PRESENT; an empty map gives false.
     */
    public boolean exists() {
        return containsValue(BinaryElementState.PRESENT);
    }
}
