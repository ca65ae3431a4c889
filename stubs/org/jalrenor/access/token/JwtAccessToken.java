/*
 * Stand-in for the maker's access service client library, which no registry serves.
 */
package org.jalrenor.access.token;

import com.auth0.jwt.interfaces.DecodedJWT;

import java.util.List;
import java.util.Objects;

/**
 * What a token says: who it was made for, its scopes and the services it is meant for.
 */
public class JwtAccessToken {

    public static final String SCOPE_CLAIM = "scp";

    private final String subject;
    private final List<String> scope;
    private final List<String> audience;

    public JwtAccessToken(DecodedJWT jwt) {
        this.subject = jwt.getSubject();
        this.scope = Objects.requireNonNullElse(jwt.getClaim(SCOPE_CLAIM).asList(String.class), List.of());
        this.audience = Objects.requireNonNullElse(jwt.getAudience(), List.of());
    }

    public String getSubject() {
        return subject;
    }

    public List<String> getScope() {
        return scope;
    }

    public List<String> getAudience() {
        return audience;
    }
}
