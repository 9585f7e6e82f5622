package dev.melvinor.common.models.data;

import dev.melvinor.common.models.constant.HttpRequestMethod;

/**
 * An API that is never sampled. A rule without a method holds for every method.
 */
public class BlackListRule {

    private URI uri;
    private HttpRequestMethod method;

    /**
     * URI equality honours templates, so a rule for /users/{id} matches /users/42. A request with
     * a null method matches only a rule that has no method.
     */
    public boolean matchesUri(URI uri, HttpRequestMethod method) {
        return (null == this.method || this.method == method) && this.uri.equals(uri);
    }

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
}
