/*
 * Provides static helpers shared by the servlet and the wrapper. They check the SHA-1 request
 * header, build a BinaryElementRequest carrying the forwarded headers, and write a stored element
 * back as checksum headers plus a JSON body. An invalid checksum is answered with 400 here, so
 * callers only need to stop when they get null.
 */
package org.jalrenor.storage.binstore.servlet;

import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jalrenor.storage.binstore.common.BinaryElementRequestImpl;
import org.jalrenor.storage.binstore.ifc.model.BinaryElement;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementHeaders;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementRequest;
import org.jalrenor.storage.binstore.utils.Checksum;
import org.jalrenor.storage.util.BinStoreJacksonUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BinaryStoreServletUtils {
    private static final Logger log = LoggerFactory.getLogger(BinaryStoreServletUtils.class);

    /**
     * Expected checksum string length, taken from the Checksum SHA-1 definition and compared with
     * the header value's length.
     */
    private static final long SHA1_LENGTH = Checksum.sha1().getLength();

    private static final String JSON_CONTENT_TYPE = "application/json";

    static final String TEXT_PLAIN_CONTENT_TYPE = "text/plain;charset=UTF-8";
    static final String OCTET_STREAM_CONTENT_TYPE = "application/octet-stream";

    /**
     * The headers are added before the JSON body is written, since writing the body can commit the
     * response; the length goes out as a decimal string.
     */
    static void writeToResponse(BinaryElement binaryElement, HttpServletResponse resp) throws IOException {
        resp.addHeader(BinaryElementHeaders.CHECKSUM_MD5.getHeaderName(), binaryElement.getMd5());
        resp.addHeader(BinaryElementHeaders.CHECKSUM_SHA1.getHeaderName(), binaryElement.getSha1());
        resp.addHeader(BinaryElementHeaders.ACTUAL_LENGTH.getHeaderName(), "" + binaryElement.getLength());
        resp.setContentType(JSON_CONTENT_TYPE);
        BinStoreJacksonUtil.getObjectMapper().writeValue(resp.getOutputStream(), binaryElement);
    }

    static BinaryElementRequest getBinaryElementRequestFrom(HttpServletRequest req, String sha1) {
        return new BinaryElementRequestImpl(sha1, getHeaderMapToPropagate(req));
    }

    /**
     * Builds a new map on each call and copies each listed header whose value is non-null,
     * including empty values.
     */
    static Map<String, String> getHeaderMapToPropagate(HttpServletRequest req) {
        Map<String, String> headers = Maps.newHashMap();
        for (String header : BinaryStoreHeaderUtils.headersToCopy) {
            if (req.getHeader(header) != null) {
                headers.put(header, req.getHeader(header));
            }
        }
        return headers;
    }

    /**
     * Returns the header value only if it is well formed. Otherwise it sends 400 and returns null;
     * if sending the error throws, it sets status 500 and still returns null.
     */
    static String getAndVerifyChecksum(HttpServletRequest req, HttpServletResponse resp) {
        String sha1 = null;
        try {
            sha1 = req.getHeader(BinaryElementHeaders.CHECKSUM_SHA1.getHeaderName());
            if (isSha1Valid(sha1)) {
                return sha1;
            } else {
                log.error("Received invalid checksum '{}' for request {}", sha1, req.getPathInfo());
                sendErrorProviderNoSha1(resp);
                return null;
            }
        } catch (IOException ioe) {
            log.error("Can't send error back to client: checksum {} is not valid --> {}", req.getHeader(BinaryElementHeaders.CHECKSUM_SHA1.getHeaderName()), ioe.getMessage());
            resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
        return null;
    }

    /**
     * Valid means the exact expected length and only hex digits in either case; a string of the
     * right length containing 'g' is rejected at that character.
     */
    private static boolean isSha1Valid(String sha1) {
        boolean valid = true;
        if (sha1 == null || sha1.length() != SHA1_LENGTH) {
            valid = false;
        } else {
            for (char c : sha1.toCharArray()) {
                if (!((c >= '0' && c <= '9') || (c >= 'A' && c <= 'F') || (c >= 'a' && c <= 'f'))) {
                    valid = false;
                    break;
                }
            }
        }
        return valid;
    }

    private static void sendErrorProviderNoSha1(HttpServletResponse resp) throws IOException {
        // The same message answers both a missing header and a malformed one.
        resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "X-Checksum-Sha1 header is expected for this request");
    }
}
