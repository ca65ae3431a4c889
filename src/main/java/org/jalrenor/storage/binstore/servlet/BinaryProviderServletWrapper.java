package org.jalrenor.storage.binstore.servlet;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;

import javax.annotation.Nonnull;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.jalrenor.storage.binstore.exceptions.BinaryNotFoundException;
import org.jalrenor.storage.binstore.ifc.BinaryProviderManager;
import org.jalrenor.storage.binstore.ifc.model.BinaryElement;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A dumb wrapper having only Servlet methods signatures :).
 *
 */
class BinaryProviderServletWrapper {

    private static final Logger log = LoggerFactory.getLogger(BinaryProviderServletWrapper.class);

    private static final String TEXT_PLAIN_CONTENT_TYPE = "text/plain;charset=UTF-8";
    private static final String X_CONTENT_LENGTH = "X-Actual-Length";
    private static final String CHECKSUM_SHA1 = "X-Checksum-Sha1";
    @SuppressWarnings("unused")
    private static final String CHECKSUM_SHA256 = "X-Checksum-Sha256";
    private static final String CHECKSUM_MD5 = "X-Checksum-Md5";

    private static final String ACCEPT_RANGES = "Accept-Ranges";

    private final BinaryProviderManager binaryProviderManager;

    BinaryProviderServletWrapper(@Nonnull BinaryProviderManager binaryProviderManager) {
        this.binaryProviderManager = binaryProviderManager;
    }

    /**
     * Marks the body as raw bytes to be saved as a download, not rendered by the client.
     */
    private static void setHeadersGet(HttpServletResponse resp) {
        resp.setContentType("application/octet-stream");
        resp.setHeader("Content-Disposition", "attachment");
    }

    //////// Manager ////////

    /**
     * Manager "info" action; currently does nothing.
     *
     * @param method request method
     */
    public void info(String method, HttpServletRequest req, HttpServletResponse resp) {

    }

    /**
     * Manager "errors" action; currently does nothing.
     *
     * @param method request method
     */
    public void errors(String method, HttpServletRequest req, HttpServletResponse resp) {

    }

    /**
     * Manager "optimize" action; currently does nothing.
     *
     * @param method request method
     */
    public void optimize(String method, HttpServletRequest req, HttpServletResponse resp) {

    }

    /**
     * Send a ping request through the chain.
     *
     * @param method request method
     */
    public void ping(String method, HttpServletRequest req, HttpServletResponse resp) throws IOException {
        try {
            binaryProviderManager.ping();
            resp.setStatus(HttpServletResponse.SC_OK);
            resp.setContentType(TEXT_PLAIN_CONTENT_TYPE);
            // Closing the writer commits the response body. The flushBuffer call that follows only
            // repeats a flush on the committed response.
            try (PrintWriter writer = resp.getWriter()) {
                writer.print("OK");
            }
            resp.flushBuffer();
        } catch (Exception ex) {
            // Any failure from ping, including one after "OK" was written, goes through sendError.
            // On an already committed response, sendError throws IllegalStateException.
            resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ex.getMessage());
        }
    }

    //////// Binary Provider ////////

    /**
     * Deletes the value associated to a key.
     *
     * @param sha1   target key to be deleted.
     * @param req    the servlet request.
     * @param resp   the servlet response.
     */
    public void delete(String sha1, HttpServletRequest req, HttpServletResponse resp)
            throws IOException {
        // Only the first provider in the chain is asked. A false result is reported as 500, not
        // 404, so a missing key and a failed delete look the same to the client.
        if (binaryProviderManager.getFirstBinaryProvider().delete(sha1)) {
            resp.setStatus(HttpServletResponse.SC_OK);
            resp.setHeader(CHECKSUM_SHA1, sha1);
        } else {
            resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Could not delete " + sha1);
        }
    }

    /**
     * Test the existence of an object.
     *
     * @param sha1   target key.
     * @param req    the servlet request.
     * @param resp   the servlet response.
     */
    public void exists(String sha1, HttpServletRequest req, HttpServletResponse resp) {
        // HEAD answers with the status only. It sets no body and no checksum headers.
        if (binaryProviderManager.getFirstBinaryProvider().exists(sha1)) {
            resp.setStatus(HttpServletResponse.SC_OK);
        } else {
            resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
        }
    }

    /**
     * Retrieve a stream through the binary providers chain.
     *
     * @param sha1   target key.
     * @param req    the servlet request.
     * @param resp   the servlet response.
     */
    public void getStream(String sha1, HttpServletRequest req, HttpServletResponse resp)
            throws IOException {

        InputStream inputStream = null;
        ServletOutputStream outputStream = null;
        try {
            inputStream = binaryProviderManager.getFirstBinaryProvider().getStream(sha1);
            resp.setStatus(HttpServletResponse.SC_OK);
            setHeadersGet(resp);
            outputStream = resp.getOutputStream();
            // The whole body is copied here, so the status and headers must be set before this
            // line. Once the response is committed, later header changes are ignored.
            IOUtils.copy(inputStream, outputStream);
        } catch (BinaryNotFoundException e) {
            log.error("Sha1 '" + sha1 + "' not found due to: " + e.getMessage(), e);
            // Any BinaryNotFoundException is answered with 404. Other exceptions, such as an
            // IOException during the copy, propagate to the caller after the finally block runs.
            resp.sendError(HttpServletResponse.SC_NOT_FOUND, e.getMessage());
            // The early return only skips normal completion; the finally block still closes
            // whatever was opened.
            return;
        } finally {
            // Closing both streams here also runs when the provider throws before anything was
            // opened; closeQuietly ignores the null references left behind in that case.
            IOUtils.closeQuietly(inputStream);
            IOUtils.closeQuietly(outputStream);
        }
    }

    /**
     * This method store a new binary in the chained binary providers and replies
     * with its md5, sha1 and actual length as response headers.
     *
     * @param req    The initial request objects that contains the body as data stream.
     * @param resp   The response to be sent with the calculated sha1, md5, etc.
     */
    public void addStream(HttpServletRequest req, HttpServletResponse resp)
            throws IOException {
        // Add.
        BinaryElement binaryElement = binaryProviderManager.getFirstBinaryProvider().
                addStream(binaryProviderManager.createBinaryStream(req.getInputStream()));

        // Response.
        resp.setStatus(HttpServletResponse.SC_CREATED);
        resp.setHeader(CHECKSUM_MD5, binaryElement.getMd5());
        resp.setHeader(CHECKSUM_SHA1, binaryElement.getSha1());
        // The length is sent as a decimal string, so a value of 1024 becomes the header value
        // "1024".
        resp.setHeader(X_CONTENT_LENGTH, binaryElement.getLength() + "");
        resp.flushBuffer();
    }
}
