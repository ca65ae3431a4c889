/*
 * Holds the subject and scopes of a JWT access token and checks single-character permissions
 * against those scopes.
 */
package org.jalrenor.storage.binstore.servlet.security;

import java.util.List;

import org.jalrenor.access.token.JwtAccessToken;

public class BinaryStoreAuthentication {

    public static final String NO_USER = "N/A";
    private final String user;
    private final List<String> scopes;

    public BinaryStoreAuthentication(JwtAccessToken accessToken) {
        scopes = accessToken.getScope();
        user = accessToken.getSubject();
    }

    // empty auth, no rights
    public BinaryStoreAuthentication() {
        user = NO_USER;
        scopes = List.of();
    }

    public boolean hasPermission(String permission) {
        // Permissions must be shorter than two characters, so "r" passes while "rw" throws.
        if (permission.length() >= 2) {
            throw new IllegalArgumentException("Illegal permission type, " + permission);
        }
        // The federated-repo scope grants read ("r") but no other permission.
        return (scopes.stream().anyMatch(e -> e.equals(permission) || (e.equals("federated-repo/$federated-binary-provider$") && permission.equals("r"))));
    }

    public boolean isValid() {
        // The no-argument constructor always yields an invalid instance, since it has no scopes
        // and the NO_USER name.
        return !scopes.isEmpty() && !NO_USER.equals(user);
    }

    public String getUser() {
        return user;
    }
}
