/*
 * Turns a registered config or an observed request into the key that buffers count samples under.
 * Two keys are equal when the methods match and the URIs are equal by URI's template-aware rule.
 */
package dev.melvinor.agent.buffer;

import dev.melvinor.agent.commons.ObservedApi;
import dev.melvinor.common.models.constant.HttpRequestMethod;
import dev.melvinor.common.models.data.AgentConfig;
import dev.melvinor.common.models.data.URI;

import java.util.Objects;

/**
 * The API that buffers keep samples against: a method and a URI.
 */
public class ApiBufferKey {

    private final HttpRequestMethod method;
    private final URI uri;

    private ApiBufferKey(HttpRequestMethod method, URI uri) {
        this.method = method;
        this.uri = uri;
    }

    public static ApiBufferKey getApiBufferKeyFrom(AgentConfig.ApiConfig apiConfig) {
        return new ApiBufferKey(apiConfig.getMethod(), apiConfig.getUri());
    }

    public static ApiBufferKey getApiBufferKeyFrom(ObservedApi observedApi) {
        return new ApiBufferKey(observedApi.getMethod(), observedApi.getUri());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ApiBufferKey)) {
            return false;
        }
        ApiBufferKey that = (ApiBufferKey) o;
        // URI.equals lets {id} match any one segment, so a key from POST /users/{id} equals one
        // from POST /users/42.
        return method == that.method && Objects.equals(uri, that.uri);
    }

    @Override
    public int hashCode() {
        // URI hashes only its segment count, so a templated path and a concrete path of the same
        // length fall in the same bucket and can meet in equals.
        return Objects.hash(method, uri);
    }
}
