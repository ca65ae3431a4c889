package org.jalrenor.storage.binstore.exceptions;

/**
 * Thrown when no provider of the chain holds the requested binary.
 */
public class BinaryNotFoundException extends Exception {

    /**
     * Checked, so callers of getStream must handle a missing binary.
     */
    public BinaryNotFoundException(String message) {
        super(message);
    }
}
