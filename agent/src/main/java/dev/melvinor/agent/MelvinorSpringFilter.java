/*
 * Decides for each request whether the HTTP exchange is sampled and, if so, which processor path
 * handles it. The current AgentConfig arrives through ConfigManager callbacks once init has
 * subscribed this filter, and each request reads it once. A request passes through untouched when
 * no config has arrived, sampling is off, the method cannot be parsed, or a blacklist rule
 * matches. Otherwise a RequestResponseContext is built, and the request goes to the registered
 * path when a registered endpoint config matches and to the discovered path when none does.
 */
package dev.melvinor.agent;

import dev.melvinor.agent.buffer.ApiBufferKey;
import dev.melvinor.agent.commons.ContentCachingRequestWrapper;
import dev.melvinor.agent.commons.ContentCachingResponseWrapper;
import dev.melvinor.agent.commons.ObservedApi;
import dev.melvinor.agent.config.ConfigManager;
import dev.melvinor.agent.config.ConfigUpdateListener;
import dev.melvinor.common.models.constant.HttpRequestMethod;
import dev.melvinor.common.models.data.AgentConfig;
import dev.melvinor.common.models.data.BlackListRule;

import java.util.List;

import org.springframework.core.annotation.Order;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.http.server.reactive.ServerHttpResponse;
import org.springframework.util.CollectionUtils;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.server.WebFilter;
import org.springframework.web.server.WebFilterChain;

import reactor.core.publisher.Mono;

@Order
public class MelvinorSpringFilter implements WebFilter, ConfigUpdateListener {

    /**
     * Volatile so that a config written by an update callback is visible to the request threads
     * that read it in filter. It is null until the first update, and while it is null every
     * request passes through.
     */
    private volatile AgentConfig agentConfig;

    private ConfigManager configManager;

    private MelvinorApiProcessor apiProcessor;

    private String userApplicationName;

    private SDKLogger logger;

    public MelvinorSpringFilter(ConfigManager configManager, MelvinorApiProcessor apiProcessor,
                           String userApplicationName, SDKLogger logger) {
        this.configManager = configManager;
        this.apiProcessor = apiProcessor;
        this.userApplicationName = userApplicationName;
        this.logger = logger;
    }

    /**
     * Must run before sampling can start, because agentConfig stays null until this subscription
     * delivers a config. Always returns true.
     */
    public boolean init() {
        configManager.subscribeToUpdates(this);
        return true;
    }

    /**
     * Mutable holder for one request, shared by the filter, MelvinorApiProcessor and its
     * callbacks. The request, response and application name are fixed at construction; everything
     * else is set later as routing and capture proceed.
     */
    public static class RequestResponseContext {
        public ServerHttpRequest getServletRequest() {
            return servletRequest;
        }

        public ServerHttpResponse getServletResponse() {
            return servletResponse;
        }

        public String getApplicationName() {
            return applicationName;
        }

        public ContentCachingRequestWrapper getCachedRequest() {
            return cachedRequest;
        }

        public ContentCachingResponseWrapper getCachedResponse() {
            return cachedResponse;
        }

        public ObservedApi getObservedApi() {
            return observedApi;
        }

        public AgentConfig.ApiConfig getApiConfig() {
            return apiConfig;
        }

        public AgentConfig getAgentConfig() {
            return agentConfig;
        }

        public ApiBufferKey getApiBufferKey() {
            return apiBufferKey;
        }

        public Boolean getPayloadCaptureAttempted(){
            return payloadCaptureAttempted;
        }

        public Boolean getRequestPayloadCaptureAttempted(){
            return requestPayloadCaptureAttempted;
        }

        public Boolean getResponsePayloadCaptureAttempted(){
            return responsePayloadCaptureAttempted;
        }

        public Long getLatency() {
            return latency;
        }

        public void setCachedRequest(ContentCachingRequestWrapper cachedRequest) {
            this.cachedRequest = cachedRequest;
        }

        public void setCachedResponse(ContentCachingResponseWrapper cachedResponse) {
            this.cachedResponse = cachedResponse;
        }

        public void setObservedApi(ObservedApi observedApi) {
            this.observedApi = observedApi;
        }

        public void setApiConfig(AgentConfig.ApiConfig apiConfig) {
            this.apiConfig = apiConfig;
        }

        public void setAgentConfig(AgentConfig agentConfig) {
            this.agentConfig = agentConfig;
        }

        public void setApiBufferKey(ApiBufferKey apiBufferKey) {
            this.apiBufferKey = apiBufferKey;
        }

        public void setPayloadCaptureAttempted(Boolean payloadCaptureAttempted){
            this.payloadCaptureAttempted = payloadCaptureAttempted;
        }

        public void setRequestPayloadCaptureAttempted(Boolean requestPayloadCaptureAttempted){
            this.requestPayloadCaptureAttempted = requestPayloadCaptureAttempted;
        }

        public void setResponsePayloadCaptureAttempted(Boolean responsePayloadCaptureAttempted){
            this.responsePayloadCaptureAttempted = responsePayloadCaptureAttempted;
        }

        public void setLatency(Long latency) {
            this.latency = latency;
        }

        public RequestResponseContext(ServerHttpRequest servletRequest, ServerHttpResponse servletResponse, String applicationName) {
            this.servletRequest = servletRequest;
            this.servletResponse = servletResponse;
            this.applicationName = applicationName;
        }

