/*
 * Callers build each message string themselves, so the is*Enabled checks are how they skip that
 * work at a disabled level.
 */
package com.sylador.server.logger;

import org.slf4j.LoggerFactory;

/**
 * The server's logger; every call is handed on to slf4j.
 */
public class Logger {

    private final org.slf4j.Logger logger;

    /**
     * The constructor is private, so instances only come from getLogger, which names the slf4j
     * logger after the given class and returns a new wrapper on each call.
     */
    private Logger(org.slf4j.Logger logger) {
        this.logger = logger;
    }

    public static Logger getLogger(Class<?> clazz) {
        return new Logger(LoggerFactory.getLogger(clazz));
    }

    public boolean isTraceEnabled() {
        return logger.isTraceEnabled();
    }

    public boolean isDebugEnabled() {
        return logger.isDebugEnabled();
    }

    public boolean isInfoEnabled() {
        return logger.isInfoEnabled();
    }

    public boolean isWarnEnabled() {
        return logger.isWarnEnabled();
    }

    public void trace(String message) {
        logger.trace(message);
    }

    public void debug(String message) {
        logger.debug(message);
    }

    public void info(String message) {
        logger.info(message);
    }

    public void info(String message, Throwable t) {
        logger.info(message, t);
    }

    public void warn(String message) {
        logger.warn(message);
    }

    public void warn(String message, Throwable t) {
        logger.warn(message, t);
    }

    public void error(String message) {
        logger.error(message);
    }

    public void error(String message, Throwable t) {
        logger.error(message, t);
    }
}
