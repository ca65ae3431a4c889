/*
 * Serves as the HTTP entry point of the binary store. service checks the path shape and lets GET
 * /ping through without credentials. It then verifies a Bearer token with the Access client and
 * routes /provider by HTTP method and /manager/{action} by method and action to
 * BinaryProviderWrapper. Each operation first checks a one-letter permission on the verified
 * token. The wrapper and the service id are built lazily from the Spring ApplicationContext stored
 * in the servlet context, so the provider manager does not have to exist when init runs.
 */
package org.jalrenor.storage.binstore.servlet;

import com.google.common.net.HttpHeaders;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.jalrenor.access.client.token.TokenVerifyResult;
import org.jalrenor.access.common.ServiceId;
import org.jalrenor.storage.binstore.InternalBinaryService;
import org.jalrenor.storage.binstore.manager.BinaryProviderManager;
import org.jalrenor.storage.binstore.servlet.security.BinaryStoreAccessLogger;
import org.jalrenor.storage.binstore.servlet.security.BinaryStoreAuthentication;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;

/**
 * <pre>
 * Blob Store servlet logic
 * </pre>
 */
public class BinaryStoreServlet extends HttpServlet {

    private static final Logger log = LoggerFactory.getLogger(BinaryStoreServlet.class);

    private static final String ENDPOINT_PING = "ping";
    private static final String ENDPOINT_PROVIDER = "provider";
    private static final String ENDPOINT_MANAGER = "manager";
    private static final String BEARER_PREFIX = "Bearer ";
    /**
     * Shared default-constructed authentication, returned when there is no usable header or
     * verification fails or throws.
     */
    private static final BinaryStoreAuthentication NO_AUTH = new BinaryStoreAuthentication();

    /**
     * Servlet-context attribute under which getWrapper looks up the ApplicationContext.
     */
    static final String APPLICATION_CONTEXT_KEY = "org.artifactory.spring.ApplicationContext";

    /**
     * These fields are set on first use, not in init: a failed initialisation leaves a field null,
     * and the next request tries again.
     */
    private ServiceId serviceId;
    private ServletConfig config;
    private BinaryProviderWrapper binaryProviderWrapper;

    @Override
    public void init(ServletConfig config) throws ServletException {
        // super.init keeps the config for GenericServlet, and the field copy lets getWrapper reach
        // the servlet context later.
        super.init(config);
        this.config = config;
    }

    /**
     * Returns an authentication after any error has already been sent, so callers must check
     * isValid() and stop. A missing header or a non-Bearer header gets 401 with a challenge naming
     * the realm, the service id and the scope letters r, w, d and m; a token that fails
     * verification gets 403.
     */
    private BinaryStoreAuthentication authenticate(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // Runs first so the 401 challenge can carry the service id once Access is reachable.
        lazyInitServiceId();
        String header = req.getHeader(HttpHeaders.AUTHORIZATION);
        if (StringUtils.isBlank(header) || !header.startsWith(BEARER_PREFIX)) {
            log.trace("Access attempt without Authorization header from {}. Requested path was: {}", req.getRemoteAddr(), req.getPathInfo());
            resp.addHeader(HttpHeaders.WWW_AUTHENTICATE, "Bearer realm=\"jf-binary-store\"," + "service=\"" + serviceId + "\"," + "scope=\"r,w,d,m\"");
            resp.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Unauthorized");
            return NO_AUTH;
        }
        // Strips the Bearer prefix, so "Bearer abc" becomes the token "abc".
        BinaryStoreAuthentication auth = validateToken(header.substring(BEARER_PREFIX.length()));
        if (auth.isValid()) {
            log.debug("Authenticated for user: '{}' at {}", auth.getUser(), req.getRemoteAddr());
        } else {
            log.debug("Authorization header accessed with incorrect token from {}}", req.getRemoteAddr());
            resp.sendError(HttpServletResponse.SC_FORBIDDEN, "Invalid Credentials");
        }

        return auth;
    }

    /**
     * Any exception, such as the wrapper not being ready or Access failing, is logged and yields
     * NO_AUTH, which authenticate turns into 403.
     */
    private BinaryStoreAuthentication validateToken(String token) {
        BinaryStoreAuthentication auth = NO_AUTH;
        try {
            TokenVerifyResult verifyResult = getWrapper().getAccessClient().token().verify(token);
            // A token is accepted if verification succeeded, or if it failed only on audience and
            // passes the legacy check.
            if (!verifyResult.isSuccessful() && !isAcceptableLegacy(verifyResult)) {
                log.debug("Token failed verification, reason: {}", verifyResult.getReason());
            } else {
                auth = new BinaryStoreAuthentication(verifyResult.getAccessToken());
            }
        } catch (Exception e) {
            log.error("Failed to validate token: {}", e.getMessage());
        }
        return auth;
    }

