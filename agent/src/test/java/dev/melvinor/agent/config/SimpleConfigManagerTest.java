/*
 * Runs three config managers against a local server that answers each agent id with a valid
 * config, an invalid one or a 500 error. Real filters are then driven to check that only the agent
 * whose fetch succeeded records a sample. The other two filters were already sampling, so it is
 * the bad or failed fetch that must stop them. All three share one processor and its
 * discovered-API buffer manager. That makes the samples in that manager's worker show which
 * filters sampled.
 */
package dev.melvinor.agent.config;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;
import dev.melvinor.agent.MelvinorApiProcessor;
import dev.melvinor.agent.MelvinorHTTPConnection;
import dev.melvinor.agent.MelvinorSpringFilter;
import dev.melvinor.agent.SDKLogger;
import dev.melvinor.agent.buffer.DiscoveredApiBufferManager;
import dev.melvinor.agent.buffer.RegisteredApiBufferManager;
import dev.melvinor.common.models.data.AgentConfig;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.test.web.reactive.server.WebTestClient;
import org.springframework.web.reactive.function.server.RequestPredicates;
import org.springframework.web.reactive.function.server.RouterFunctions;
import org.springframework.web.reactive.function.server.ServerResponse;

/**
 * Takes about a minute: SimpleConfigManager fetches its first config 60 s after init().
 */
class SimpleConfigManagerTest {

    private static final String VALID = "{\"captureApiSample\":true,\"configFetchFreqInSec\":60}";
    /**
     * This differs from VALID only in a fetch frequency of 0, which the config check must refuse.
     */
    private static final String INVALID = "{\"captureApiSample\":true,\"configFetchFreqInSec\":0}";

    @Test
    void fetchedConfigReachesFilterAndBadOrFailedFetchPutsItOnNoOp() throws Exception {
        // Each agent id is answered differently: a valid config, an invalid one, or an error.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/config", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            // The query "agentId=invalid" does not contain "agentId=valid", so each id gets its
            // own branch, and "broken" falls through to an empty body.
            String body = query.contains("agentId=valid") ? VALID : query.contains("agentId=invalid") ? INVALID : "";
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            // An empty body gets a 500 status with length -1, which HttpServer takes to mean no
            // response body.
            exchange.sendResponseHeaders(body.isEmpty() ? 500 : 200, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        String ctUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        SDKLogger logger = new SDKLogger();
        DiscoveredApiBufferManager discoveredApiBufferManager = new DiscoveredApiBufferManager(
                new MelvinorHTTPConnection(ctUrl, "shop", "none"), 100, 3600, logger);
        discoveredApiBufferManager.init();
        MelvinorApiProcessor processor = new MelvinorApiProcessor(new RegisteredApiBufferManager(
                new MelvinorHTTPConnection(ctUrl, "shop", "none"), 100, 3600, logger),
                discoveredApiBufferManager, List.of(), logger);
        AgentConfig samplingConfig = new ObjectMapper().readValue(VALID, AgentConfig.class);

        Map<String, MelvinorSpringFilter> filters = new LinkedHashMap<>();
        // Counts one first fetch per manager, whether it ends in the success or the error
        // callback.
        CountDownLatch fetched = new CountDownLatch(3);
        for (String agentId : List.of("valid", "invalid", "broken")) {
            MelvinorHTTPConnection connection = new MelvinorHTTPConnection(ctUrl, "shop", agentId);
            SimpleConfigManager configManager = new SimpleConfigManager(ctUrl, "shop", agentId, connection, logger);
            MelvinorSpringFilter filter = new MelvinorSpringFilter(configManager, processor, "shop", logger);
            filter.init();
            configManager.subscribeToUpdates(new ConfigUpdateListener() {
                public void onSuccessfulConfigUpdate(AgentConfig agentConfig) {
                    fetched.countDown();
                }

                public void onErroneousConfigUpdate() {
                    fetched.countDown();
                }
            });
            if (!"valid".equals(agentId)) {
                // These already sample, so that the fetch must be what stops them.
                filter.onSuccessfulConfigUpdate(samplingConfig);
            }
            configManager.init();
            filters.put(agentId, filter);
        }
        try {
            // The wait of 75 seconds covers the 60-second delay before the first fetch.
            assertThat(fetched.await(75, TimeUnit.SECONDS)).isTrue();
            for (Map.Entry<String, MelvinorSpringFilter> entry : filters.entrySet()) {
                // Each filter gets its own client, and the path names its agent, so any recorded
                // raw URI shows which filter sampled.
                WebTestClient.bindToRouterFunction(RouterFunctions.route(RequestPredicates.GET("/{agent}"),
                                request -> ServerResponse.ok().bodyValue("hi")))
                        .webFilter(entry.getValue()).build()
                        .get().uri("/" + entry.getKey()).exchange().expectStatus().isOk();
            }
            // Only the valid agent's request is sampled.
            assertThat(discoveredApiBufferManager.getWorker().getSamples())
                    .extracting(sample -> sample.getRawUri()).containsExactly("/valid");
        } finally {
            // Stops the server and the buffer manager even when an assertion fails.
            server.stop(0);
            discoveredApiBufferManager.shutdown();
        }
    }
}
