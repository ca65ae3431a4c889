package org.jalrenor.storage.binstore.client;

import com.google.common.annotations.VisibleForTesting;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.NullOutputStream;
import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.jalrenor.client.http.HttpBuilder;
import org.jalrenor.client.http.TraceIdRequestInterceptor;
import org.jalrenor.client.http.model.ProxyConfig;
import org.jalrenor.common.JsonUtils;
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

/**
 * Binary provider that is backed by another remote Binary Store service via Http.
 * Has a remoteUrl param that refer to the remote service.
 */
@BinaryProviderClassInfo(nativeName = "remote")
public class RemoteBinaryProvider extends BinaryProviderBase implements StateAwareBinaryProvider,
        BinaryProviderFileCollectionSupport {

    private static final Logger log = LoggerFactory.getLogger(RemoteBinaryProvider.class);

    private static final String PROVIDER_ENDPOINT = "provider";
    private static final String MANAGER_ENDPOINT = "manager";
    private static final String USER_AGENT = "RemoteBinaryProvider/1.0";
    private static final String ACTION_EXISTS = "exists";
    private static final String ACTION_GET = "get";
    private static final String ACTION_ADD = "add";
    private static final String ACTION_DELETE = "delete";
    private static final int INIT_STATE_CHECKS = 5;

    CloseableHttpClient client;

    private String remoteUrl;
    private String remoteNodeId;
    private final AtomicLong lastStateCheck = new AtomicLong(0);
    private long checkPeriod;
    private volatile boolean active = true;
    private AccessTokenAuthHelper accessTokenAuthHelper;

    @Override
    public void initialize() {
        remoteUrl = getParam("remoteUrl") + "/binarystore";
        remoteNodeId = getParam("remoteNodeId");
        checkPeriod = getLongParam("checkPeriod");
        accessTokenAuthHelper = new AccessTokenAuthHelper(this);

        initClient();
    }

    public String getRemoteUrl() {
        return remoteUrl;
    }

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
                close(response);
            }
        }
        return addResponse(BinaryElementState.NOT_PRESENT, request);
    }

    @Nonnull
    @Override
    public InputStream getStream(BinaryElementRequest request) throws BinaryNotFoundException {
        String msg = "Binary not found, the request is restricted to local providers only."; // this is what the client would have got in case not found.
        if (shouldExecute(request, ACTION_GET)) {
            String sha1 = request.getSha1();
            HttpGet getStream = new HttpGet(providerEndpoint());

            try {
                CloseableHttpResponse response = execute(getStream, request, REQUEST_TYPE.GET_STREAM);
                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    return response.getEntity().getContent();
                } else {
                    msg = "Binary with checksum " + sha1 + " not found: " + response.getStatusLine().getReasonPhrase();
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

    @Override
    public BinaryElement addStream(BinaryStream binaryStream) throws IOException {
        try {
            if (shouldExecute(binaryStream.getHeaders(), ACTION_ADD)) {
                return addStreamInternal(binaryStream);
            } else {
                consumeStream(binaryStream);
            }
        } catch (SocketTimeoutException | EOFException | StreamLengthMissMatchException | ClientInputStreamException e) {
            throw e;
        } catch (Exception e) {
            markInactive(e);
            throw e;
        }
        return binaryStream.getBinaryElement();
    }

    BinaryElement addStreamInternal(BinaryStream binaryStream) throws IOException {
        HttpPut addStream = new HttpPut(providerEndpoint());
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
                //Any response code other than SC_CREATED fails the upload with an exception.
                throw new IOException("Failed to send stream to remote endpoint of " + remoteNodeId + ", got response: " + err);
            } else {
                return BinStoreJacksonUtil.getObjectMapper().readValue(response.getEntity().getContent(), BinaryElement.class);
            }
        } catch (RemoteBinaryProviderResponseException e) {
            String err = e.getStatusCode() + " : " + e.getReasonPhrase();
            throw new IOException("Failed to send stream to remote endpoint of " + remoteNodeId + ", got response: " + err);
        } catch (IOException ioe) {
            logException(ioe);
            throw ioe;
        } finally {
            close(response);
        }
    }

    private void consumeStream(BinaryStream binaryStream) {
        try (InputStream in = binaryStream.getStream()) {
            IOUtils.copy(in, new NullOutputStream());
        } catch (Exception e) {
            log.error("Failed to consume incoming stream, provider id {} : {}", getId(), e.getMessage());
            log.debug("", e);
        }
    }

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

    @Override
    public void collectFiles(@Nullable String subDir, @Nullable Map<String, String> requestHeaders,
                             ObjectOutputStream out) {
        // TODO - should we fail in case headers are null ?
        if (requestHeaders != null && requestHeaders.containsKey(BinaryElementHeaders.LOCAL_ONLY.getHeaderName())) {
            log.debug("Received file path collection request with {} header, aborting.", BinaryElementHeaders.LOCAL_ONLY.getHeaderName());
            return;
        }
        RequestConfig fileListConfig = RequestConfig.custom()
                .setConnectTimeout(getIntParam("connectionTimeout"))
                .setSocketTimeout(getIntParam("fileListSocketTimeout"))
                .setCircularRedirectsAllowed(true)
                .setMaxRedirects(20)
                .build();
        String queryParam = StringUtils.isBlank(subDir) ? "" : "?dir=" + subDir;
        HttpGet listFiles = new HttpGet(managerEndpoint() + "/listFiles" + queryParam);
        listFiles.setConfig(fileListConfig);
        if (requestHeaders != null && requestHeaders.containsKey(BinaryElementHeaders.SKIP_CACHE.getHeaderName())) {
            listFiles.addHeader(BinaryElementHeaders.SKIP_CACHE.getHeaderName(), Boolean.TRUE.toString());
        }
        addHeaderIfExists(requestHeaders, listFiles, BinaryElementHeaders.REPOSITORY_KEY.getHeaderName());

        CloseableHttpResponse response = null;
        try {
            response = execute(listFiles, requestHeaders, REQUEST_TYPE.COLLECT_FILES);
            StatusLine statusLine = response.getStatusLine();
            if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                extractFilesList(out, response);
            } else {
                log.error("{} Couldn't obtain remote file list -  {} : {}", getId(), statusLine.getStatusCode(), statusLine.getReasonPhrase());
            }
        } catch (RemoteBinaryProviderResponseException e) {
            // an error response is only logged
            log.error("{} Couldn't obtain remote file list -  {} : {}", getId(), e.getStatusCode(), e.getReasonPhrase());
        } catch (SocketException | SocketTimeoutException | EOFException notFatal) {
            // connection errors are logged without deactivating the provider
            logException(notFatal);
        } catch (Exception e) {
            logException(e);
            markInactive(e);
        } finally {
            close(response);
        }
    }

    private void extractFilesList(ObjectOutputStream out, CloseableHttpResponse response) throws IOException, ClassNotFoundException {
        ObjectInputStream stream = new ObjectInputStream(response.getEntity().getContent());
        try (ObjectInputStream input = stream) {
            while (true) {
                out.writeObject(input.readObject());
            }
        } catch (EOFException eof) {
            // we read the stream till end, not an exception
        }
    }

    @Nonnull
    @Override
    public StorageInfo getStorageInfo() {
        log.debug("Storage info is not supported in Remote Binary Provider, returning infinite storage info");
        return INFINITE_STORAGE_INFO;
    }

    @Override
    public boolean isAccessible(Map<String, String> headers) {
        if (headers == null) {
            log.warn("Skipping remote ping test, provided null headers map for ping request");
            return true;
        }
        boolean localOnly = false;
        if (headers.containsKey(BinaryElementHeaders.LOCAL_ONLY.getHeaderName())) {
            localOnly = Boolean.parseBoolean(headers.get(BinaryElementHeaders.LOCAL_ONLY.getHeaderName()));
        }
        if (headers.containsKey(BinaryElementHeaders.LOCAL_ONLY.getHeaderName().toLowerCase())) {
            localOnly = Boolean.parseBoolean(headers.get(BinaryElementHeaders.LOCAL_ONLY.getHeaderName().toLowerCase()));
        }
        if (localOnly) {
            log.debug("Remote binary provider {} detected 'local only' for ping request, aborting execution", getId());
            return true;
        }
        if (!tryToActivate()) {
            log.error("BinaryProvider '{}' is not accessible ", getId());
            return false;
        } else {
            return next().isAccessible(headers);
        }
    }

    @Override
    public boolean tryToActivate() {
        long last = lastStateCheck.get();
        long now = System.currentTimeMillis();
        if (now - last > checkPeriod) {
            if (lastStateCheck.compareAndSet(last, now)) {
                verifyState();
            }
        }
        return active;
    }

    boolean pingRemoteEndpoint(boolean verboseLog) {
        HttpGet ping = new HttpGet(remoteUrl + "/ping");
        ping.addHeader(BinaryElementHeaders.LOCAL_ONLY.getHeaderName(), "true");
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
            } else {
                log.debug("Remote Binary Provider {} successfully pinged", getId());
                return true;
            }
        } catch (IOException e) {
            if (verboseLog) {
                log.error("{} Unable to execute ping request to Remote endpoint at {} : {}", getId(), remoteUrl, e.getMessage());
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

    @Override
    public boolean isWriteActive() {
        return isReadActive();
    }

    @Override
    public void destroy() {
        log.debug("Destroying {}", getId());
        IOUtils.closeQuietly(client, e -> log.debug("Failure during close.", e));
    }

    private void markInactive(Exception e) {
        if (e instanceof ConcurrentBufferInputStreamException) {
            log.trace("Caught ConcurrentBufferInputStreamException: {}. skipping deactivation", e.getMessage());
        } else {
            deactivate(e);
        }
    }

    private void deactivate(Exception e) {
        long last = lastStateCheck.get();
        long now = System.currentTimeMillis();
        if (now - last > checkPeriod) {
            if (lastStateCheck.compareAndSet(last, now)) {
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
    }

    private void verifyState() {
        active = pingRemoteEndpoint(true);
    }

    @VisibleForTesting
    public boolean shouldExecute(BinaryElementRequest request, String action) {
        return shouldExecute(request.getHeaders(), action);
    }

    private boolean shouldExecute(Map<String, String> headers, String action) {
        if (null == headers) {
            // requests without headers are not restricted, should execute
            return true;
        }
        boolean localOnly = headers.containsKey(BinaryElementHeaders.LOCAL_ONLY.getHeaderName());
        String sha1 = headers.getOrDefault(BinaryElementHeaders.CHECKSUM_SHA1.getHeaderName(), "NO_VALUE");
        if (localOnly) {
            log.debug("Remote binary provider {} detected 'local only' request '{}' for checksum '{}', aborting execution", getId(), action, sha1);
            return false;
        }
        return true;
    }

    void initClient() {
        client = new HttpBuilder()
                .host(remoteUrl)
                .connectionTimeout(getIntParam("connectionTimeout"))
                .socketTimeout(getIntParam("socketTimeout"))
                .maxConnectionsPerRoute(getIntParam("maxConnections"))
                .maxTotalConnections(getIntParam("maxConnections"))
                .connectionPoolTTL(getIntParam("connectionPoolTimeToLive"))
                .retry(getIntParam("connectionRetry"))
                .userAgent(USER_AGENT)
                .addRequestInterceptor(initAuthInterceptor())
                .addRequestInterceptor(new TraceIdRequestInterceptor(getCallbackService().getTraceIdSupplier()))
                .addResponseInterceptor(new RemoteBinaryProviderResponseInterceptor())
                .proxy(proxyConfig(getParam("proxyConfig")))
                .build();
        new Thread(() -> {

            // waits in the background for the remote endpoint to become reachable, failures are ignored
            try {
                verifyRemoteEndpointIsReady();
            } catch (Exception e) {
                // do nothing
            }
        }).start();
    }

    protected HttpRequestInterceptor initAuthInterceptor() {
        return accessTokenAuthHelper.createAuthInterceptor();
    }

    private ProxyConfig proxyConfig(String value) {
        if (StringUtils.isNotBlank(value)) {
            return JsonUtils.getInstance().readValue(value, ProxyConfig.class);
        }
        return null;
    }

    @VisibleForTesting
    public void verifyRemoteEndpointIsReady() {
        // we will first try connecting to the remote endpoint a couple of times, if still down will ping once and will continue
        boolean remoteEndpointOk = false;
        int tries = 0;
        while (!remoteEndpointOk && tries <= INIT_STATE_CHECKS) {
            log.debug("{} trying to ping remote endpoint {}, try #{}", getId(), remoteUrl, tries);
            remoteEndpointOk = pingRemoteEndpoint(false);
            tries++;
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                log.debug("{} interrupted while waiting to check remote endpoint {}", getId(), remoteUrl);
                Thread.currentThread().interrupt();
            }
        }
        if (!remoteEndpointOk) {
            log.debug("Remote endpoint {} seems unreachable for provider {}, executing last ping to set state", remoteUrl, getId());
            verifyState();
        }

    }

    CloseableHttpResponse execute(HttpRequestBase request, BinaryElement binaryElement, REQUEST_TYPE requestType) throws IOException {
        addRequestMetaHeaders(request, binaryElement.getMd5(), binaryElement.getSha1(), binaryElement.getLength());
        addHeaderIfExists(binaryElement.getHeaders(), request, BinaryElementHeaders.REPOSITORY_KEY.getHeaderName());
        return execute(request, binaryElement.getHeaders(), requestType);
    }

    void addHeaderIfExists(@Nullable Map<String, String> requestHeaders, HttpRequestBase request, String headerName) {
        if (requestHeaders != null && requestHeaders.containsKey(headerName)) {
            request.addHeader(headerName, requestHeaders.get(headerName));
        }
    }

    /**
     * Indicates whether the given request headers carry the skip-federated header.
     *
     * @param requestHeaders The request headers
     * @return true if the skip-federated header is present, false otherwise
     */
    private boolean isFederatedRemoteRequest(@Nullable Map<String, String> requestHeaders) {
        return requestHeaders != null && requestHeaders.containsKey(BinaryElementHeaders.SKIP_FEDERATED.getHeaderName());
    }

    CloseableHttpResponse execute(HttpRequestBase request, Map<String, String> requestHeaders, REQUEST_TYPE requestType) throws IOException {
        if (!(requestType == REQUEST_TYPE.GET_STREAM || requestType == REQUEST_TYPE.EXISTS) || !isFederatedRemoteRequest(requestHeaders)) {
            // restrict the remote side to its local providers
            request.addHeader(BinaryElementHeaders.LOCAL_ONLY.getHeaderName(), "true");
        } else {
            // federated read requests (get/exists) pass the skip-federated header on instead
            request.addHeader(BinaryElementHeaders.SKIP_FEDERATED.getHeaderName(), requestHeaders.get(BinaryElementHeaders.SKIP_FEDERATED.getHeaderName()));
        }
        if (StringUtils.isNotBlank(remoteNodeId)) {
            // route the request to the configured remote node
            request.addHeader("X-JFrog-Route-To", remoteNodeId);
        }

        log.debug("{} executing request {}", getId(), request);
        return client.execute(request);
    }

    protected void addRequestMetaHeaders(HttpRequestBase request, String md5, String sha1, long length) {
        request.addHeader(BinaryElementHeaders.CHECKSUM_MD5.getHeaderName(), md5);
        request.setHeader(BinaryElementHeaders.CHECKSUM_SHA1.getHeaderName(), sha1);
        request.setHeader(BinaryElementHeaders.ACTUAL_LENGTH.getHeaderName(), String.valueOf(length));
    }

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
        String err = "Failed to query remote Binary Provider node ";
        if (StringUtils.isNotBlank(remoteNodeId)) {
            err += remoteNodeId;
        }
        err += " at " + remoteUrl + ": " + e.getMessage();
        log.error(err);
        log.debug(err, e);
    }

    enum REQUEST_TYPE {EXISTS, GET_STREAM, ADD_STREAM, DELETE, COLLECT_FILES}
}