        /**
         * The original request and response from the exchange; any caching wrappers are kept
         * separately in cachedRequest and cachedResponse.
         */
        private final ServerHttpRequest servletRequest;
        private final ServerHttpResponse servletResponse;
        private final String applicationName;
        private ContentCachingRequestWrapper cachedRequest;
        private ContentCachingResponseWrapper cachedResponse;
        private ObservedApi observedApi;
        private AgentConfig.ApiConfig apiConfig;

        private AgentConfig agentConfig;

        private ApiBufferKey apiBufferKey;

        /**
         * Boxed, so each stays null until set; the discovered path sets only
         * payloadCaptureAttempted and leaves the other two null.
         */
        private Boolean payloadCaptureAttempted;
        private Boolean requestPayloadCaptureAttempted;
        private Boolean responsePayloadCaptureAttempted;

        /**
         * In milliseconds, and set only on the registered path after the chain completes
         * successfully.
         */
        private Long latency;
    }

    @Override
    public Mono<Void> filter(ServerWebExchange exchange, WebFilterChain chain) {
        // Read once into a local so that a single request sees one config even if an update
        // replaces the field while the request is running.
        AgentConfig agentConfigLocal = agentConfig;
        if(null == agentConfigLocal) {
            return chain.filter(exchange);
        }
        // Sampling requires captureApiSample to be Boolean true; null counts as off.
        if(null != agentConfigLocal.getCaptureApiSample() && agentConfigLocal.getCaptureApiSample()) {
            ObservedApi observedApi;
            try {
                observedApi = getObservedApiFromRequest(exchange.getRequest());
            } catch (IllegalArgumentException e) {
                // A method with no matching constant is passed through unsampled.
                return chain.filter(exchange);
            }

            // Blacklisted endpoints are skipped before any context or buffer key is created.
            if(isBlackListedApi(observedApi, agentConfigLocal)) {
                return chain.filter(exchange);
            }

            RequestResponseContext context = new RequestResponseContext(exchange.getRequest(), exchange.getResponse(), userApplicationName);

            context.setObservedApi(observedApi);
            AgentConfig.ApiConfig apiConfig = getApiConfig(observedApi, agentConfigLocal);

            context.setAgentConfig(agentConfigLocal);

            // A matching registered config takes the registered path with a key built from that
            // config; an unmatched request is keyed from its ObservedApi and takes the discovered
            // path.
            if(null != apiConfig) {
                context.setApiConfig(apiConfig);
                // This sets the correct apiBufferKey that buffers store against
                context.setApiBufferKey(ApiBufferKey.getApiBufferKeyFrom(context.getApiConfig()));
                return apiProcessor.processRegisteredApi(context, exchange, chain);
            } else {
                context.setApiBufferKey(ApiBufferKey.getApiBufferKeyFrom(context.getObservedApi()));
                return apiProcessor.processDiscoveredApi(context, exchange, chain);
            }
        } else {
            return chain.filter(exchange);
        }
    }

    /**
     * Returns true on the first rule that matches. If a rule throws, the error is logged and the
     * request is treated as not blacklisted, even if a later rule would have matched.
     */
    private boolean isBlackListedApi(ObservedApi observedApi, AgentConfig agentConfig) {
        try {
            if (null != agentConfig && null != agentConfig.getBlackListRules()) {
                for (BlackListRule blackListRule : agentConfig.getBlackListRules()) {
                    if (blackListRule.matchesUri(observedApi.getUri(), observedApi.getMethod())) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            // Log and consume
            logger.error("Error MelvinorSpringFilter::isBlackListedApi", e);
        }
        return false;
    }

    /**
     * Scans the registered configs in list order and returns the first one that observedApi
     * matches, so when two configs match, the earlier one wins. Returns null when the list is
     * null, empty or has no match.
     */
    private AgentConfig.ApiConfig getApiConfig(ObservedApi observedApi, AgentConfig agentConfig) {
        /**
         * Logic to send defined API configs
         */
        if(CollectionUtils.isEmpty(agentConfig.getRegisteredApiConfigs())) {
            return null;
        }

        List<AgentConfig.ApiConfig> registeredApis = agentConfig.getRegisteredApiConfigs();
        for (AgentConfig.ApiConfig apiConfig : registeredApis) {
            if(observedApi.matches(apiConfig)) {
                return apiConfig;
            }
        }
        return null;
    }

    /**
     * Uses the raw, still-encoded path. The method string must equal an HttpRequestMethod constant
     * name exactly, or valueOf throws IllegalArgumentException, which filter catches.
     */
    private ObservedApi getObservedApiFromRequest(ServerHttpRequest servletRequest) {
        return new ObservedApi(servletRequest.getURI().getRawPath(),
                HttpRequestMethod.valueOf(servletRequest.getMethodValue()));
    }

    /**
     * The new config applies to requests that read the field after this write.
     */
    @Override
    public void onSuccessfulConfigUpdate(AgentConfig agentConfig) {
        this.agentConfig = agentConfig;
    }

    /**
     * On a failed update, the previous config is discarded and replaced by
     * AgentConfig.noOpAgentConfig.
     */
    @Override
    public void onErroneousConfigUpdate() {
        this.agentConfig = AgentConfig.noOpAgentConfig;
    }


}
