package org.jalrenor.storage.binstore.ifc.model;

/**
 * The headers that carry a binary's data and the options of a request between nodes.
 */
public enum BinaryElementHeaders {
    /**
     * The first three carry a binary's data; the rest are request options.
     */
    CHECKSUM_SHA1("X-Checksum-Sha1"),
    CHECKSUM_MD5("X-Checksum-Md5"),
    ACTUAL_LENGTH("X-Actual-Length"),
    LOCAL_ONLY("X-Local-Only"),
    SKIP_FEDERATED("X-Skip-Federated"),
    SKIP_CACHE("X-Skip-Cache"),
    SKIP_BLOBS("X-Skip-Blobs"),
    SKIP_BLOBS_NEWER_THAN("X-Skip-Blobs-Newer-Than"),
    REPOSITORY_KEY("X-Repository-Key"),
    ACCEPT_INTERNAL_REDIRECT("X-Accept-Internal-Redirect"),
    SIGNED_URL_MARKER("X-Signed-Url-Marker");

    /**
     * Matched case-insensitively by BinaryHeaderMaps.
     */
    private final String headerName;

    BinaryElementHeaders(String headerName) {
        this.headerName = headerName;
    }

    public String getHeaderName() {
        return headerName;
    }
}
