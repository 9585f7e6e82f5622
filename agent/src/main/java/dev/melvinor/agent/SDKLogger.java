/*
 * Sends each agent message, unchanged, to one SLF4J logger named after this class, so all agent
 * output appears under that name.
 */
package dev.melvinor.agent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The agent's own log, written through SLF4J.
 */
public class SDKLogger {

    private final Logger logger = LoggerFactory.getLogger(SDKLogger.class);

    public void info(String msg) {
        logger.info(msg);
    }

    public void error(String msg) {
        logger.error(msg);
    }

    public void error(String msg, Throwable throwable) {
        logger.error(msg, throwable);
    }
}
