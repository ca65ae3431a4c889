/*
 * Stand-in for the maker's HTTP client library, which no registry serves.
 */
package org.jalrenor.client.http;

import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.protocol.HttpContext;

/**
 * Sends the trace id of the supplier with each request.
 */
public class TraceIdRequestInterceptor implements HttpRequestInterceptor {

    static final String TRACE_ID_HEADER = "X-Trace-Id";

    private final Supplier<String> traceIdSupplier;

    public TraceIdRequestInterceptor(Supplier<String> traceIdSupplier) {
        this.traceIdSupplier = traceIdSupplier;
    }

    @Override
    public void process(HttpRequest request, HttpContext context) {
        String traceId = traceIdSupplier.get();
        if (StringUtils.isNotBlank(traceId)) {
            request.setHeader(TRACE_ID_HEADER, traceId);
        }
    }
}
