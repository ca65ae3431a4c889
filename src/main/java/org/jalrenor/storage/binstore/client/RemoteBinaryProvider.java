/*
 * Forwards binary-store operations (existence checks, reads, uploads, deletes and file listings)
 * over HTTP to the binary store of another node, and tracks whether that node is reachable. Every
 * operation first asks shouldExecute whether the request headers allow remote work. It then goes
 * through execute, which adds routing and propagation headers before calling the pooled client
 * that initClient builds. Failures other than response exceptions go through markInactive and
 * deactivate, which ping the remote at most once per checkPeriod and set the volatile active flag;
 * tryToActivate rechecks through the same gate. initialize must run before any operation, and
 * destroy unregisters from the process-wide idle-connection evictor and closes the client.
 */
package org.jalrenor.storage.binstore.client;

import com.google.common.annotations.VisibleForTesting;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.NullOutputStream;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.jalrenor.access.http.auth.PreemptiveAccessAuthInterceptor;
import org.jalrenor.client.http.CloseableHttpClientDecorator;
import org.jalrenor.client.http.HttpBuilder;
import org.jalrenor.client.http.TraceIdRequestInterceptor;
import org.jalrenor.client.http.model.ProxyConfig;
import org.jalrenor.common.ExceptionLogUtils;
import org.jalrenor.common.JsonUtils;
import org.jalrenor.storage.audit.request.out.RequestOutProcessor;
import org.jalrenor.storage.binstore.annotation.BinaryProviderClassInfo;
import org.jalrenor.storage.binstore.client.exception.RemoteBinaryProviderResponseException;
import org.jalrenor.storage.binstore.client.interceptors.RemoteBinaryProviderResponseInterceptor;
import org.jalrenor.storage.binstore.exceptions.BinaryNotFoundException;
import org.jalrenor.storage.binstore.ifc.BinaryStream;
import org.jalrenor.storage.binstore.ifc.ClientInputStreamException;
import org.jalrenor.storage.binstore.ifc.model.BinaryElement;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementHeaders;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementRequest;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementState;
import org.jalrenor.storage.binstore.ifc.model.BinaryHeaderMaps;
import org.jalrenor.storage.binstore.ifc.model.BinaryProvidersResponseMap;
import org.jalrenor.storage.binstore.ifc.model.StorageInfo;
import org.jalrenor.storage.binstore.providers.StateAwareBinaryProvider;
import org.jalrenor.storage.binstore.providers.base.BinaryProviderBase;
import org.jalrenor.storage.binstore.providers.base.BinaryProviderFileCollectionSupport;
import org.jalrenor.storage.binstore.providers.exception.ConcurrentBufferInputStreamException;
import org.jalrenor.storage.binstore.providers.tools.StreamLengthMissMatchException;
import org.jalrenor.storage.util.BinStoreJacksonUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static org.jalrenor.storage.binstore.ifc.model.BinaryElementHeaders.LOCAL_ONLY;
import static org.jalrenor.storage.binstore.ifc.model.BinaryElementHeaders.SKIP_BLOBS;
import static org.jalrenor.storage.binstore.ifc.model.BinaryElementHeaders.SKIP_BLOBS_NEWER_THAN;
import static org.jalrenor.storage.binstore.ifc.model.BinaryElementHeaders.SKIP_CACHE;
import static org.jalrenor.storage.binstore.ifc.model.BinaryElementHeaders.SKIP_FEDERATED;

/**
 * BinaryProvider which query another node (in a specific node) for the given request.
 * This is relevant in HA instances so when a search across nodes is needed.
 */
