package dev.melvinor.agent.buffer;

import dev.melvinor.common.models.data.APISample;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Samples kept per key, up to a limit for each key. Request threads offer to it while the buffer
 * manager's thread reads it, so every access is synchronized.
 */
public class BufferManagerWorker<T> {

    private final int maxSamplesPerKey;
    private final Map<T, List<APISample>> samplesByKey = new HashMap<>();

    public BufferManagerWorker(int maxSamplesPerKey) {
        this.maxSamplesPerKey = maxSamplesPerKey;
    }

    /**
     * A key with no samples can always be offered. So a limit of 0 or less still admits one sample
     * per key.
     */
    public synchronized boolean canOffer(T key) {
        List<APISample> samples = samplesByKey.get(key);
        return null == samples || samples.size() < maxSamplesPerKey;
    }

    /**
     * Keeps the sample while its key has room; returns whether it was kept.
     */
    public synchronized boolean offer(T key, APISample apiSample) {
        // The monitor is reentrant, so this check and the add below happen as one step.
        if (!canOffer(key)) {
            return false;
        }
        samplesByKey.computeIfAbsent(key, k -> new ArrayList<>()).add(apiSample);
        return true;
    }

    /**
     * Returns a new list and leaves the worker's samples in place. The order across keys follows
     * the map, not the order of offers.
     */
    public synchronized List<APISample> getSamples() {
        List<APISample> samples = new ArrayList<>();
        for (List<APISample> keySamples : samplesByKey.values()) {
            samples.addAll(keySamples);
        }
        return samples;
    }
}
