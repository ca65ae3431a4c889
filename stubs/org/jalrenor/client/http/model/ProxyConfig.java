/*
 * Stand-in for the maker's HTTP client library, which no registry serves: the proxy a client goes through.
 */
package org.jalrenor.client.http.model;

import lombok.Data;

@Data
public class ProxyConfig {

    private String host;
    private int port;
}