@BinaryProviderClassInfo(nativeName = "remote")
public class RemoteBinaryProvider extends BinaryProviderBase implements StateAwareBinaryProvider,
        BinaryProviderFileCollectionSupport {
    private static final Logger log = LoggerFactory.getLogger(RemoteBinaryProvider.class);

    /**
     * Path segments appended to remoteUrl, so operations go to "<remoteUrl>/provider" and file
     * listings to "<remoteUrl>/manager/listFiles".
     */
    private static final String PROVIDER_ENDPOINT = "provider";
    private static final String MANAGER_ENDPOINT = "manager";
    private static final String USER_AGENT = "RemoteBinaryProvider/1.0";

    /**
     * These action names appear only in the debug message written by shouldExecute; they do not
     * change what is sent.
     */
    private static final String ACTION_EXISTS = "exists";
    private static final String ACTION_GET = "get";
    private static final String ACTION_ADD = "add";
    private static final String ACTION_DELETE = "delete";

    /**
     * verifyRemoteEndpointIsReady loops while tries is at most this value, so with 5 it pings up
     * to six times (tries 0 through 5).
     */
    private static final int INIT_STATE_CHECKS = 5;

    /**
     * System property controlling how often the shared idle-connection evictor sleeps between sweeps.
     * Set to {@code 0} (or a non-positive value) to disable eviction entirely.
     */
    @VisibleForTesting
    static final String CONNECTION_EVICTOR_SLEEP_SECS_PROPERTY = "artifactory.storage.remote.connection.evictor.sleep.sec";
    /** System property controlling the idle-time threshold (seconds) for evicting pooled connections. */
    @VisibleForTesting
    static final String CONNECTION_EVICTOR_MAX_IDLE_SECS_PROPERTY = "artifactory.storage.remote.connection.evictor.max.idle.sec";
    /**
     * Defaults are strings because they are passed to System.getProperty and then parsed with
     * Integer.parseInt, which throws NumberFormatException for a non-numeric property value.
     */
    private static final String DEFAULT_CONNECTION_EVICTOR_SLEEP_SECS = "10";
    private static final String DEFAULT_CONNECTION_EVICTOR_MAX_IDLE_SECS = "0";

    // Lazy singleton shared across all RemoteBinaryProvider instances.
    private static volatile SharedIdleConnectionEvictor sharedEvictor;

    /**
     * Built by initClient and used for every operation and ping; it stays null until initialize
     * has run.
     */
    CloseableHttpClient client;

    /**
     * Registration with the shared idle-connection evictor for this provider's pool.
     * Null before {@link #initClient()} completes, or when eviction is disabled.
     */
    @Nullable
    SharedIdleConnectionEvictor.Registration evictorRegistration;
    /**
     * Base for every endpoint: the "remoteUrl" parameter with "/binarystore" appended in
     * initialize.
     */
    private String remoteUrl;
    /**
     * When non-blank, it is sent as the route-to header on each request and ping, and it appears
     * in error messages.
     */
    private String remoteNodeId;

    /**
     * Millisecond timestamp of the last state verification, shared by tryToActivate and
     * deactivate. Its compareAndSet lets only one thread per period run the ping. Starting at 0
     * makes the first check run as soon as the gap exceeds checkPeriod.
     */
    private final AtomicLong lastStateCheck = new AtomicLong(0);
    /**
     * Minimum gap in milliseconds between two state verifications, compared with differences of
     * System.currentTimeMillis.
     */
    private long checkPeriod;

    /**
     * Written by verifyState, possibly from the background thread started in initClient, and read
     * by isReadActive. It starts true, so the provider reports active before any ping has
     * finished.
     */
    private volatile boolean active = true;

    private AccessTokenAuthHelper accessTokenAuthHelper;
    /**
     * Boolean.parseBoolean gives false when the property is missing or is anything other than
     * "true" in any case.
     */
    protected boolean remoteMemberRedirect;

    /**
     * Reads the configuration and builds the client. The steps that follow rely on remoteUrl and
     * the auth helper being set first.
     */
    @Override
    public void initialize() {
        super.initialize();
        // A "remoteUrl" parameter of "<base>" gives "<base>/binarystore".
        this.remoteUrl = getParam("remoteUrl") + "/binarystore";
        this.remoteNodeId = getParam("remoteNodeId");
        this.checkPeriod = getLongParam("checkPeriod");
        this.remoteMemberRedirect = Boolean.parseBoolean(getProperty("remoteMemberRedirect"));

        // Must be created before initClient, because the builder calls initAuthInterceptor, which
        // uses this helper while the client is being built.
        this.accessTokenAuthHelper = new AccessTokenAuthHelper(this);
        initClient();
    }

    /**
     * Sends a HEAD request to the provider endpoint. Only a 200 status yields PRESENT; a
     * local-only request, any other status, or a response exception yields NOT_PRESENT.
     */
    @Nonnull
    @Override
    public BinaryProvidersResponseMap exists(BinaryElementRequest request) {
        if (shouldExecute(request, ACTION_EXISTS)) {
            HttpHead exists = new HttpHead(providerEndpoint());
            CloseableHttpResponse response = null;
            try {
                response = execute(exists, request, REQUEST_TYPE.EXISTS);
                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    return addResponse(BinaryElementState.PRESENT, request);
                }
            } catch (RemoteBinaryProviderResponseException e) {
                logException(e);
            } catch (Exception e) {
                logException(e);
                markInactive(e);
                throw new RuntimeException(e);
            } finally {
                // The finally block also runs after the early PRESENT return, so the response is
                // drained and closed on every path.
                close(response);
            }
        }
        return addResponse(BinaryElementState.NOT_PRESENT, request);
    }

    /**
     * Fetches the binary with a GET. A local-only request, a non-200 status and a response
     * exception all end in BinaryNotFoundException; other failures may deactivate the provider and
     * are rethrown unchecked.
     */
    @Nonnull
    @Override
    public InputStream getStream(BinaryElementRequest request) throws BinaryNotFoundException {
        // This default message is kept when the request is local-only or a response exception
        // occurs; a non-200 status replaces it with the checksum and reason phrase.
        String msg = "Binary not found, the request is restricted to local providers only.";
        if (shouldExecute(request, ACTION_GET)) {
            String sha1 = request.getSha1();
            HttpGet getStream = new HttpGet(providerEndpoint());
            try {
                CloseableHttpResponse response = execute(getStream, request, REQUEST_TYPE.GET_STREAM);
                // On 200 the response is deliberately not closed here, because the returned
                // content stream reads from it.
                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    // The returned binary stream must be closed by the caller
                    return response.getEntity().getContent();
                } else {
                    msg = "Binary with checksum " + sha1 + " not found: " +
                            response.getStatusLine().getReasonPhrase();
                    // Closing the earlier response since we are not going to return its inputStream
                    close(response);
                    log.debug(msg);
                }
            } catch (RemoteBinaryProviderResponseException e) {
                logException(e);
            } catch (Exception e) {
                logException(e);
                markInactive(e);
                throw new RuntimeException(e);
            }
        }
        throw new BinaryNotFoundException(msg);
    }

    /**
     * Send the current binary asset content of the given BinaryStream to the remote endpoint.
     *
     * @param binaryStream The stream to send
     * @return The resulting Binary Element upon success
     * @throws IOException In case of an HTTP error or anything else
     */
    @Override
    public BinaryElement addStream(BinaryStream binaryStream) throws IOException {
        // Headers that allow remote work send the stream with addStreamInternal; otherwise the
        // stream is drained and closed locally, and the binary element already held by the stream
        // is returned.
        try {
            if (shouldExecute(binaryStream.getHeaders(), ACTION_ADD)) {
                return addStreamInternal(binaryStream);
            } else {
                //Consume the incoming stream so that it does not stay open
                consumeStream(binaryStream);
            }
        } catch (SocketTimeoutException | EOFException | StreamLengthMissMatchException | ClientInputStreamException e) {
            // Here we don't deactivate the binary provider since each of these exceptions can
            // be generated by either a bad incoming stream or a bad outgoing stream coming from the current node.
            // Thus we let the client's stream supplier to retry or the IO to fail as needed.
            throw e;
        } catch (Exception e) {
            // Every other failure, including the IOException that addStreamInternal raises for a
            // non-201 status, goes through markInactive before being rethrown.
            markInactive(e);
            throw e;
        }
        return binaryStream.getBinaryElement();
    }

    /**
     * Streams the body with a PUT. It succeeds only on 201 Created, and then parses the JSON
     * response body into the BinaryElement returned. Because it uses the map overload of execute,
     * no checksum or length headers are added, unlike the read, exists and delete calls.
     */
    BinaryElement addStreamInternal(BinaryStream binaryStream) throws IOException {
        HttpPut addStream = new HttpPut(providerEndpoint());
        // An InputStreamEntity built without a length has an unknown length, so the client streams
        // the body without buffering it first.
        addStream.setEntity(new InputStreamEntity(binaryStream.getStream()));
        CloseableHttpResponse response = null;
        try {
            Map<String, String> headers = binaryStream.getHeaders();
            addHeaderIfExists(headers, addStream, BinaryElementHeaders.REPOSITORY_KEY.getHeaderName());
            response = execute(addStream, headers, REQUEST_TYPE.ADD_STREAM);
            StatusLine statusLine = response.getStatusLine();
            int statusCode = statusLine.getStatusCode();
            if (statusCode != HttpStatus.SC_CREATED) {
                String err = statusCode + " : " + statusLine.getReasonPhrase();
                // This IOException is thrown inside the try, so the IOException catch below logs
                // it before it propagates.
                throw new IOException("Failed to send stream to remote endpoint of " + remoteNodeId + ", got response: " + err);
            }
            return BinStoreJacksonUtil.getObjectMapper().readValue(response.getEntity().getContent(), BinaryElement.class);
        } catch (RemoteBinaryProviderResponseException e) {
            String err = e.getStatusCode() + " : " + e.getReasonPhrase();
            throw new IOException("Failed to send stream to remote endpoint of " + remoteNodeId + ", got response: " + err);
        } catch (IOException ioe) {
            logException(ioe);
            throw ioe;
        } finally {
            // The response is closed only after the JSON body has been read from it.
            close(response);
        }
    }

    /**
     * Copies the incoming stream into a discarding sink and closes it. Failures are logged and not
     * thrown, so addStream still returns normally.
     */
    private void consumeStream(BinaryStream binaryStream) {
        try (InputStream in = binaryStream.getStream()) {
            IOUtils.copy(in, NullOutputStream.INSTANCE);
        } catch (Exception e) {
            log.error("Failed to consume incoming stream, provider id {} : {}",
                    getId(), e.getMessage());
            log.debug("", e);
        }
    }

    /**
     * Sends a DELETE. It returns true only on 200, and returns false on a response exception
     * without deactivating the provider. A local-only request returns true without contacting the
     * remote node.
     */
    @Override
    public boolean delete(BinaryElementRequest request) {
        CloseableHttpResponse response = null;
        if (shouldExecute(request, ACTION_DELETE)) {
            try {
                HttpDelete delete = new HttpDelete(providerEndpoint());
                response = execute(delete, request, REQUEST_TYPE.DELETE);
                return response.getStatusLine().getStatusCode() == HttpStatus.SC_OK;
            } catch (RemoteBinaryProviderResponseException e) {
                logException(e);
                return false;
            } catch (Exception e) {
                logException(e);
                markInactive(e);
                throw new RuntimeException(e);
            } finally {
                close(response);
            }
        }
        return true;
    }

    /**
     * Copies the remote node's file list into out. Nothing is written for a local-only request or
     * an error status, and no failure is thrown to the caller.
     */
    @Override
    public void collectFiles(@Nullable String subDir, @Nullable Map<String, String> requestHeaders, ObjectOutputStream out) {
        if (BinaryHeaderMaps.containsKey(requestHeaders, LOCAL_ONLY)) {
            log.debug("Received file path collection request with {} header, aborting.", LOCAL_ONLY.getHeaderName());
            return;
        }
        // This per-request config replaces the client's socket timeout with the longer-running
        // "fileListSocketTimeout" parameter. It also follows up to 20 redirects, including
        // circular ones.
        RequestConfig fileListConfig = RequestConfig.custom()
                .setConnectTimeout(getIntParam("connectionTimeout"))
                .setSocketTimeout(getIntParam("fileListSocketTimeout"))
                .setCircularRedirectsAllowed(true)
                .setMaxRedirects(20)
                .build();
        // A null or blank subDir lists without a query string; otherwise, for example, subDir "ab"
        // gives "/listFiles?dir=ab".
        String queryParam = StringUtils.isBlank(subDir) ? "" : "?dir=" + subDir;
        HttpGet listFiles = new HttpGet(managerEndpoint() + "/listFiles" + queryParam);
        listFiles.setConfig(fileListConfig);

        // Only the presence of SKIP_CACHE is checked; the header is always forwarded with the
        // value "true".
        if (BinaryHeaderMaps.containsKey(requestHeaders, SKIP_CACHE)) {
            listFiles.addHeader(SKIP_CACHE.getHeaderName(), "true");
        }

        addHeaderIfExists(requestHeaders, listFiles, BinaryElementHeaders.REPOSITORY_KEY.getHeaderName());

        CloseableHttpResponse response = null;
        try {
            // COLLECT_FILES is never treated as federated, so execute always marks this request
            // local-only.
            response = execute(listFiles, requestHeaders, REQUEST_TYPE.COLLECT_FILES);
            StatusLine statusLine = response.getStatusLine();
            if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                extractFilesList(out, response);
            } else {
                log.error("{} Couldn't obtain remote file list -  {} : {}", getId(),
                        statusLine.getStatusCode(), statusLine.getReasonPhrase());
            }
        } catch (RemoteBinaryProviderResponseException e) {
            log.error("{} Couldn't obtain remote file list -  {} : {}", getId(),
                    e.getStatusCode(), e.getReasonPhrase());
        } catch (SocketException | SocketTimeoutException | EOFException notFatal) {
            // let the caller decide
            logException(notFatal);
        } catch (Exception e) {
            // Other failures may deactivate the provider but are not rethrown; any objects already
            // copied to out stay there.
            logException(e);
            markInactive(e);
        } finally {
            close(response);
        }
    }

    /**
     * Reads the body as a Java serialization stream and copies each object to out one by one. An
     * EOFException from readObject is the only condition that ends the loop normally.
     */
    @SuppressWarnings("unchecked")
    private void extractFilesList(ObjectOutputStream out, CloseableHttpResponse response) throws IOException, ClassNotFoundException {
        try (ObjectInputStream input = new ObjectInputStream(response.getEntity().getContent())) {
            boolean goOn = true;
            while (goOn) {
                try {
                    out.writeObject(input.readObject());
                } catch (EOFException eof) {
                    goOn = false;
                }
            }
        }
    }

    /**
     * Always returns the INFINITE_STORAGE_INFO constant and never contacts the remote node.
     */
    @Nonnull
    @Override
    public StorageInfo getStorageInfo() {
        // Remote BP does not support storage info reporting.
        log.debug("Storage info is not supported in Remote Binary Provider, returning infinite storage info");
        return INFINITE_STORAGE_INFO;
    }

    /**
     * Null headers and a LOCAL_ONLY header whose value parses as true both return true without any
     * network call. Unlike shouldExecute, this method reads the header's value, so LOCAL_ONLY set
     * to "false" still runs the check.
     */
    @Override
    public boolean isAccessible(Map<String, String> headers) {
        if (headers == null) {
            log.warn("Skipping remote ping test, provided null headers map for ping request");
            return true;
        }
        boolean localOnly = false;
        if (BinaryHeaderMaps.containsKey(headers, LOCAL_ONLY)) {
            localOnly = Boolean.parseBoolean(BinaryHeaderMaps.get(headers, LOCAL_ONLY));
        }
        if (localOnly) {
            log.debug("Remote binary provider {} detected 'local only' for ping request, aborting execution", getId());
            return true;
        }
        // An inactive provider reports itself inaccessible without asking the provider returned by
        // next().
        if (!tryToActivate()) {
            log.error("BinaryProvider '{}' is not accessible ", getId());
            return false;
        }
        return next().isAccessible(headers);
    }

    /**
     * Re-pings only when more than checkPeriod has passed since the last check and this thread
     * wins the compareAndSet. For example, with checkPeriod 15000, last 100000 and now 116000, the
     * gap of 16000 triggers a ping. Threads that lose the race return the cached flag without
     * pinging.
     */
    public boolean tryToActivate() {
        //Reactivate if time since last verification is too long
        long last = lastStateCheck.longValue();
        long now = System.currentTimeMillis();
        if (((now - last) > checkPeriod) && lastStateCheck.compareAndSet(last, now)) {
            verifyState();
        }
        return active;
    }

    /**
     * Ping the remote endpoint.
     *
     * @return True if the ping succeeded, otherwise False
     */
    boolean pingRemoteEndpoint(boolean verboseLog) {
        // The ping carries LOCAL_ONLY so the remote node answers by itself. It calls
        // client.execute directly, bypassing execute(), so only the routing header and the
        // builder's interceptors are applied. Passing verboseLog as false suppresses failure logs
        // during the startup retries.
        HttpGet ping = new HttpGet(remoteUrl + "/ping");
        ping.addHeader(LOCAL_ONLY.getHeaderName(), "true");
        if (StringUtils.isNotBlank(remoteNodeId)) {
            ping.addHeader("X-JFrog-Route-To", remoteNodeId);
        }
        CloseableHttpResponse response = null;
        try {
            log.debug("Remote Binary Provider {} executing ping {}", getId(), ping);
            response = client.execute(ping);
            StatusLine statusLine = response.getStatusLine();
            log.debug("Remote Binary Provider {} responded with {}", remoteNodeId, response.getStatusLine().getStatusCode());
            if (statusLine.getStatusCode() != HttpStatus.SC_OK) {
                if (verboseLog) {
                    log.error("Remote endpoint at {} unreachable for '{}'. Got response: {} : {}", remoteUrl, getId(),
                            statusLine.getStatusCode(), statusLine.getReasonPhrase());
                }
                return false;
            }
            log.debug("Remote Binary Provider {} successfully pinged", getId());
            return true;
        } catch (IOException | RuntimeException e) {
            if (verboseLog) {
                log.warn("{} Unable to execute ping request to Remote endpoint at {} : {}", getId(), remoteUrl, e.getMessage());
                log.debug("", e);
            }
            return false;
        } finally {
            close(response);
        }
    }

    @Override
    public boolean isReadActive() {
        return active;
    }

    /**
     * Write availability always mirrors read availability, since both come from the same active
     * flag.
     */
    @Override
    public boolean isWriteActive() {
        return isReadActive();
    }

    /**
     * Removes this pool from the shared evictor before closing the client; a failure while closing
     * is logged at debug level and not thrown.
     */
    @Override
    public void destroy() {
        log.debug("Destroying {}", getId());
        if (evictorRegistration != null) {
            evictorRegistration.unregister();
        }
        IOUtils.closeQuietly(client, e -> log.debug("Failure during close.", e));
    }

    /**
     * A ConcurrentBufferInputStreamException never triggers a ping or deactivation; every other
     * exception goes to deactivate.
     */
    private void markInactive(Exception e) {
        if (e instanceof ConcurrentBufferInputStreamException) {
            log.trace("Caught ConcurrentBufferInputStreamException: {}. skipping deactivation", e.getMessage());
        } else {
            deactivate(e);
        }
    }

    /**
     * Uses the same time gate as tryToActivate, so within checkPeriod of the last check the
     * exception changes nothing. The exception alone never deactivates the provider; only a failed
     * ping does. The full stack trace is logged only when debug logging is enabled.
     */
    private void deactivate(Exception e) {
        //Deactivate if timer expired
        long last = lastStateCheck.longValue();
        long now = System.currentTimeMillis();
        if (((now - last) > checkPeriod) && lastStateCheck.compareAndSet(last, now)) {
            verifyState();
            if (!active) {
                String msg = "Deactivated remote binary provider " + getId() + " due to: " + e.getMessage();
                if (log.isDebugEnabled()) {
                    log.error(msg, e);
                } else {
                    log.error(msg);
                }
            }
        }
    }

    /**
     * Apart from its initial value, active is set only here, from a ping with verbose logging.
     */
    private void verifyState() {
        active = pingRemoteEndpoint(true);
    }

    @VisibleForTesting
    public boolean shouldExecute(BinaryElementRequest request, String action) {
        return shouldExecute(request.getHeaders(), action);
    }

    /**
     * Null headers allow execution. Only the presence of LOCAL_ONLY is tested, so even a "false"
     * value blocks remote work; the sha1 value is read only for the log message.
     */
    private boolean shouldExecute(Map<String, String> headers, String action) {
        if (headers == null) {
            return true;
        }

        boolean localOnly = BinaryHeaderMaps.containsKey(headers, LOCAL_ONLY);
        String sha1 = headers.getOrDefault(BinaryElementHeaders.CHECKSUM_SHA1.getHeaderName(), "NO_VALUE");
        if (localOnly) {
            log.debug("Remote binary provider {} detected 'local only' request '{}' for checksum '{}', aborting execution",
                    getId(), action, sha1);
        }
        return !localOnly;
    }

    /**
     * Both the per-route and the total connection limits come from "maxConnections", so one route
     * can use the whole pool. The same RequestOutProcessor instance is registered for both
     * requests and responses, and request interceptors are added in order: auth, trace id, then
     * that processor.
     */
    @SuppressWarnings("unchecked")
    void initClient() {
        RequestOutProcessor requestOutProcessor = new RequestOutProcessor();
        HttpBuilder builder = new HttpBuilder()
                .host(remoteUrl)
                .connectionTimeout(getIntParam("connectionTimeout"))
                .socketTimeout(getIntParam("socketTimeout"))
                .maxConnectionsPerRoute(getIntParam("maxConnections"))
                .maxTotalConnections(getIntParam("maxConnections"))
                .connectionPoolTTL(getIntParam("connectionPoolTimeToLive"))
                .retry(getIntParam("connectionRetry"))
                .userAgent(USER_AGENT)
                .addRequestInterceptor(initAuthInterceptor())
                .addRequestInterceptor(new TraceIdRequestInterceptor(this.getCallbackService().getTraceIdSupplier()))
                .addRequestInterceptor(requestOutProcessor)
                .addResponseInterceptor(requestOutProcessor)
                .addResponseInterceptor(new RemoteBinaryProviderResponseInterceptor())
                .proxy(proxyConfig(getParam("proxyConfig")));

        client = builder.build();
        // Runs after build() because registration needs the connection manager of the finished
        // client.
        startConnectionEvictor();
        //Execute a ping asynchronously
        new Thread(() -> {
            try {
                verifyRemoteEndpointIsReady();
            } catch (Exception e) {
                return;
            }
        }).start();
    }

    /**
     * Protected hook for subclasses; the default uses accessTokenAuthHelper, which initialize sets
     * before calling initClient.
     */
    protected HttpRequestInterceptor initAuthInterceptor() {
        return accessTokenAuthHelper.createAuthInterceptor();
    }

    /**
     * Registers this provider's HTTP client pool with the process-wide {@link SharedIdleConnectionEvictor},
     * which periodically evicts idle pooled connections.
     * A single evictor is shared across all {@link RemoteBinaryProvider} instances.
     */
    private void startConnectionEvictor() {
        // Only the decorator exposes a connection manager; with any other client type,
        // evictorRegistration stays null and destroy skips unregistering.
        if (!(client instanceof CloseableHttpClientDecorator)) {
            log.warn("{} HTTP client is not a {}; skipping idle connection eviction setup", getId(),
                    CloseableHttpClientDecorator.class.getSimpleName());
            return;
        }
        CloseableHttpClientDecorator decorator = (CloseableHttpClientDecorator) client;
        SharedIdleConnectionEvictor evictor = obtainSharedEvictor();
        if (evictor == null) {
            return;
        }
        evictorRegistration = evictor.register(decorator.getClientConnectionManager());
        log.debug("{} registered with shared idle connection evictor", getId());
    }

    /**
     * Lazily creates (on first call) and returns the process-wide {@link SharedIdleConnectionEvictor}.
     * Returns {@code null} if eviction is explicitly
     * disabled via the {@link #CONNECTION_EVICTOR_SLEEP_SECS_PROPERTY} system property.
     */
    @Nullable
    private SharedIdleConnectionEvictor obtainSharedEvictor() {
        // Fast-path: already initialized.
        SharedIdleConnectionEvictor cached = sharedEvictor;
        // The system properties are read only until an evictor exists; after that, later changes
        // to them have no effect.
        if (cached != null) {
            return cached;
        }
        int evictionInterval = Integer.parseInt(System.getProperty(CONNECTION_EVICTOR_SLEEP_SECS_PROPERTY, DEFAULT_CONNECTION_EVICTOR_SLEEP_SECS));
        int evictionMaxIdleTime = Integer.parseInt(System.getProperty(CONNECTION_EVICTOR_MAX_IDLE_SECS_PROPERTY, DEFAULT_CONNECTION_EVICTOR_MAX_IDLE_SECS));
        // For example, a sleep property of "0" disables eviction. Nothing is cached in that case,
        // so each new provider re-reads the property and logs this warning again.
        if (evictionInterval <= 0) {
            log.warn("{} idle connection eviction is disabled ({}={}); set -D{} to a positive value to enable",
                    getId(), CONNECTION_EVICTOR_SLEEP_SECS_PROPERTY, evictionInterval,
                    CONNECTION_EVICTOR_SLEEP_SECS_PROPERTY);
            return null;
        }
        sharedEvictor = SharedIdleConnectionEvictor.initialize(evictionInterval, evictionMaxIdleTime);
        log.debug("Shared idle connection evictor initialized ({}={}s, {}={}s) by {}",
                CONNECTION_EVICTOR_SLEEP_SECS_PROPERTY, evictionInterval,
                CONNECTION_EVICTOR_MAX_IDLE_SECS_PROPERTY, evictionMaxIdleTime,
                getId());
        return sharedEvictor;
    }

    /**
     * A non-blank value is parsed as JSON into a ProxyConfig; a null or blank value yields null,
     * which is passed to the builder's proxy setting.
     */
    private ProxyConfig proxyConfig(String value) {
        if (StringUtils.isNotBlank(value)) {
            return JsonUtils.getInstance().readValue(value, ProxyConfig.class);
        }
        return null;
    }

    /**
     * Ping the remote endpoint few times while initializing the provider.
     * Will verify the state if pinging is not working.
     */
    @VisibleForTesting
    public void verifyRemoteEndpointIsReady() {
        // Each ping is followed by a 2-second sleep, so with six failed tries this takes about 12
        // seconds plus the ping time. A successful ping ends the loop but does not change active.
        boolean remoteEndpointOk = false;
        int tries = 0;
        while (!remoteEndpointOk && tries <= INIT_STATE_CHECKS) {
            log.debug("{} trying to ping remote endpoint {}, try #{}", getId(), remoteUrl, tries);
            remoteEndpointOk = pingRemoteEndpoint(false);
            tries++;
            try {
                Thread.sleep(2_000);
            } catch (InterruptedException e) {
                log.debug("{} interrupted while waiting to check remote endpoint {}", getId(), remoteUrl);
                // Restoring the interrupt flag makes every later sleep throw at once, so the
                // remaining pings run without delay.
                Thread.currentThread().interrupt();
            }
        }
        if (!remoteEndpointOk) {
            log.debug("Remote endpoint {} seems unreachable for provider {}, executing last ping to set state", remoteUrl, getId());
            // After all quiet pings fail, one last ping with verbose logging sets active, normally
            // to false.
            verifyState();
        }
    }

    /**
     * Execute the given request as a Binary Element request
     *
     * @param request       The HTTP request to execute
     * @param binaryElement The related binary element data
     * @param requestType   the type of request being executed
     * @return The response
     * @throws IOException
     */
    CloseableHttpResponse execute(HttpRequestBase request, BinaryElement binaryElement, REQUEST_TYPE requestType) throws IOException {
        // md5 is added with addHeader, while sha1 and length use setHeader, which replaces any
        // earlier value. The request's own header map is then passed to the generic overload.
        addRequestMetaHeaders(request, binaryElement.getMd5(),
                binaryElement.getSha1(), binaryElement.getLength());
        addHeaderIfExists(binaryElement.getHeaders(), request, BinaryElementHeaders.REPOSITORY_KEY.getHeaderName());
        return execute(request, binaryElement.getHeaders(), requestType);
    }

    /**
     * A plain map lookup by the exact header name; a null map adds nothing.
     */
    void addHeaderIfExists(@Nullable Map<String, String> requestHeaders, HttpRequestBase request, String headerName) {
        if (requestHeaders != null && requestHeaders.containsKey(headerName)) {
            request.addHeader(headerName, requestHeaders.get(headerName));
        }
    }

    /**
     * Only the header's presence matters here; execute forwards its value unchanged.
     */
    private boolean isFederatedRemoteRequest(@Nullable Map<String, String> requestHeaders) {
         // in case SKIP_FEDERATED header is present, we will allow the federated request to reach the remote binary provider
         // currently only support federated exists, get request, see REQUEST_TYPE
         return BinaryHeaderMaps.containsKey(requestHeaders, SKIP_FEDERATED);
    }

    /**
     * Execute the given request as a generic request
     *
     * @param request        The HTTP request to execute
     * @param requestHeaders The incoming request headers
     * @return The response
     * @throws IOException
     */
    CloseableHttpResponse execute(HttpRequestBase request, Map<String, String> requestHeaders, REQUEST_TYPE requestType) throws IOException {
        // A null map becomes an empty one, so the later lookups need no null checks.
        requestHeaders = Objects.requireNonNullElse(requestHeaders, Map.of());
        // Every request is marked local-only, except GET_STREAM or EXISTS requests that carry
        // SKIP_FEDERATED. For example, an EXISTS request with SKIP_FEDERATED forwards that
        // header's value without LOCAL_ONLY, while a DELETE request with the same header still
        // gets LOCAL_ONLY set to "true".
        if(!((requestType == REQUEST_TYPE.GET_STREAM || requestType == REQUEST_TYPE.EXISTS) && isFederatedRemoteRequest(requestHeaders))) {
            // the request should be answered locally on the remote node, no need to search elsewhere (no recursion)
            request.addHeader(LOCAL_ONLY.getHeaderName(), "true");
        } else {
            // allow a federated remote request to reach the remote binary provider from other node
            request.addHeader(SKIP_FEDERATED.getHeaderName(), BinaryHeaderMaps.get(requestHeaders, SKIP_FEDERATED));
        }
        if (StringUtils.isNotBlank(remoteNodeId)) {
            request.addHeader("X-JFrog-Route-To", remoteNodeId);
        }
        if (requestHeaders.containsKey(SKIP_BLOBS.getHeaderName())) {
            request.addHeader(SKIP_BLOBS.getHeaderName(), requestHeaders.get(SKIP_BLOBS.getHeaderName()));
        }
        String binaryProviderRedirectRequestAllowed = BinaryElementHeaders.ACCEPT_INTERNAL_REDIRECT.getHeaderName();
        // Forwarded only when the incoming value equals "true" ignoring case; setHeader keeps a
        // single copy of the header.
        if("true".equalsIgnoreCase(requestHeaders.get(binaryProviderRedirectRequestAllowed))) {
            request.setHeader(binaryProviderRedirectRequestAllowed, "true");
        }
        if (requestHeaders.containsKey(SKIP_BLOBS_NEWER_THAN.getHeaderName())) {
            request.addHeader(SKIP_BLOBS_NEWER_THAN.getHeaderName(), requestHeaders.get(SKIP_BLOBS_NEWER_THAN.getHeaderName()));
        }
        log.debug("{} executing request {}", getId(), request);
        // The caller owns the returned response and must close it; the callers in this class do so
        // through close(), except for the content stream returned by getStream.
        return client.execute(request);
    }

    /**
     * Protected so subclasses can change which checksum and length headers are sent; the length is
     * sent as a decimal string.
     */
    protected void addRequestMetaHeaders(HttpRequestBase request, String md5, String sha1, long length) {
        request.addHeader(BinaryElementHeaders.CHECKSUM_MD5.getHeaderName(), md5);
        request.setHeader(BinaryElementHeaders.CHECKSUM_SHA1.getHeaderName(), sha1);
        request.setHeader(BinaryElementHeaders.ACTUAL_LENGTH.getHeaderName(), String.valueOf(length));
    }

    /**
     * Ignores null. It drains any remaining body before closing, which, per Apache HttpClient
     * behaviour, lets the connection go back to the pool instead of being discarded.
     */
    private void close(CloseableHttpResponse response) {
        if (response != null) {
            EntityUtils.consumeQuietly(response.getEntity());
            IOUtils.closeQuietly(response, ex -> log.debug("Failure during close response", ex));
        }
    }

    String providerEndpoint() {
        return remoteUrl + "/" + PROVIDER_ENDPOINT;
    }

    private String managerEndpoint() {
        return remoteUrl + "/" + MANAGER_ENDPOINT;
    }

    void logException(Exception e) {
        // The message has the form "Failed to query remote Binary Provider node <nodeId> at
        // <remoteUrl>", with the node id left out when it is blank.
        String err = "Failed to query remote Binary Provider node ";
        if (StringUtils.isNotBlank(remoteNodeId)) {
            err += remoteNodeId;
        }
        err += " at " + remoteUrl;
        // HTTP 401 responses are logged with a lower severity than other failures.
        if ((e instanceof RemoteBinaryProviderResponseException) && (((RemoteBinaryProviderResponseException) e).getStatusCode() == HttpStatus.SC_UNAUTHORIZED)) {
            ExceptionLogUtils.debugOrWarn(log, err, e);
            return;
        }
        ExceptionLogUtils.debugOrError(log, err, e);
    }

    public String getRemoteUrl() {
        return this.remoteUrl;
    }

    /**
     * In execute, only GET_STREAM and EXISTS change header handling; the other values do not
     * change what is sent.
     */
    enum REQUEST_TYPE {
        EXISTS,
        GET_STREAM,
        ADD_STREAM,
        DELETE,
        COLLECT_FILES
    }

    /**
     * Auth interceptor that, when enabled, leaves out credentials on the request that follows a
     * 301 or 302 redirect carrying the signed-URL marker header. In every other case it defers to
     * the preemptive auth of its parent class.
     */
    protected static abstract class SignedURLAwareAuthInterceptor extends PreemptiveAccessAuthInterceptor {

        /**
         * When false, process never looks at the previous response and always applies auth.
         */
        private final boolean internalRedirectURLRequestAllowed;

        protected SignedURLAwareAuthInterceptor(boolean internalRedirectURLRequestAllowed) {
            this.internalRedirectURLRequestAllowed = internalRedirectURLRequestAllowed;
        }

        @Override
        public void process(HttpRequest request, HttpContext context) throws HttpException, IOException {
            // Skip the auth header in case of signed URL redirection
            if (internalRedirectURLRequestAllowed) {
                // Casts the context to HttpClientContext and reads the response already recorded
                // in it, which for a redirected request is the redirect response.
                HttpResponse response = ((HttpClientContext) context).getResponse();

                if (shouldBlockAuth(request, response)) return;
            }

            super.process(request, context);
        }

        private boolean shouldBlockAuth(HttpRequest request, HttpResponse response) {
            // With no recorded response there is nothing to inspect, so a warning is logged and
            // auth is applied.
            if (response == null) {
                log.warn("Received null response for request: {}", request.getRequestLine());
                return false;
            }

            try {
                int statusCode = response.getStatusLine().getStatusCode();
                // Only 302 and 301 are checked; other redirect codes, such as 307, always get the
                // auth header.
                if (statusCode == HttpStatus.SC_MOVED_TEMPORARILY || statusCode == HttpStatus.SC_MOVED_PERMANENTLY) {
                    Header signedUrlMarker = response.getFirstHeader(BinaryElementHeaders.SIGNED_URL_MARKER.getHeaderName());
                    if (signedUrlMarker != null) {
                        log.debug("Bypass authentication interception of : {}", request.getRequestLine());
                        return true;
                    }
                }
                // The trace log lists all marker header values joined by commas, and is built only
                // when trace logging is on.
                if (log.isTraceEnabled()) {
                    Header[] signedUrlMarkerHeaders = response.getHeaders(BinaryElementHeaders.SIGNED_URL_MARKER.getHeaderName());
                    // create comma separated respHeader.getValue()
                    String headerValues = signedUrlMarkerHeaders == null ? "NONE" :
                            Arrays.stream(signedUrlMarkerHeaders)
                                    .map(NameValuePair::getValue)
                                    .collect(Collectors.joining(","));

                    log.trace("Response status: {}; Signed URL marker headers: {}", statusCode, headerValues);
                }
            } catch (Exception e) {
                // Any failure while inspecting the response is logged and treated as "do not
                // block", so auth is still applied.
                log.warn("Exception while bypass authentication interception of : {}", request.getRequestLine(), e);
            }
            return false;
        }
    }
}
