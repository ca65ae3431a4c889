/*
 * Stand-in for the maker's access service client library, which no registry serves.
 */
package org.jalrenor.access.common;

/**
 * A service known to the access service, written {@code type@id}.
 */
public class ServiceId {

    private final String type;
    private final String id;

    public ServiceId(String type, String id) {
        this.type = type;
        this.id = id;
    }

    @Override
    public String toString() {
        return type + "@" + id;
    }
}
