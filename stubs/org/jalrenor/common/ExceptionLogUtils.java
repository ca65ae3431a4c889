/*
 * Stand-in for the maker's common logging helper, which no registry serves.
 */
package org.jalrenor.common;

import org.slf4j.Logger;

/**
 * Logs a failure with its stack trace when debug is on, and with its message alone otherwise.
 */
public final class ExceptionLogUtils {

    private ExceptionLogUtils() {
    }

    public static void debugOrWarn(Logger log, String message, Throwable e) {
        if (log.isDebugEnabled()) {
            log.warn(message, e);
        } else {
            log.warn("{}: {}", message, e.getMessage());
        }
    }

    public static void debugOrError(Logger log, String message, Throwable e) {
        if (log.isDebugEnabled()) {
            log.error(message, e);
        } else {
            log.error("{}: {}", message, e.getMessage());
        }
    }
}
