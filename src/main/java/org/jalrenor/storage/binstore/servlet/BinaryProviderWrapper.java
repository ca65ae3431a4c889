/*
 * Turns servlet calls into calls on a BinaryProviderManager, and turns their results or exceptions
 * into HTTP statuses, headers and bodies. Each provider operation follows the same path. It reads
 * and checks the SHA-1 header through BinaryStoreServletUtils, builds a request that carries the
 * forwarded headers, and calls the manager's first binary provider. The only state is the manager
 * reference, so one instance can serve many requests. Most failures are logged and answered with
 * sendError rather than thrown. In getStream, though, only BinaryNotFoundException is caught, so
 * other exceptions propagate to the caller.
 */
package org.jalrenor.storage.binstore.servlet;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.NonNull;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.jalrenor.access.client.AccessClient;
import org.jalrenor.storage.binstore.common.ZeroBytesBinaryElement;
import org.jalrenor.storage.binstore.exceptions.BinaryNotFoundException;
import org.jalrenor.storage.binstore.ifc.model.BinaryElement;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementHeaders;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementRequest;
import org.jalrenor.storage.binstore.manager.BinaryProviderManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static org.jalrenor.storage.binstore.servlet.BinaryStoreServletUtils.OCTET_STREAM_CONTENT_TYPE;
import static org.jalrenor.storage.binstore.servlet.BinaryStoreServletUtils.TEXT_PLAIN_CONTENT_TYPE;
import static org.jalrenor.storage.binstore.servlet.BinaryStoreServletUtils.getAndVerifyChecksum;
import static org.jalrenor.storage.binstore.servlet.BinaryStoreServletUtils.getBinaryElementRequestFrom;
import static org.jalrenor.storage.binstore.servlet.BinaryStoreServletUtils.getHeaderMapToPropagate;

/**
 * Wrapper to transform manager/provider calls into executable code
 */
class BinaryProviderWrapper {

    private static final Logger log = LoggerFactory.getLogger(BinaryProviderWrapper.class);

    private final BinaryProviderManager binaryProviderManager;

    BinaryProviderWrapper(@NonNull BinaryProviderManager binaryProviderManager) {
        this.binaryProviderManager = binaryProviderManager;
    }

    /**
     * Return the local Access service id.
     */
    String getAccessServiceId() {
        return binaryProviderManager.getAccessServiceId();
    }

    /**
     * Return the local Access client.
     */
    AccessClient getAccessClient() {
        return binaryProviderManager.getAccessClient();
    }

    /**
     * Answers 400 whatever the request holds; errors and optimize below do the same, even though
     * the servlet first requires the m permission to reach them.
     */
    void info(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Unsupported Operation");
    }

    void errors(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Unsupported Operation");
    }

    void optimize(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Unsupported Operation");
    }

    void listFiles(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        logAction("file list", req);
        try {
            String queryParam = req.getParameter("dir");
            // A missing, empty or whitespace-only dir parameter is passed to the manager as null,
            // never as an empty string.
            String subDir = StringUtils.isBlank(queryParam) ? null : queryParam;
            // Status and content type are set before the manager streams into the output, because
            // headers cannot change once the body is committed; the catch's sendError can only
            // take effect if nothing has been committed yet.
            resp.setStatus(HttpServletResponse.SC_OK);
            resp.setContentType(OCTET_STREAM_CONTENT_TYPE);
            binaryProviderManager.writeFileListToStream(subDir, getHeaderMapToPropagate(req), resp.getOutputStream());
        } catch (Exception e) {
            log.error("Failed to serve file list request: {}", e.getMessage());
            log.debug("", e);
            resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
        }
    }

