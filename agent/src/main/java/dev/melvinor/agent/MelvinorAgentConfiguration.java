/*
 * Builds the agent's objects once, when Spring asks for the WebFilter bean, and keeps the two
 * buffer managers in fields so that destroy() can stop their threads when the context closes. One
 * HTTP connection and one logger are shared by the config manager and both buffer managers. The
 * processor writes into the buffer managers, and the filter hands its work to the processor. The
 * init() calls run only after every object is built.
 */
package dev.melvinor.agent;

import dev.melvinor.agent.buffer.DiscoveredApiBufferManager;
import dev.melvinor.agent.buffer.RegisteredApiBufferManager;
import dev.melvinor.agent.config.SimpleConfigManager;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;
import org.springframework.util.StringUtils;
import org.springframework.web.server.WebFilter;

/**
 * The agent's start. A WebFlux application imports it and gets the agent's filter as a WebFilter,
 * set up from the settings melvinor.ct-url, melvinor.application-name and melvinor.mask-headers
 * (comma-separated). Without a control tower URL or an application name the filter only passes
 * requests through and nothing is started.
 */
@Configuration
public class MelvinorAgentConfiguration implements DisposableBean {

    /**
     * Registered APIs keep up to 10 samples per method and URI in each sync window and discovered
     * ones up to 5. Both windows last 5 seconds.
     */
    private static final int REGISTERED_API_SAMPLES_PER_KEY = 10;
    private static final int DISCOVERED_API_SAMPLES_PER_KEY = 5;
    private static final int BUFFER_SYNC_FREQ_IN_SEC = 5;

    private RegisteredApiBufferManager registeredApiBufferManager;
    private DiscoveredApiBufferManager discoveredApiBufferManager;

    @Bean
    public WebFilter melvinorWebFilter(Environment environment) {
        String ctUrl = environment.getProperty("melvinor.ct-url", "");
        String userApplicationName = environment.getProperty("melvinor.application-name", "");
        // hasText rejects null, empty and whitespace-only values, so "melvinor.ct-url=" gives the
        // pass-through filter and both buffer manager fields stay null.
        if (!StringUtils.hasText(ctUrl) || !StringUtils.hasText(userApplicationName)) {
            return new MelvinorNoOpFilter();
        }
        // tokenizeToStringArray trims each token and drops empty ones, so "Authorization, X-Key"
        // gives [Authorization, X-Key] and an unset property gives an empty list.
        List<String> maskHeaders = Arrays.asList(StringUtils.tokenizeToStringArray(
                environment.getProperty("melvinor.mask-headers", ""), ","));
        // A new random id is made each time the bean is created, and it goes into every control
        // tower URL as the agentId query parameter.
        String agentId = UUID.randomUUID().toString();

        SDKLogger logger = new SDKLogger();
        MelvinorHTTPConnection melvinorHTTPConnection = new MelvinorHTTPConnection(ctUrl, userApplicationName, agentId);
        SimpleConfigManager configManager = new SimpleConfigManager(ctUrl, userApplicationName, agentId,
                melvinorHTTPConnection, logger);
        registeredApiBufferManager = new RegisteredApiBufferManager(melvinorHTTPConnection,
                REGISTERED_API_SAMPLES_PER_KEY, BUFFER_SYNC_FREQ_IN_SEC, logger);
        discoveredApiBufferManager = new DiscoveredApiBufferManager(melvinorHTTPConnection,
                DISCOVERED_API_SAMPLES_PER_KEY, BUFFER_SYNC_FREQ_IN_SEC, logger);
        MelvinorApiProcessor apiProcessor = new MelvinorApiProcessor(registeredApiBufferManager,
                discoveredApiBufferManager, maskHeaders, logger);
        MelvinorSpringFilter filter = new MelvinorSpringFilter(configManager, apiProcessor, userApplicationName, logger);

        filter.init();
        configManager.init();
        registeredApiBufferManager.init();
        discoveredApiBufferManager.init();
        return filter;
    }

    @Override
    public void destroy() {
        // Both fields are set together or not at all, so checking one covers both; they are null
        // when the no-op filter was returned.
        if (null != registeredApiBufferManager) {
            registeredApiBufferManager.shutdown();
            discoveredApiBufferManager.shutdown();
        }
    }
}
