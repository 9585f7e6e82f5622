/*
 * init() creates the first worker and a single-thread scheduler that calls syncWorker. Callers
 * reach the current worker through getWorker(). The swap happens under the manager's lock, but the
 * send happens outside it, so init and shutdown never wait on the control tower. Each worker's
 * samples are sent at most once; a failed send is logged and those samples are dropped.
 */
package dev.melvinor.agent.buffer;

import dev.melvinor.agent.MelvinorHTTPConnection;
import dev.melvinor.agent.SDKLogger;
import dev.melvinor.agent.commons.SimpleSuccessResponse;
import dev.melvinor.common.models.data.APISample;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.springframework.scheduling.concurrent.CustomizableThreadFactory;

/**
 * Holds the current worker. Every syncFreqInSec a fresh worker takes its place and the samples of
 * the old one are sent to the control tower.
 */
public abstract class ApiBufferManager {

    private final MelvinorHTTPConnection melvinorHTTPConnection;
    private final int maxSamplesPerKey;
    private final int syncFreqInSec;
    private final SDKLogger logger;

    /**
     * Null before init() and after shutdown().
     */
    private volatile BufferManagerWorker<ApiBufferKey> worker;
    /**
     * Null until init() succeeds; shutdown() checks for that.
     */
    private ScheduledExecutorService executorService;

    protected ApiBufferManager(MelvinorHTTPConnection melvinorHTTPConnection, int maxSamplesPerKey,
                               int syncFreqInSec, SDKLogger logger) {
        this.melvinorHTTPConnection = melvinorHTTPConnection;
        this.maxSamplesPerKey = maxSamplesPerKey;
        this.syncFreqInSec = syncFreqInSec;
        this.logger = logger;
    }

    public BufferManagerWorker<ApiBufferKey> getWorker() {
        return worker;
    }

    /**
     * Logs the error and returns false if setup fails. The first sync runs syncFreqInSec seconds
     * after init, which is 5 seconds with the agent's settings.
     */
    public synchronized boolean init() {
        try {
            worker = new BufferManagerWorker<>(maxSamplesPerKey);
            executorService = Executors.newSingleThreadScheduledExecutor(
                    new CustomizableThreadFactory(getClass().getSimpleName() + "-"));
            // With a fixed delay, a slow send pushes the next swap back instead of starting
            // overlapping runs.
            executorService.scheduleWithFixedDelay(this::syncWorker, syncFreqInSec, syncFreqInSec, TimeUnit.SECONDS);
        } catch (Exception e) {
            logger.error("Error in " + getClass().getSimpleName() + "'s init()", e);
            return false;
        }
        return true;
    }

    public synchronized boolean shutdown() {
        logger.info("Shutting down " + getClass().getSimpleName());
        if (null != executorService) {
            // shutdownNow tries to interrupt a send in progress. Samples still in the current
            // worker are discarded, because the worker is set to null next.
            executorService.shutdownNow();
        }
        worker = null;
        return true;
    }

    private void syncWorker() {
        BufferManagerWorker<ApiBufferKey> oldWorker;
        synchronized (this) {
            // After shutdown() the worker is null, so a run that was already due does nothing.
            if (null == worker) {
                return;
            }
            oldWorker = worker;
            worker = new BufferManagerWorker<>(maxSamplesPerKey);
        }
        try {
            // A caller that read getWorker() just before the swap may still offer to the old
            // worker. getSamples copies under the worker's lock, so such a sample either joins
            // this batch or is left behind.
            List<APISample> samples = oldWorker.getSamples();
            if (!samples.isEmpty()) {
                SimpleSuccessResponse response = melvinorHTTPConnection.sendSamples(samples);
                // postForObject can return null when the reply has no body, so that case is logged
                // as not accepted.
                if (null == response || !response.isStatus()) {
                    logger.error("Control tower did not accept " + samples.size() + " samples");
                }
            }
        } catch (Exception e) {
            // Catching everything keeps the scheduled task alive; an exception escaping it would
            // cancel every later run of scheduleWithFixedDelay.
            logger.error("Error while sending samples to the control tower", e);
        }
    }
}
