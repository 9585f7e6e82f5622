/*
 * Pairs a request URI with an HTTP method and tests whether that pair equals the method and URI of
 * a configured API entry.
 */
package dev.melvinor.agent.commons;

import dev.melvinor.common.models.constant.HttpRequestMethod;
import dev.melvinor.common.models.data.AgentConfig;
import dev.melvinor.common.models.data.URI;

public class ObservedApi {

    private final URI uri;
    private final HttpRequestMethod method;

    public ObservedApi(String uriPath, HttpRequestMethod method) {
        this.uri = URI.getNonTemplatedURI(uriPath);
        this.method = method;
    }

    /**
     * Returns false for a null config or a different method, checked by reference before the URI;
     * otherwise the result is URI equals against the config's URI.
     */
    public boolean matches(AgentConfig.ApiConfig apiConfig) {
        if (apiConfig == null) {
            return false;
        }


        // match on method first
        if (this.method != apiConfig.getMethod()) {
            return false;
        }


        return this.uri.equals(apiConfig.getUri());
    }

    /**
     * Stores the given URI unchanged, unlike the path constructor, which builds it through
     * getNonTemplatedURI.
     */
    public ObservedApi(URI uri, HttpRequestMethod method) {
        this.uri = uri;
        this.method = method;
    }

    public URI getUri() {
        return uri;
    }

    public HttpRequestMethod getMethod() {
        return method;
    }
}
