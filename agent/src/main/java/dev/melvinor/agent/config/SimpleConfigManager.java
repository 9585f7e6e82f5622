/*
 * Pulls the agent configuration over a MelvinorHTTPConnection on one background thread and passes
 * each result to subscribed listeners. init creates the scheduler and queues the first fetch; each
 * fetch then queues the next, so the refresh chain lasts only as long as the executor. A
 * ConfigOrError carries each result, and its error code picks the next delay and the listener
 * callback.
 */
package dev.melvinor.agent.config;

import dev.melvinor.agent.SDKLogger;
import dev.melvinor.agent.MelvinorHTTPConnection;
import dev.melvinor.common.models.data.AgentConfig;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.springframework.scheduling.concurrent.CustomizableThreadFactory;

public final class SimpleConfigManager implements ConfigManager {

    private final String ctUrl;
    private final String userApplicationName;
    private final String agentId;
    private final MelvinorHTTPConnection melvinorHTTPConnection;
    /**
     * A synchronized list lets callers add while the config thread notifies, but iterating still
     * needs the explicit lock on this list taken in the notify methods.
     */
    private final List<ConfigUpdateListener> configUpdateListeners =
            Collections.synchronizedList(new LinkedList<>());
    /**
     * Null until init runs; shutdown treats null as nothing to stop.
     */
    private ScheduledExecutorService executorService;
    private SDKLogger logger;
    private final Map<String, String> configHeader;


    public SimpleConfigManager(String ctUrl, String userApplicationName, String agentId,
                               MelvinorHTTPConnection melvinorHTTPConnection,
                               SDKLogger logger) {
        this.ctUrl = ctUrl;
        this.userApplicationName = userApplicationName;
        this.agentId = agentId;
        this.melvinorHTTPConnection = melvinorHTTPConnection;
        this.logger = logger;


        configHeader = new HashMap<>();
        configHeader.put("sdk_major", "1");
        configHeader.put("sdk_minor", "3");

    }

    /**
     * Always returns true; a listener added twice is notified twice, and a late subscriber sees
     * only fetches made after it joins.
     */
    @Override
    public boolean subscribeToUpdates(ConfigUpdateListener configUpdateListener) {
        configUpdateListeners.add(configUpdateListener);
        return true;
    }



    @Override
    public synchronized boolean shutdown() {

        logger.info("Shutting down SimpleConfigManager");

        if (null == executorService) {
            logger.info("Shutting down executorService");
            return true;
        }
        if (executorService.isShutdown()) {
            return true;
        }

        try {
            executorService.shutdown();
            if (!executorService.awaitTermination(10, TimeUnit.SECONDS)) {
                executorService.shutdownNow();
                if (!executorService.awaitTermination(10, TimeUnit.SECONDS)) {
                    logger.error("Still not able to shutdown SimpleConfigManager's executorService");
                }
            }
        } catch (InterruptedException e) {
            logger.error("Error while shutting down SimpleConfigManager's executorService", e);
        }
        return executorService.isShutdown();
    }

    @Override
    public synchronized boolean init() {
        try {
            executorService = Executors.newSingleThreadScheduledExecutor(
                    new CustomizableThreadFactory("config-"));
            scheduleConfigRefresh(60);
        } catch (Exception e) {
            logger.error("Error in SimpleConfigManager's init()", e);
            return false;
        }
        return true;
    }

    /**
     * Each run schedules its successor before notifying listeners, so a listener that throws
     * cannot break the chain. A failed fetch retries after 60 seconds; otherwise
     * getConfigFetchFreqInSec sets the delay, e.g. 300 gives the next fetch 300 seconds later, and
     * 0 or less means no delay. After shutdown, schedule throws, the catch logs it and the chain
     * ends.
     */
    private void scheduleConfigRefresh(int timeInSecs) {
        Runnable runnable = () -> {
            try {
                ConfigOrError configOrError = fetchConfig();

                if (null != configOrError.errorCode) {
                    scheduleConfigRefresh(60);
                    onUnSuccessfulConfigFetch(configOrError.errorCode);
                } else {
                    scheduleConfigRefresh(configOrError.getAgentConfig().getConfigFetchFreqInSec());
                    onSuccessfulConfigFetch(configOrError.agentConfig);
                }
            } catch (Exception e) {
                logger.error("Error in SimpleConfigManager's scheduleConfigRefresh()", e);
            }
        };
        executorService.schedule(runnable, timeInSecs, TimeUnit.SECONDS);
    }


    /**
     * Never returns null: a null or invalid config gives INVALID_CONFIG, and any exception while
     * fetching or validating gives PARSE_ERROR; only a config passing
     * AgentConfigUtils.isConfigValid comes back with no error code.
     */
    private ConfigOrError fetchConfig() {
        AgentConfig agentConfig = null;
        try {

            agentConfig = melvinorHTTPConnection.getSDKConfig();

            if (null == agentConfig) {
                logger.error("Received null config :");
                return new ConfigOrError(null, ConfigOrError.ErrorCode.INVALID_CONFIG);
            }

            if (!AgentConfigUtils.isConfigValid(agentConfig)) {
                logger.error("Received invalid config :" + agentConfig);
                return new ConfigOrError(null, ConfigOrError.ErrorCode.INVALID_CONFIG);
            } else {
                return new ConfigOrError(agentConfig, null);
            }

        } catch (Exception exception) {
            logger.error("Error while fetching config", exception);
            return new ConfigOrError(null, ConfigOrError.ErrorCode.PARSE_ERROR);
        }

    }



    /**
     * Holds the list's lock on the config thread, so subscribeToUpdates waits meanwhile; if one
     * listener throws, later ones miss this update.
     */
    private void onSuccessfulConfigFetch(AgentConfig agentConfig) {
        synchronized (configUpdateListeners) {
            for (ConfigUpdateListener configUpdateListener : configUpdateListeners) {
                configUpdateListener.onSuccessfulConfigUpdate(agentConfig);
            }
        }
    }


    private void onUnSuccessfulConfigFetch(ConfigOrError.ErrorCode errorCode) {
        synchronized (configUpdateListeners) {
            for (ConfigUpdateListener configUpdateListener : configUpdateListeners) {
                configUpdateListener.onErroneousConfigUpdate();
            }
        }
    }



    /**
     * As built by fetchConfig, holds either a config or an error code; a null errorCode marks
     * success.
     */
    private static class ConfigOrError {

        private final AgentConfig agentConfig;
        private final ErrorCode errorCode;

        public ConfigOrError(AgentConfig agentConfig, ErrorCode errorCode) {
            this.agentConfig = agentConfig;
            this.errorCode = errorCode;
        }

        public AgentConfig getAgentConfig() {
            return agentConfig;
        }

        public ErrorCode getErrorCode() {
            return errorCode;
        }

        private enum ErrorCode {
            TIMEOUT,
            PARSE_ERROR,
            INVALID_CONFIG
        }
    }
}
