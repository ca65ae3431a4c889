/*
 * Stand-in for the maker's HTTP client library, which no registry serves: hands on to Apache HttpClient.
 */
package org.jalrenor.client.http;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.jalrenor.client.http.model.ProxyConfig;

/**
 * Builds a pooled HTTP client. Timeouts are in milliseconds, the pool's time to live in seconds.
 */
public class HttpBuilder {

    private String host;
    private int connectionTimeout;
    private int socketTimeout;
    private int maxConnectionsPerRoute;
    private int maxTotalConnections;
    private int connectionPoolTTL;
    private int retry;
    private String userAgent;
    private ProxyConfig proxy;
    private final List<HttpRequestInterceptor> requestInterceptors = new ArrayList<>();
    private final List<HttpResponseInterceptor> responseInterceptors = new ArrayList<>();

    public HttpBuilder host(String host) {
        this.host = host;
        return this;
    }

    public HttpBuilder connectionTimeout(int connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
        return this;
    }

    public HttpBuilder socketTimeout(int socketTimeout) {
        this.socketTimeout = socketTimeout;
        return this;
    }

    public HttpBuilder maxConnectionsPerRoute(int maxConnectionsPerRoute) {
        this.maxConnectionsPerRoute = maxConnectionsPerRoute;
        return this;
    }

    public HttpBuilder maxTotalConnections(int maxTotalConnections) {
        this.maxTotalConnections = maxTotalConnections;
        return this;
    }

    public HttpBuilder connectionPoolTTL(int connectionPoolTTL) {
        this.connectionPoolTTL = connectionPoolTTL;
        return this;
    }

    public HttpBuilder retry(int retry) {
        this.retry = retry;
        return this;
    }

    public HttpBuilder userAgent(String userAgent) {
        this.userAgent = userAgent;
        return this;
    }

    public HttpBuilder addRequestInterceptor(HttpRequestInterceptor interceptor) {
        requestInterceptors.add(interceptor);
        return this;
    }

    public HttpBuilder addResponseInterceptor(HttpResponseInterceptor interceptor) {
        responseInterceptors.add(interceptor);
        return this;
    }

    public HttpBuilder proxy(ProxyConfig proxy) {
        this.proxy = proxy;
        return this;
    }

    public CloseableHttpClientDecorator build() {
        PoolingHttpClientConnectionManager pool = new PoolingHttpClientConnectionManager(
                connectionPoolTTL > 0 ? connectionPoolTTL : -1, TimeUnit.SECONDS);
        pool.setDefaultMaxPerRoute(maxConnectionsPerRoute);
        pool.setMaxTotal(maxTotalConnections);
        HttpClientBuilder builder = HttpClientBuilder.create()
                .setConnectionManager(pool)
                .setDefaultRequestConfig(RequestConfig.custom()
                        .setConnectTimeout(connectionTimeout)
                        .setSocketTimeout(socketTimeout)
                        .build())
                .setRetryHandler(new DefaultHttpRequestRetryHandler(retry, false))
                .setUserAgent(userAgent);
        requestInterceptors.forEach(builder::addInterceptorLast);
        responseInterceptors.forEach(builder::addInterceptorLast);
        if (proxy != null) {
            builder.setProxy(new HttpHost(proxy.getHost(), proxy.getPort()));
        }
        HttpHost defaultHost = host == null ? null : URIUtils.extractHost(URI.create(host));
        return new CloseableHttpClientDecorator(builder.build(), pool, defaultHost);
    }
}
