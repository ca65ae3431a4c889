package org.jalrenor.storage.binstore.client.exception;

import java.io.IOException;

/**
 * A remote node answered with a status that fails the request. An {@link IOException}, so the HTTP
 * client hands it on from its response interceptors as it is.
 */
public class RemoteBinaryProviderResponseException extends IOException {

    /**
     * HTTP status code of the failing response.
     */
    private final int statusCode;
    private final String reasonPhrase;

    /**
     * The message carries both values, e.g. 503 and "Service Unavailable" give "...responded with
     * 503 : Service Unavailable".
     */
    public RemoteBinaryProviderResponseException(int statusCode, String reasonPhrase) {
        super("Remote binary provider responded with " + statusCode + " : " + reasonPhrase);
        this.statusCode = statusCode;
        this.reasonPhrase = reasonPhrase;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getReasonPhrase() {
        return reasonPhrase;
    }
}
