/*
 * Stand-in for the maker's access service client library, which no registry serves.
 */
package org.jalrenor.access.client.token;

import java.util.List;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * What a new token should hold: its scopes, its lifetime in seconds and the services it is meant for
 * (none: any service).
 */
@Getter
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class TokenRequest {

    private final List<String> scopes;
    private final long expiresIn;
    private final List<String> audience;

    public static Builder scopes(List<String> scopes) {
        return new Builder(scopes);
    }

    public static class Builder {
        private final List<String> scopes;
        private long expiresIn;
        private List<String> audience;

        private Builder(List<String> scopes) {
            this.scopes = scopes;
        }

        /**
         * This access service stand-in makes no refresh tokens at all.
         */
        public Builder nonRefreshable() {
            return this;
        }

        public Builder expiresIn(long expiresInSecs) {
            this.expiresIn = expiresInSecs;
            return this;
        }

        public Builder audience(List<String> audience) {
            this.audience = audience;
            return this;
        }

        public TokenRequest build() {
            return new TokenRequest(scopes, expiresIn, audience);
        }
    }
}
