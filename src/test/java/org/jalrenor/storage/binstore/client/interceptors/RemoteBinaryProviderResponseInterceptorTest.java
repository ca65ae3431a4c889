/*
 * Checks that the response interceptor turns the refusing statuses 401, 403 and 503 into a
 * RemoteBinaryProviderResponseException that carries the status and reason phrase, while 200 and
 * 404 pass through.
 */
package org.jalrenor.storage.binstore.client.interceptors;

import org.apache.http.HttpVersion;
import org.apache.http.auth.AuthState;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.message.BasicHttpResponse;
import org.jalrenor.storage.binstore.client.exception.RemoteBinaryProviderResponseException;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class RemoteBinaryProviderResponseInterceptorTest {

    private final RemoteBinaryProviderResponseInterceptor interceptor = new RemoteBinaryProviderResponseInterceptor();

    /**
     * Each call makes a fresh context holding an empty target AuthState, so no auth state is
     * carried from one processed response to the next.
     */
    private static HttpClientContext context() {
        HttpClientContext context = HttpClientContext.create();
        context.setAttribute(HttpClientContext.TARGET_AUTH_STATE, new AuthState());
        return context;
    }

    @Test
    void refusingStatusesBecomeResponseExceptions() {
        for (int status : new int[]{401, 403, 503}) {
            RemoteBinaryProviderResponseException e = assertThrows(RemoteBinaryProviderResponseException.class,
                    () -> interceptor.process(new BasicHttpResponse(HttpVersion.HTTP_1_1, status, "refused"), context()));
            assertEquals(status, e.getStatusCode());
            assertEquals("refused", e.getReasonPhrase());
        }
        // A 404 passes through like a 200, so a not-found answer is not turned into this
        // exception.
        assertDoesNotThrow(() -> interceptor.process(new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK"), context()));
        assertDoesNotThrow(() -> interceptor.process(new BasicHttpResponse(HttpVersion.HTTP_1_1, 404, "Not Found"), context()));
    }
}
