/*
 * Stand-in for the maker's access service client library, which no registry serves.
 */
package org.jalrenor.access.client.http.auth;

import java.util.function.Supplier;

import org.jalrenor.access.client.AccessClient;
import org.jalrenor.access.client.token.TokenRequest;
import org.jalrenor.access.http.auth.PreemptiveAccessAuthInterceptor;

/**
 * Sends a token that the access client makes from the token request.
 */
public class AccessClientPreemptiveAccessAuthInterceptor extends PreemptiveAccessAuthInterceptor {

    private final Supplier<AccessClient> accessClient;
    private final TokenRequest tokenRequest;

    public AccessClientPreemptiveAccessAuthInterceptor(Supplier<AccessClient> accessClient, TokenRequest tokenRequest) {
        this.accessClient = accessClient;
        this.tokenRequest = tokenRequest;
    }

    @Override
    protected String getAccessToken() {
        return accessClient.get().token().create(tokenRequest);
    }
}
