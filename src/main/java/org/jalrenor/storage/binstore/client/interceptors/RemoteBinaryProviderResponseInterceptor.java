/*
 * Converts a 503, 401 or 403 response from the remote binary provider into a
 * RemoteBinaryProviderResponseException, after clearing the client's target authentication state;
 * all other responses pass through untouched.
 */
package org.jalrenor.storage.binstore.client.interceptors;

import java.io.IOException;

import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthState;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.protocol.HttpContext;
import org.jalrenor.storage.binstore.client.exception.RemoteBinaryProviderResponseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoteBinaryProviderResponseInterceptor implements HttpResponseInterceptor {
    private static final Logger log = LoggerFactory.getLogger(RemoteBinaryProviderResponseInterceptor.class);

    /**
     * HttpClient invokes this for each response; throwing here means the caller gets the exception
     * instead of the response.
     */
    public void process(HttpResponse response, HttpContext context) throws HttpException, IOException {
        final StatusLine statusLine = response.getStatusLine();
        final int statusCode = statusLine.getStatusCode();
        switch (statusCode) {
            case HttpStatus.SC_SERVICE_UNAVAILABLE:
            case HttpStatus.SC_UNAUTHORIZED:
            case HttpStatus.SC_FORBIDDEN: {
                HttpClientContext clientContext = HttpClientContext.adapt(context);
                AuthState authState = clientContext.getTargetAuthState();
                // Clears the failed auth scheme and credentials so a later request on the same
                // context negotiates authentication afresh.
                authState.reset();
                log.debug("Failed to perform request to the remote binary provider due to: {} with status code {}",
                        statusLine.getReasonPhrase(), statusCode);
                // Any other status, including other 4xx or 5xx codes, skips the switch and returns
                // normally.
                throw new RemoteBinaryProviderResponseException(statusCode, statusLine.getReasonPhrase());
            }
        }
    }
}
