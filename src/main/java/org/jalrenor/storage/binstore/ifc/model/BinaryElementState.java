/*
 * One provider's answer to an existence check, collected in BinaryProvidersResponseMap.
 */
package org.jalrenor.storage.binstore.ifc.model;

public enum BinaryElementState {
    PRESENT,
    NOT_PRESENT
}
