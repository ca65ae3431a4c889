package org.jalrenor.storage.binstore.providers.tools;

import java.io.IOException;

/**
 * The bytes read differ in length from what the stream announced.
 */
public class StreamLengthMissMatchException extends IOException {

    /**
     * Only the message is kept; no cause is attached to this exception.
     */
    public StreamLengthMissMatchException(String message) {
        super(message);
    }
}
