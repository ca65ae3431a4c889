package org.jalrenor.storage.binstore.ifc;

import java.io.IOException;

/**
 * Reading the stream a client sent failed.
 */
public class ClientInputStreamException extends IOException {

    /**
     * A subtype of IOException, so catch it before IOException to tell client read failures apart.
     */
    public ClientInputStreamException(String message, Throwable cause) {
        super(message, cause);
    }
}
