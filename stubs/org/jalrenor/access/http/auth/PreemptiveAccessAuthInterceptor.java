/*
 * Stand-in for the maker's access service client library, which no registry serves.
 */
package org.jalrenor.access.http.auth;

import java.io.IOException;

import org.apache.http.HttpException;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.protocol.HttpContext;

/**
 * Sends a bearer token with each request, without waiting for a challenge.
 */
public abstract class PreemptiveAccessAuthInterceptor implements HttpRequestInterceptor {

    @Override
    public void process(HttpRequest request, HttpContext context) throws HttpException, IOException {
        request.setHeader(HttpHeaders.AUTHORIZATION, "Bearer " + getAccessToken());
    }

    protected abstract String getAccessToken();
}
