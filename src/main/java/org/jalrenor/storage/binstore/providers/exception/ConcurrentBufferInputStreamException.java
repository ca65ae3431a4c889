package org.jalrenor.storage.binstore.providers.exception;

import java.io.IOException;

/**
 * A stream shared by concurrent readers failed; it says nothing of the provider's own state.
 */
public class ConcurrentBufferInputStreamException extends IOException {

    /**
     * Only the message is kept; no cause is attached to this exception.
     */
    public ConcurrentBufferInputStreamException(String message) {
        super(message);
    }
}
