/*
 * Writes one info-level log line per access decision, built from the request method, path,
 * optional SHA-1 checksum header, user name and remote address; denied requests also carry a dump
 * of every binary-element header.
 */
package org.jalrenor.storage.binstore.servlet.security;

import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

import org.apache.commons.lang.StringUtils;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementHeaders;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class BinaryStoreAccessLogger {
    private static final Logger log = LoggerFactory.getLogger(BinaryStoreAccessLogger.class);

    public static void logAction(final HttpServletRequest request, BinaryStoreAuthentication auth, boolean denied) {
        String sha1 = request.getHeader(BinaryElementHeaders.CHECKSUM_SHA1.getHeaderName());
        String name = auth.getUser();
        // Only denied entries mask the user: a blank or "anonymous" name becomes "NA", while
        // accepted entries keep the name as given.
        if (denied && !isUsername(name)) {
            name = "NA";
        }
        // Checking the level first skips the string building and header dump when info logging is
        // off.
        if (log.isInfoEnabled()) {
            log.info((denied ? "[DENIED " : "[ACCEPTED ")+
                    request.getMethod()+"] "+
                    request.getPathInfo() +
                    (sha1 != null ? sha1 : "") +
                    (denied ? printHeaders(request) : "") +
                    " for "+
                    name +
                    (request.getRemoteAddr() != null ? "/"+request.getRemoteAddr() : "")+
                    ".");
        }
    }

    private static String printHeaders(HttpServletRequest request) {
        StringBuilder headerValues = new StringBuilder("{");
        for (BinaryElementHeaders header : BinaryElementHeaders.values()) {
            Enumeration<String> values = request.getHeaders(header.getHeaderName());
            // A null enumeration skips the header entirely; an empty one still prints the header
            // name with no values, and each value keeps a trailing comma, e.g. "{X : a,b,}".
            if (values != null) {
                headerValues.append(header.getHeaderName()).append(" : ");
                while (values.hasMoreElements()) {
                    headerValues.append(values.nextElement()).append(",");
                }
            }
        }
        headerValues.append("}");
        return headerValues.toString();
    }

    private static boolean isUsername(String username) {
        return StringUtils.isNotBlank(username) && !"anonymous".equals(username);
    }
}