    /**
     * Checks whether a token that failed verification on its audience still matches the legacy audience pattern.
     *
     * @param failedResult -  The failed token verification result from Access.
     * @return true if the token should be accepted (despite the verification failure).
     */
    private boolean isAcceptableLegacy(TokenVerifyResult failedResult) {
        log.debug("Token verification failed, checking for possible legacy acceptable tokens.");
        // Only an audience failure qualifies. String.matches needs a full match, so
        // "jf-binary-store@x1-binary-store" passes because .* covers "x1", while the same value
        // with any trailing text does not.
        if ("audience".equals(failedResult.getReason())) {
            // Legacy pattern: jf-binary-store@<id>-binary-store
            boolean verified = failedResult.getAccessToken().getAudience()
                    .stream().anyMatch(aud -> aud.matches("jf-binary-store@.*-binary-store"));
            if (verified) {
                log.debug("Accepted a legacy token - matches a pattern known before Artifactory v5.4.0");
                return true;
            }
        }
        return false;
    }

    /**
     * The first call fetches InternalBinaryService from the Spring context. If its manager is
     * still null it throws IllegalStateException and leaves the field unset, so a later request
     * retries.
     */
    private BinaryProviderWrapper getWrapper() {
        if (binaryProviderWrapper == null) {
            ApplicationContext appContext = (ApplicationContext) config.getServletContext().getAttribute(APPLICATION_CONTEXT_KEY);
            BinaryProviderManager binaryProviderManager = appContext.getBean(InternalBinaryService.class).getBinaryProviderManager();
            if (binaryProviderManager == null) {
                throw new IllegalStateException("Binary Provider still not initialized!");
            }
            binaryProviderWrapper = new BinaryProviderWrapper(binaryProviderManager);
        }
        return binaryProviderWrapper;
    }

    /**
     * Initialize the Access service id from local Access instance once available.
     */
    private void lazyInitServiceId() {
        if (serviceId == null) {
            try {
                serviceId = new ServiceId("jf-binary-store", getWrapper().getAccessServiceId());
            } catch (Exception e) {
                log.debug("Can't init service id.", e);
            }
        }
    }

    /**
     * Overrides service, so the doGet-style methods are bypassed. The order is path check,
     * unauthenticated ping, authentication, then routing.
     */
    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        String[] splitPath = verifyRequest(req, resp);
        if (splitPath == null) {
            return;
        }
        String method = req.getMethod();
        // pathInfo starts with "/", so index 0 is empty. For example "/manager/info" splits into
        // "", "manager" and "info", giving the endpoint at index 1 and the action at index 2.
        String endpoint = splitPath[1];

        // A ping with any method other than GET is not exempt: it must authenticate and then falls
        // to sendErrorFirstPath.
        if (ENDPOINT_PING.equals(endpoint) && "GET".equals(method)) {
            // Maps each request header name to its first value, as getHeader returns.
            Map<String, String> headers = Collections.list(req.getHeaderNames()).stream().collect(Collectors.toMap(Function.identity(), req::getHeader));
            log.debug("pinging with headers '{}'", headers.keySet());
            getWrapper().ping(headers, resp);
            return;
        }

        BinaryStoreAuthentication auth = authenticate(req, resp);
        if (!auth.isValid()) {
            return;
        }

