/*
 * Bound from JSON by Jackson, as the tests do with ObjectMapper.readValue. Every field is a
 * wrapper or a list and stays null when the JSON leaves it out, so AgentConfigUtils.isConfigValid
 * checks for null before use. Registered API entries and blacklist rules both match on a URI that
 * may hold templates such as /users/{id}.
 */
package dev.melvinor.common.models.data;

import dev.melvinor.common.models.constant.HttpRequestMethod;

import java.util.Collections;
import java.util.List;

/**
 * The agent's config as the control tower sends it.
 */
public class AgentConfig {

    /**
     * Samples nothing. The filter falls back to it when no valid config can be had.
     */
    public static final AgentConfig noOpAgentConfig = new AgentConfig();

    static {
        noOpAgentConfig.setCaptureApiSample(false);
        // A 60-second interval passes isConfigValid's positive-interval check, and the empty lists
        // pass its loops, so this fallback is itself a valid config.
        noOpAgentConfig.setConfigFetchFreqInSec(60);
        // Collections.emptyList() is immutable, and this instance is shared, so adding to these
        // lists throws UnsupportedOperationException.
        noOpAgentConfig.setBlackListRules(Collections.emptyList());
        noOpAgentConfig.setRegisteredApiConfigs(Collections.emptyList());
    }

    /**
     * Boolean rather than boolean, so JSON without this field leaves it null instead of false.
     */
    private Boolean captureApiSample;
    /**
     * Must be present and above zero, or isConfigValid rejects the whole config.
     */
    private Integer configFetchFreqInSec;
    private List<BlackListRule> blackListRules;
    private List<ApiConfig> registeredApiConfigs;

    /**
     * An API whose samples carry bodies and latency. A null capture flag means capture.
     */
    public static class ApiConfig {

        /**
         * Compared with a request's path through URI.equals, so /users/{id} matches both /users/42
         * and /users/7.
         */
        private URI uri;
        private HttpRequestMethod method;
        /**
         * In the filter test the PUT entry sets this to false. Its sample then has no request
         * payload, but the response payload is still kept.
         */
        private Boolean captureSampleRequest;
        private Boolean captureSampleResponse;

        public URI getUri() {
            return uri;
        }

        public void setUri(URI uri) {
            this.uri = uri;
        }

        public HttpRequestMethod getMethod() {
            return method;
        }

        public void setMethod(HttpRequestMethod method) {
            this.method = method;
        }

        public Boolean getCaptureSampleRequest() {
            return captureSampleRequest;
        }

        public void setCaptureSampleRequest(Boolean captureSampleRequest) {
            this.captureSampleRequest = captureSampleRequest;
        }

        public Boolean getCaptureSampleResponse() {
            return captureSampleResponse;
        }

        public void setCaptureSampleResponse(Boolean captureSampleResponse) {
            this.captureSampleResponse = captureSampleResponse;
        }
    }

    public Boolean getCaptureApiSample() {
        return captureApiSample;
    }

    public void setCaptureApiSample(Boolean captureApiSample) {
        this.captureApiSample = captureApiSample;
    }

    public Integer getConfigFetchFreqInSec() {
        return configFetchFreqInSec;
    }

    public void setConfigFetchFreqInSec(Integer configFetchFreqInSec) {
        this.configFetchFreqInSec = configFetchFreqInSec;
    }

    public List<BlackListRule> getBlackListRules() {
        return blackListRules;
    }

    public void setBlackListRules(List<BlackListRule> blackListRules) {
        this.blackListRules = blackListRules;
    }

    public List<ApiConfig> getRegisteredApiConfigs() {
        return registeredApiConfigs;
    }

    public void setRegisteredApiConfigs(List<ApiConfig> registeredApiConfigs) {
        this.registeredApiConfigs = registeredApiConfigs;
    }
}
