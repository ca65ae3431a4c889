/*
 * Stand-in for the maker's access service client, which no registry serves. The access service is not
 * rebuilt: this client makes and verifies its tokens itself, signed with a secret that the nodes share
 * through their settings (HMAC-SHA256 JWTs, through java-jwt).
 */
package org.jalrenor.access.client;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.exceptions.JWTVerificationException;
import com.auth0.jwt.exceptions.SignatureVerificationException;
import com.auth0.jwt.exceptions.TokenExpiredException;

import java.time.Instant;
import java.util.List;

import org.jalrenor.access.client.token.TokenRequest;
import org.jalrenor.access.client.token.TokenVerifyResult;
import org.jalrenor.access.token.JwtAccessToken;

/**
 * The access client of one service. Its tokens carry its service id as subject.
 */
public class AccessClient {

    private final String serviceId;
    private final Algorithm algorithm;

    public AccessClient(String serviceId, String secret) {
        this.serviceId = serviceId;
        this.algorithm = Algorithm.HMAC256(secret);
    }

    /**
     * The token operations of this client.
     */
    public AccessClient token() {
        return this;
    }

    public String create(TokenRequest request) {
        Instant now = Instant.now();
        List<String> audience = request.getAudience() == null ? List.of() : request.getAudience();
        return JWT.create()
                .withSubject(serviceId)
                .withClaim(JwtAccessToken.SCOPE_CLAIM, request.getScopes())
                .withAudience(audience.toArray(String[]::new))
                .withIssuedAt(now)
                .withExpiresAt(now.plusSeconds(request.getExpiresIn()))
                .sign(algorithm);
    }

    /**
     * Fails with reason {@code signature}, {@code expired}, {@code invalid}, or {@code audience} when the
     * token names only other services (as {@code type@id}); with that last reason the token read is given.
     */
    public TokenVerifyResult verify(String token) {
        try {
            JwtAccessToken accessToken = new JwtAccessToken(JWT.require(algorithm).build().verify(token));
            List<String> audience = accessToken.getAudience();
            if (!audience.isEmpty() && audience.stream().noneMatch(aud -> aud.substring(aud.indexOf('@') + 1).equals(serviceId))) {
                return new TokenVerifyResult(false, "audience", accessToken);
            }
            return new TokenVerifyResult(true, null, accessToken);
        } catch (SignatureVerificationException e) {
            return new TokenVerifyResult(false, "signature", null);
        } catch (TokenExpiredException e) {
            return new TokenVerifyResult(false, "expired", null);
        } catch (JWTVerificationException e) {
            return new TokenVerifyResult(false, "invalid", null);
        }
    }
}