        if (endpoint.equals(ENDPOINT_PROVIDER)) {
            handleProviderRequest(req, resp, method, auth);
        } else if (endpoint.equals(ENDPOINT_MANAGER)) {
            // verifyRequest has already ensured a manager path has exactly three entries, so index
            // 2 exists.
            handleManagerRequest(req, resp, splitPath[2], method, auth);
        } else {
            sendErrorFirstPath(resp);
        }
    }

    /**
     * PUT needs w, HEAD and GET need r, DELETE needs d; any other method gets 405, but only after
     * authentication succeeds.
     */
    private void handleProviderRequest(HttpServletRequest req, HttpServletResponse resp, String method, BinaryStoreAuthentication auth) throws IOException {
        switch (method) {
            case "PUT":
                if (authorized(req, resp, auth, "w", "add stream")) {
                    getWrapper().addStream(req, resp);
                }
                return;
            case "HEAD":
                if (authorized(req, resp, auth, "r", "query checksum")) {
                    getWrapper().exists(req, resp);
                }
                return;
            case "GET":
                if (authorized(req, resp, auth, "r", "get stream")) {
                    getWrapper().getStream(req, resp);
                }
                return;
            case "DELETE":
                if (authorized(req, resp, auth, "d", "delete checksum")) {
                    getWrapper().delete(req, resp);
                }
                return;
            default:
                sendErrorMethodProvider(resp);
        }
    }

    /**
     * Every manager action needs m. An action is valid only under its own method, so GET with
     * "optimize" or POST with "info" gets 400.
     */
    private void handleManagerRequest(HttpServletRequest req, HttpServletResponse resp, String action, String method, BinaryStoreAuthentication auth) throws IOException {
        switch (method) {
            case "POST":
                switch (action) {
                    case "optimize":
                        if (authorized(req, resp, auth, "m", "optimize binary providers")) {
                            getWrapper().optimize(req, resp);
                        }
                        return;
                    default:
                        sendErrorManagerInvalidAction(resp);
                }
                return;
            case "GET":
                switch (action) {
                    case "listFiles":
                        if (authorized(req, resp, auth, "m", "List files in all child binary providers")) {
                            getWrapper().listFiles(req, resp);
                        }
                        return;
                    case "errors":
                        if (authorized(req, resp, auth, "m", "read errors")) {
                            getWrapper().errors(req, resp);
                        }
                        return;
                    case "info":
                        if (authorized(req, resp, auth, "m", "read info")) {
                            getWrapper().info(req, resp);
                        }
                        return;
                    default:
                        sendErrorManagerInvalidAction(resp);
                }
                return;
            default:
                sendErrorMethodManager(resp);
        }
    }

    /**
     * Returns the split path, or null after sending an error. "/" splits to an empty array and
     * gets 404. "/provider/x" has three entries and gets 404 for too many. "/manager" has two
     * entries and gets 400 for a missing action. Unknown first segments pass here and are rejected
     * in service after authentication.
     */
    private String[] verifyRequest(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String pathInfo = req.getPathInfo();
        log.trace("Verifying request path validity for: {} originating in {}", pathInfo, req.getRemoteAddr());
        if (StringUtils.isBlank(pathInfo)) {
            sendErrorFirstPath(resp);
            return null;
        }

        String[] splitPath = pathInfo.split("/");
        if (splitPath.length < 1) {
            sendErrorFirstPath(resp);
            return null;
        }
        switch (splitPath[1]) {
            case ENDPOINT_PING:
            case ENDPOINT_PROVIDER:
                if (splitPath.length > 2) {
                    sendErrorTooManyPath(resp);
                    return null;
                }
                break;
            case ENDPOINT_MANAGER:
                if (splitPath.length > 3) {
                    sendErrorTooManyPath(resp);
                    return null;
                } else if (splitPath.length != 3) {
                    sendErrorManagerNoAction(resp);
                    return null;
                }
                break;
            default:
                // do nothing
        }
        return splitPath;
    }

    /**
     * Authorizes request with the relevant permissions.
     *
     * @param req request.
     * @param auth Authentication provided in the request.
     * @param permissionNeeded private permission required to perform the request action.
     * @return boolean - true if authorized, else false.
     * @throws IOException if sending the error response fails.
     */
    private boolean authorized(HttpServletRequest req, HttpServletResponse resp, BinaryStoreAuthentication auth, String permissionNeeded, String action) throws IOException {
        boolean authorized = auth.hasPermission(permissionNeeded);
        if (!authorized) {
            String msg = auth.getUser() + " Not authorized to " + action + ". Needs permission :" + permissionNeeded;
            log.warn(msg);
            // The access logger records both outcomes; its third argument is true on the denied
            // path and false on the allowed one.
            BinaryStoreAccessLogger.logAction(req, auth, true);
            resp.sendError(HttpServletResponse.SC_FORBIDDEN, msg);
        } else {
            BinaryStoreAccessLogger.logAction(req, auth, false);
        }
        return authorized;
    }

    /**
     * Path-shape errors use 404, wrong methods 405 and manager action problems 400.
     */
    private void sendErrorFirstPath(HttpServletResponse resp) throws IOException {
        resp.sendError(HttpServletResponse.SC_NOT_FOUND, "First path entry should be /ping /provider or /manager");
    }

    private void sendErrorTooManyPath(HttpServletResponse resp) throws IOException {
        resp.sendError(HttpServletResponse.SC_NOT_FOUND, "Too many path entries in the request. Expecting only /provider and /manager/{action}");
    }

    private void sendErrorMethodProvider(HttpServletResponse resp) throws IOException {
        resp.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED, "/provider supports only HEAD, GET, PUT, DELETE");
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
