/*
 * Boots a node. It loads settings from classpath defaults overlaid by an optional file, then
 * builds the provider chain and its manager. It exposes the manager to the servlet through a
 * Spring context and serves the servlet in Jetty. The node keeps the server, manager and context
 * so that stop can halt the server before destroying the chain and closing the context.
 */
package org.jalrenor.storage.binstore.servlet;

import com.google.common.collect.Maps;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.jalrenor.access.client.AccessClient;
import org.jalrenor.storage.binstore.InternalBinaryService;
import org.jalrenor.storage.binstore.client.RemoteBinaryProvider;
import org.jalrenor.storage.binstore.manager.BinaryProviderManagerBase;
import org.jalrenor.storage.binstore.providers.FileBinaryProvider;
import org.jalrenor.storage.binstore.providers.base.BinaryProviderBase;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.support.GenericApplicationContext;

/**
 * Starts a binary store node: its provider chain (RemoteBinaryProvider first when {@code remoteUrl} is set,
 * then the local folder provider), its manager, and {@link BinaryStoreServlet} in Jetty at
 * {@code /binarystore/*}. Settings: {@code binarystore.properties}, under a file named on the command line.
 */
public class BinaryStoreNode {
    private static final Logger log = LoggerFactory.getLogger(BinaryStoreNode.class);

    private final Server server;
    private final BinaryProviderManagerBase manager;
    private final GenericApplicationContext applicationContext;

    private BinaryStoreNode(Server server, BinaryProviderManagerBase manager, GenericApplicationContext applicationContext) {
        this.server = server;
        this.manager = manager;
        this.applicationContext = applicationContext;
    }

    public static void main(String[] args) throws Exception {
        // The first command-line argument, if any, names the settings file.
        BinaryStoreNode node = start(readSettings(args.length > 0 ? args[0] : null));
        // The hook stops the node when the JVM exits. join then blocks main until the server
        // stops.
        Runtime.getRuntime().addShutdownHook(new Thread(node::stop));
        node.server.join();
    }

    static Map<String, String> readSettings(String file) throws IOException {
        Properties settings = new Properties();
        try (InputStream defaults = BinaryStoreNode.class.getResourceAsStream("/binarystore.properties")) {
            // The bundled defaults are required; if the resource is missing, load fails.
            settings.load(defaults);
        }
        if (file != null) {
            try (Reader reader = Files.newBufferedReader(Paths.get(file))) {
                // Loaded into the same Properties, so keys in the file override the defaults and
                // all other keys keep their default values.
                settings.load(reader);
            }
        }
        return Maps.fromProperties(settings);
    }

    static BinaryStoreNode start(Map<String, String> settings) throws Exception {
        // Checked first, so a node without accessSecret fails before any provider is created.
        Validate.notBlank(settings.get("accessSecret"), "The setting accessSecret is required");
        List<BinaryProviderBase> chain = new ArrayList<>();
        // With remoteUrl set the chain is [remote, file]; without it, the chain is [file] alone.
        if (StringUtils.isNotBlank(settings.get("remoteUrl"))) {
            chain.add(new RemoteBinaryProvider());
        }
        chain.add(new FileBinaryProvider());
        String accessServiceId = settings.get("accessServiceId");
        AccessClient accessClient = new AccessClient(accessServiceId, settings.get("accessSecret"));
        // Constructing the manager sets up and initializes every provider, so the storage folder
        // exists before the server starts.
        BinaryProviderManagerBase manager = new BinaryProviderManagerBase(chain, settings, accessClient, accessServiceId);

        GenericApplicationContext applicationContext = new GenericApplicationContext();
        // The servlet looks up InternalBinaryService in this context to reach the manager.
        applicationContext.registerBean(InternalBinaryService.class, () -> new InternalBinaryService(manager));
        applicationContext.refresh();

        // port is required, since parseInt fails on a missing or non-numeric value. A port of 0
        // lets Jetty pick a free one.
        Server server = new Server(Integer.parseInt(settings.get("port")));
        ServletContextHandler context = new ServletContextHandler();
        context.setAttribute(BinaryStoreServlet.APPLICATION_CONTEXT_KEY, applicationContext);
        context.addServlet(BinaryStoreServlet.class, "/binarystore/*");
        server.setHandler(context);
        server.start();
        BinaryStoreNode node = new BinaryStoreNode(server, manager, applicationContext);
        log.info("Binary store node '{}' listening on port {}", accessServiceId, node.getPort());
        return node;
    }

    public int getPort() {
        // Reads the actual bound port from the first connector, which matters when port 0 was
        // configured.
        return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    /**
     * Stops serving, then destroys the provider chain.
     */
    public void stop() {
        try {
            // A failure to stop is only logged, so the chain is still destroyed and the context
            // still closed.
            server.stop();
        } catch (Exception e) {
            log.warn("Failed to stop the server: {}", e.getMessage());
        }
        manager.destroy();
        applicationContext.close();
    }
}
