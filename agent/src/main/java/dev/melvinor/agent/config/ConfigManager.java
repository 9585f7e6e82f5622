package dev.melvinor.agent.config;

/**
 * Fetches configuration and notifies the updates to listeners.
 * Configuration parameters include the periodicity in sec for fetching next config.
 */
public interface ConfigManager {

    /**
     * Each operation returns whether it succeeded.
     */
    boolean init();

    boolean subscribeToUpdates(ConfigUpdateListener configUpdateListener);

    boolean shutdown();


}
