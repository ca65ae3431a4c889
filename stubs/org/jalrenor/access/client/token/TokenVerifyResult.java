/*
 * Stand-in for the maker's access service client library, which no registry serves.
 */
package org.jalrenor.access.client.token;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.jalrenor.access.token.JwtAccessToken;

/**
 * The outcome of verifying a token. A failure says why in its reason; the token read is there when it
 * could be read.
 */
@Getter
@AllArgsConstructor
public class TokenVerifyResult {

    private final boolean successful;
    private final String reason;
    private final JwtAccessToken accessToken;
}