    /**
     * Receives every request header, not only the forwarded ones; any exception from the manager
     * becomes 503 with the exception text as the message.
     */
    void ping(Map<String, String> headers, HttpServletResponse resp) throws IOException {
        try {
            binaryProviderManager.ping(headers);
            resp.setContentType(TEXT_PLAIN_CONTENT_TYPE);
            resp.setStatus(HttpServletResponse.SC_OK);
            resp.getWriter().print("PONG!");
        } catch (Exception e) {
            log.debug("Ping failed", e);
            resp.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE, e.getMessage());
        }
    }

    /**
     * Declares no IOException: a null checksum means a 400 has already been sent, and a lookup
     * failure is logged and then reported as 404, the same as a missing binary.
     */
    void exists(HttpServletRequest req, HttpServletResponse resp) {
        boolean exists = false;
        String sha1 = getAndVerifyChecksum(req, resp);
        if (sha1 == null) {
            return;
        }
        logAction("exists", req);
        BinaryElementRequest request = getBinaryElementRequestFrom(req, sha1);
        try {
            // The provider's exists returns a result object, and its own exists() supplies the
            // boolean.
            exists = binaryProviderManager.getFirstBinaryProvider()
                    .exists(request)
                    .exists();
        } catch (Exception e) {
            log.error("Error while checking existence of checksum: {} : {}", sha1, e.getMessage());
            log.debug("", e);
        }
        if (exists) {
            resp.setStatus(HttpServletResponse.SC_OK);
        } else {
            resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
        }
    }

    void getStream(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String sha1 = getAndVerifyChecksum(req, resp);
        if (sha1 == null) {
            return;
        }
        logAction("get stream", req);
        // A request for the zero-byte binary's SHA-1 is answered with an empty stream without
        // consulting any provider.
        if (ZeroBytesBinaryElement.isZeroBytesSha1(sha1)) {
            log.debug("Got a get stream request for zero bytes binary. Returning empty stream");
            populateGetStreamSuccessfulResponse(resp, ZeroBytesBinaryElement.getStream());
        } else {
            BinaryElementRequest request = getBinaryElementRequestFrom(req, sha1);
            // try-with-resources closes the provider stream after the copy, including when the
            // copy throws.
            try (InputStream inputStream = binaryProviderManager.getFirstBinaryProvider().getStream(request)) {
                populateGetStreamSuccessfulResponse(resp, inputStream);
            } catch (BinaryNotFoundException e) {
                log.debug("Sha1 '{}' not found due to: {}. Request headers: {}", sha1, e.getMessage(), request.getHeaders());
                log.trace("", e);
                resp.sendError(HttpServletResponse.SC_NOT_FOUND, e.getMessage());
            }
        }
    }

    void addStream(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        Map<String, String> headers = getHeaderMapToPropagate(req);
        logAction("add stream", req);
        try {
            // The request body is wrapped by the manager together with the forwarded headers, so
            // the provider reads the upload directly from the servlet input stream.
            BinaryElement binaryElement = binaryProviderManager.getFirstBinaryProvider()
                    .addStream(binaryProviderManager.createBinaryStream(req.getInputStream(), headers));
            // 201 is set before writeToResponse adds the checksum and length headers and writes
            // the JSON description of the stored element.
            resp.setStatus(HttpServletResponse.SC_CREATED);
            BinaryStoreServletUtils.writeToResponse(binaryElement, resp);
        } catch (Exception e) {
            log.error("Failed to add stream for request originating from {} : {}", req.getRemoteAddr(), e.getMessage());
            log.debug(e.getMessage(), e);
            // The client gets a fixed message, while the exception text goes only to the log.
            resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Error encountered while trying to add stream.");
        }
    }

    void delete(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String sha1 = getAndVerifyChecksum(req, resp);
        if (sha1 == null) {
            return;
        }
        logAction("delete", req);
        BinaryElementRequest request = getBinaryElementRequestFrom(req, sha1);
        try {
            // A false result from the provider is reported as 500. On success the checked SHA-1 is
            // echoed in the checksum header.
            if (binaryProviderManager.getFirstBinaryProvider().delete(request)) {
                resp.setStatus(HttpServletResponse.SC_OK);
                resp.setHeader(BinaryElementHeaders.CHECKSUM_SHA1.getHeaderName(), sha1);
            } else {
                resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Could not delete " + sha1);
            }
        } catch (Exception e) {
            String err = "Could not delete " + sha1 + " : " + e.getMessage();
            log.error(err);
            log.debug("", e);
            resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, err);
        }
    }

    /**
     * Trace-level only. When the checksum header is blank the checksum part is empty; a header
     * value h yields " for checksum h".
     */
    private void logAction(String action, HttpServletRequest req) {
        String sha1 = req.getHeader(BinaryElementHeaders.CHECKSUM_SHA1.getHeaderName());
        sha1 = StringUtils.isBlank(sha1) ? "" : " for checksum " + sha1;
        log.trace("Handling {} request: {} {} originating in {}", action, sha1, req.getPathInfo(), req.getRemoteAddr());
    }

    /**
     * Marks the body as an attachment and streams it with IOUtils.copy, so the binary is never
     * held whole in memory; the caller owns and closes the input stream.
     */
    private static void populateGetStreamSuccessfulResponse(HttpServletResponse resp, InputStream inputStream) throws IOException {
        resp.setStatus(HttpServletResponse.SC_OK);
        resp.setContentType(OCTET_STREAM_CONTENT_TYPE);
        resp.setHeader("Content-Disposition", "attachment");
        IOUtils.copy(inputStream, resp.getOutputStream());
    }
}
