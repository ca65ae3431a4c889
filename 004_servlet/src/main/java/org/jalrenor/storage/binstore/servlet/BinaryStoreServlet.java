package org.jalrenor.storage.binstore.servlet;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.jalrenor.storage.binstore.ifc.BinaryProviderManager;
import org.jalrenor.storage.binstore.utils.Checksum;

/**
 * Servlet abstraction of the Binary Provider and Binary Provider Manager.
 *
 */
public class BinaryStoreServlet extends HttpServlet {
    private static final long SHA1_LENGTH = Checksum.sha1().getLength();
    private ServletConfig config;
    private BinaryProviderServletWrapper binaryProviderWrapper;

    /**
     * A valid sha1 must have exactly SHA1_LENGTH characters, and every character must be a hex
     * digit in either case. Null or any other character returns false.
     */
    private static boolean isSha1Valid(String sha1) {
        if (sha1 == null || sha1.length() != SHA1_LENGTH) {
            return false;
        }

        for (char c : sha1.toCharArray()) {
            if (!((c >= '0' && c <= '9') || (c >= 'A' && c <= 'F') || (c >= 'a' && c <= 'f'))) {
                return false;
            }
        }

        return true;
    }

    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        this.config = config;
    }

    /**
     * The manager is looked up lazily on the first request, not in init. That lets the servlet
     * start before the context attribute is set. Until the attribute exists, every routed request
     * throws IllegalStateException. This field is assigned without synchronization, so concurrent
     * first requests may each build a wrapper.
     */
    private BinaryProviderServletWrapper getWrapper() {
        if (binaryProviderWrapper == null) {
            BinaryProviderManager binaryProvideManager =
                    (BinaryProviderManager) config.getServletContext().getAttribute("org.jalrenor.storage.binstore.manager");

            if (binaryProvideManager == null) {
                throw new IllegalStateException("Binary Provider still not initialized!");
            }
            binaryProviderWrapper = new BinaryProviderServletWrapper(binaryProvideManager);
        }
        return binaryProviderWrapper;
    }

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        String pathInfo = req.getPathInfo();
        if (StringUtils.isBlank(pathInfo)) {
            sendErrorFirstPath(resp);
            return;
        }
        // A path such as "/provider/abc" splits into ["", "provider", "abc"]. The leading slash
        // yields an empty first element, so the routing word is at index 1 and the sha1 or action
        // is at index 2.
        String[] splitPath = pathInfo.split("/");
        int length = splitPath.length;
        // For a non-blank path this check is not reached as a guard. "/" alone splits to an empty
        // array, though, and then splitPath[1] below throws ArrayIndexOutOfBoundsException.
        if (length < 1) {
            sendErrorFirstPath(resp);
            return;
        }
        // At most three elements are allowed: the empty prefix, the routing word, and one key.
        // "/provider/a/b" is rejected here.
        if (length > 3) {
            sendErrorTooManyPath(resp);
            return;
        }

        // A path with no leading slash, such as "provider", splits to a single element. Reading
        // index 1 then also throws ArrayIndexOutOfBoundsException.
        String what = splitPath[1];
        String method = req.getMethod();
        switch (what) {
            case "provider": {
                String sha1 = null;
                // With length 2, as in "/provider", sha1 stays null. Each method below then
                // decides whether a key is required or forbidden.
                if (length == 3) {
                    sha1 = splitPath[2];
                    if (!isSha1Valid(sha1)) {
                        sendErrorProviderNoSha1(resp);
                        return;
                    }
                }
                switch (method) {
                    case "GET":
                        if (sha1 == null) {
                            sendErrorProviderNoSha1(resp);
                            return;
                        }
                        getWrapper().getStream(sha1, req, resp);
                        return;
                    // PUT must not carry a key, because the stored binary's checksums are computed
                    // from the body and returned in headers.
                    case "PUT":
                        if (sha1 != null) {
                            sendErrorProviderSha1OnPut(resp);
                            return;
                        }
                        getWrapper().addStream(req, resp);
                        return;
                    case "DELETE":
                        if (sha1 == null) {
                            sendErrorProviderNoSha1(resp);
                            return;
                        }
                        getWrapper().delete(sha1, req, resp);
                        return;
                    case "HEAD":
                        if (sha1 == null) {
                            sendErrorProviderNoSha1(resp);
                            return;
                        }
                        getWrapper().exists(sha1, req, resp);
                        return;
                }
                sendErrorMethodProvider(resp);
                return;
            }
            case "manager": {
                // Manager requests need exactly one action segment, so "/manager" alone is
                // rejected with 400.
                if (length != 3) {
                    sendErrorManagerNoAction(resp);
                    return;
                }
                String action = splitPath[2];
                // Only GET and POST reach the action lookup. Any other method gets 405, even for
                // an unknown action.
                switch (method) {
                    case "GET":
                    case "POST":
                        switch (action) {
                            case "ping":
                                getWrapper().ping(method, req, resp);
                                return;
                            case "info":
                                getWrapper().info(method, req, resp);
                                return;
                            case "errors":
                                getWrapper().errors(method, req, resp);
                                return;
                            case "optimize":
                                getWrapper().optimize(method, req, resp);
                                return;
                        }
                        sendErrorManagerInvalidAction(resp);
                        return;
                }
                sendErrorMethodManager(resp);
                return;
            }
        }

        // Reached when index 1 is neither "provider" nor "manager", including an empty segment
        // from "//x".
        sendErrorFirstPath(resp);
    }

    private void sendErrorFirstPath(HttpServletResponse resp) throws IOException {
        resp.sendError(HttpServletResponse.SC_NOT_FOUND, "First path entry should be /provider or /manager");
    }

    private void sendErrorTooManyPath(HttpServletResponse resp) throws IOException {
        resp.sendError(HttpServletResponse.SC_NOT_FOUND, "Too many path entries in the request. Expecting only /provider/{sha1} and /manager/{action}");
    }

    private void sendErrorMethodProvider(HttpServletResponse resp) throws IOException {
        resp.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED, "/provider supports only HEAD, GET, PUT, DELETE");
    }

    private void sendErrorProviderNoSha1(HttpServletResponse resp) throws IOException {
        resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Expected a sha1 value after /provider for HEAD, GET, DELETE");
    }

    private void sendErrorProviderSha1OnPut(HttpServletResponse resp) throws IOException {
        resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "No sha1 expected after /provider for PUT");
    }

    private void sendErrorMethodManager(HttpServletResponse resp) throws IOException {
        resp.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED, "/manager supports only GET, POST");
    }

    private void sendErrorManagerNoAction(HttpServletResponse resp) throws IOException {
        resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Expected an action value after /manager");
    }

    private void sendErrorManagerInvalidAction(HttpServletResponse resp) throws IOException {
        resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "The action value after /manager is invalid");
    }
}
