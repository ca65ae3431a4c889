/*
 * Stand-in for the maker's HTTP client library, which no registry serves.
 */
package org.jalrenor.client.http;

import java.io.IOException;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

/**
 * An Apache HTTP client that also gives out its connection pool. A request with a relative URI goes
 * to the default host.
 */
public class CloseableHttpClientDecorator extends CloseableHttpClient {

    private final CloseableHttpClient delegate;
    private final PoolingHttpClientConnectionManager connectionManager;
    private final HttpHost defaultHost;

    CloseableHttpClientDecorator(CloseableHttpClient delegate, PoolingHttpClientConnectionManager connectionManager,
            HttpHost defaultHost) {
        this.delegate = delegate;
        this.connectionManager = connectionManager;
        this.defaultHost = defaultHost;
    }

    public PoolingHttpClientConnectionManager getClientConnectionManager() {
        return connectionManager;
    }

    @Override
    protected CloseableHttpResponse doExecute(HttpHost target, HttpRequest request, HttpContext context)
            throws IOException {
        return delegate.execute(target != null ? target : defaultHost, request, context);
    }

    @Override
    public void close() throws IOException {
        delegate.close();
    }

    @Override
    @Deprecated
    public HttpParams getParams() {
        return delegate.getParams();
    }

    @Override
    @Deprecated
    public ClientConnectionManager getConnectionManager() {
        return delegate.getConnectionManager();
    }
}
