/*
 * Builds an HTTP interceptor that preemptively authenticates requests with an access token, using
 * the provider's configured token lifetime and audience. The non-refreshable token asks for scopes
 * r, w, d and m.
 */
package org.jalrenor.storage.binstore.client;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Objects;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpRequestInterceptor;
import org.jalrenor.access.client.http.auth.AccessClientPreemptiveAccessAuthInterceptor;
import org.jalrenor.access.client.token.TokenRequest;

class AccessTokenAuthHelper {

    private final RemoteBinaryProvider remoteBinaryProvider;

    AccessTokenAuthHelper(@Nonnull RemoteBinaryProvider remoteBinaryProvider) {
        this.remoteBinaryProvider = Objects.requireNonNull(remoteBinaryProvider, "remote binary provider is required");
    }

    HttpRequestInterceptor createAuthInterceptor() {
        long tokenTTLSecs = remoteBinaryProvider.getLongParam("tokenTTLSecs");
        String tokenAudience = remoteBinaryProvider.getParam("tokenAudience");

        TokenRequest tokenSpec = TokenRequest.scopes(Lists.newArrayList("r,w,d,m".split(",")))
                .nonRefreshable()
                .expiresIn(tokenTTLSecs)
                .audience(StringUtils.isNotBlank(tokenAudience) ? Arrays.asList(tokenAudience.split(",")) : null)
                .build();
        // The callback service is fetched now, but getAccessClient runs only when the interceptor
        // calls the method reference.
        return new AccessClientPreemptiveAccessAuthInterceptor(remoteBinaryProvider.getCallbackService()::getAccessClient, tokenSpec);
    }
}
