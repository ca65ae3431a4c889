/*
 * Logs each outgoing HTTP request with its request line, response status and elapsed milliseconds,
 * using two interceptors that share one context attribute. The request side stamps the start time
 * into the HttpContext and the response side reads it back. Both must be registered on the same
 * client for a duration to appear.
 */
package org.jalrenor.storage.audit.request.out;

import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpCoreContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Records each request this node sends to another one, with the status it got back and the time it took.
 */
public class RequestOutProcessor implements HttpRequestInterceptor, HttpResponseInterceptor {
    private static final Logger log = LoggerFactory.getLogger(RequestOutProcessor.class);

    /**
     * The key is prefixed with the class name so it does not clash with other attributes in the
     * same context.
     */
    private static final String START_TIME = RequestOutProcessor.class.getName() + ".start";

    @Override
    public void process(HttpRequest request, HttpContext context) {
        context.setAttribute(START_TIME, System.currentTimeMillis());
    }

    @Override
    public void process(HttpResponse response, HttpContext context) {
        HttpRequest request = HttpCoreContext.adapt(context).getRequest();
        // If the request interceptor did not run for this context, start is null and -1 is logged
        // instead of a duration. A missing request logs an empty request line.
        Long start = (Long) context.getAttribute(START_TIME);
        log.info("[OUT {}] {} in {} ms", request == null ? "" : request.getRequestLine(),
                response.getStatusLine().getStatusCode(), start == null ? -1 : System.currentTimeMillis() - start);
    }
}
