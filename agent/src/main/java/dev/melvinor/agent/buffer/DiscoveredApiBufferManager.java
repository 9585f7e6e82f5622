package dev.melvinor.agent.buffer;

import dev.melvinor.agent.MelvinorHTTPConnection;
import dev.melvinor.agent.SDKLogger;

/**
 * Buffers the samples of APIs that match no registered config.
 */
public class DiscoveredApiBufferManager extends ApiBufferManager {

    /**
     * Adds nothing to its parent. Its own class name names its sync thread, for example
     * "DiscoveredApiBufferManager-1".
     */
    public DiscoveredApiBufferManager(MelvinorHTTPConnection melvinorHTTPConnection, int maxSamplesPerKey,
                                      int syncFreqInSec, SDKLogger logger) {
        super(melvinorHTTPConnection, maxSamplesPerKey, syncFreqInSec, logger);
    }
}
