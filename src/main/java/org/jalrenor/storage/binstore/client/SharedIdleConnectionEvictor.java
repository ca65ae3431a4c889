/*
 * Runs one background daemon thread that, at a fixed interval, closes expired and idle connections
 * in every registered Apache HTTP connection pool. initialize lazily creates one process-wide
 * instance with double-checked locking; later calls return that instance and ignore their
 * arguments. Callers register a pool and keep the returned handle to remove it later.
 */
package org.jalrenor.storage.binstore.client;

import com.google.common.annotations.VisibleForTesting;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.jalrenor.common.ExceptionLogUtils;

@Slf4j
final class SharedIdleConnectionEvictor {

    private static final String DEFAULT_THREAD_NAME = "shared-idle-conn-evictor";

    /**
     * Volatile so the unlocked read in initialize sees a fully constructed instance.
     */
    private static volatile SharedIdleConnectionEvictor instance;

    private final Set<PoolingHttpClientConnectionManager> registered;

    /**
     * In seconds; zero or negative skips idle-based closing, so only expired connections are
     * closed.
     */
    private final int evictionMaxIdleTime;

    static SharedIdleConnectionEvictor initialize(int evictionIntervalSec, int evictionMaxIdleTimeSec) {
        // Reading the field once into a local keeps the fast path to a single volatile read.
        SharedIdleConnectionEvictor evictor = instance;
        if (evictor == null) {
            synchronized (SharedIdleConnectionEvictor.class) {
                if (instance == null) {
                    instance = new SharedIdleConnectionEvictor(evictionIntervalSec, evictionMaxIdleTimeSec);
                }
                evictor = instance;
            }
        }
        return evictor;
    }

    @VisibleForTesting
    static SharedIdleConnectionEvictor forTest(int evictionIntervalSec, int evictionMaxIdleTimeSec) {
        return new SharedIdleConnectionEvictor(evictionIntervalSec, evictionMaxIdleTimeSec);
    }

    private SharedIdleConnectionEvictor(int evictionIntervalSec, int evictionMaxIdleTimeSec) {
        // A period of zero or less would also make scheduleAtFixedRate throw, so this check
        // rejects it with a clearer message.
        if (evictionIntervalSec <= 0) {
            throw new IllegalArgumentException("evictionIntervalSec must be > 0, got " + evictionIntervalSec);
        }
        this.registered = ConcurrentHashMap.newKeySet();
        this.evictionMaxIdleTime = evictionMaxIdleTimeSec;
        ScheduledExecutorService scheduler =
                Executors.newSingleThreadScheduledExecutor(r -> {
                    Thread t = new Thread(r, DEFAULT_THREAD_NAME);
                    // A daemon thread does not keep the JVM alive at exit.
                    t.setDaemon(true);
                    return t;
                });
        // The first sweep waits one interval, so a 30-second interval sweeps at 30, 60, 90
        // seconds.
        scheduler.scheduleAtFixedRate(
                this::cleanExpiredConnections, evictionIntervalSec, evictionIntervalSec, TimeUnit.SECONDS);
    }

    Registration register(PoolingHttpClientConnectionManager mgr) {
        // Adding a manager twice keeps one entry, so a single unregister removes it.
        registered.add(mgr);
        return () -> registered.remove(mgr);
    }

    private void cleanExpiredConnections() {
        // Iterating the concurrent set never throws ConcurrentModificationException, and a manager
        // added or removed mid-sweep may or may not be visited.
        for (PoolingHttpClientConnectionManager mgr : registered) {
            try {
                mgr.closeExpiredConnections();
                if (evictionMaxIdleTime > 0) {
                    mgr.closeIdleConnections(evictionMaxIdleTime, TimeUnit.SECONDS);
                }
            } catch (Throwable t) {
                // Catch Throwable to survive Error too — a thrown error would cancel the
                // scheduled task and silently stop eviction process-wide. Continue
                // with the next manager so one bad manager cannot stall cleanup for the rest.
                ExceptionLogUtils.debugOrWarn(log, "Idle-eviction cleanup failed for one manager. Continuing", t);
            }
        }
    }

    @VisibleForTesting
    int registeredCount() {
        return registered.size();
    }

    @FunctionalInterface
    interface Registration {
        void unregister();
    }
}
