package dev.melvinor.agent.buffer;

import dev.melvinor.agent.MelvinorHTTPConnection;
import dev.melvinor.agent.SDKLogger;

/**
 * Buffers the samples of APIs that match a registered config.
 */
public class RegisteredApiBufferManager extends ApiBufferManager {

    /**
     * Adds nothing to its parent. Its own class name names its sync thread, for example
     * "RegisteredApiBufferManager-1".
     */
    public RegisteredApiBufferManager(MelvinorHTTPConnection melvinorHTTPConnection, int maxSamplesPerKey,
                                      int syncFreqInSec, SDKLogger logger) {
        super(melvinorHTTPConnection, maxSamplesPerKey, syncFreqInSec, logger);
    }
}
