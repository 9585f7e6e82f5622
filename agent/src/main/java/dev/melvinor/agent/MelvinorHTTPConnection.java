package dev.melvinor.agent;

import dev.melvinor.agent.commons.SimpleSuccessResponse;
import dev.melvinor.common.models.data.APISample;
import dev.melvinor.common.models.data.AgentConfig;

import java.util.List;

import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Client of the control tower. Its calls block, so they run on the agent's own threads only.
 */
public class MelvinorHTTPConnection {

    private final String ctUrl;
    private final String userApplicationName;
    private final String agentId;
    /**
     * One client with default settings serves both calls.
     */
    private final RestTemplate restTemplate = new RestTemplate();

    public MelvinorHTTPConnection(String ctUrl, String userApplicationName, String agentId) {
        this.ctUrl = ctUrl;
        this.userApplicationName = userApplicationName;
        this.agentId = agentId;
    }

    /**
     * GETs this agent's config; a status other than 2xx throws.
     */
    public AgentConfig getSDKConfig() {
        // An empty response body gives null.
        return restTemplate.getForObject(getUrl("/config"), AgentConfig.class);
    }

    /**
     * POSTs the samples as a JSON list; a status other than 2xx throws.
     */
    public SimpleSuccessResponse sendSamples(List<APISample> samples) {
        return restTemplate.postForObject(getUrl("/samples"), samples, SimpleSuccessResponse.class);
    }

    /**
     * Builds <ct-url><path>?appName=...&agentId=..., percent-encoding the values. A ctUrl that is
     * not an http or https URL throws IllegalArgumentException.
     */
    private java.net.URI getUrl(String path) {
        return UriComponentsBuilder.fromHttpUrl(ctUrl).path(path)
                .queryParam("appName", userApplicationName)
                .queryParam("agentId", agentId)
                .encode().build().toUri();
    }
}
