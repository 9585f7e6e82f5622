/*
 * A plain bean that the connection's RestTemplate turns into JSON when samples are posted. Its
 * JSON names follow the getters, for example "rawUri", "applicationName" and "responsePayload", as
 * the configuration test checks in the received batch. Wrapper types let an unset value go out as
 * null. port is a primitive and defaults to 0.
 */
package dev.melvinor.common.models.data;

import dev.melvinor.common.models.constant.HttpRequestMethod;

import java.util.Map;

/**
 * One sampled call of an API, as it is sent to the control tower. Fields that a path does not fill
 * stay null.
 */
public class APISample {

    private String applicationName;
    private HttpRequestMethod method;
    /**
     * Holds the path only. For a request to /users/42?ref=a&ref=b the filter test expects
     * "/users/42", and the query goes into parameters.
     */
    private String rawUri;
    /**
     * Every value of a repeated name is kept, for example ref -> [a, b].
     */
    private Map<String, String[]> parameters;
    /**
     * One string per header name. Named headers are masked in this copy, for example Authorization
     * -> ****, while the request itself is untouched.
     */
    private Map<String, String> requestHeaders;
    private Map<String, String> responseHeaders;
    /**
     * A Long, so it stays null when latency is not measured; the filter test only checks that it
     * is set for a registered API.
     */
    private Long latency;
    private String hostName;
    /**
     * As a primitive it carries 0, not null, when it is never set.
     */
    private int port;
    private String scheme;
    /**
     * When the handler fails with an exception, the filter test expects 500 here together with the
     * exception message below.
     */
    private Integer statusCode;
    /**
     * Null when the body is not captured. The tests show this for a discovered API and for a
     * registered API whose captureSampleRequest is false.
     */
    private String requestPayload;
    private String responsePayload;
    private String uncaughtExceptionMessage;
    /**
     * The three capture flags are Boolean, so "never set" (null) can be told apart from false.
     */
    private Boolean payloadCaptureAttempted;
    private Boolean requestPayloadCaptureAttempted;
    private Boolean responsePayloadCaptureAttempted;

    public String getApplicationName() {
        return applicationName;
    }

    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

    public HttpRequestMethod getMethod() {
        return method;
    }

    public void setMethod(HttpRequestMethod method) {
        this.method = method;
    }

    public String getRawUri() {
        return rawUri;
    }

    public void setRawUri(String rawUri) {
        this.rawUri = rawUri;
    }

    public Map<String, String[]> getParameters() {
        return parameters;
    }

    public void setParameters(Map<String, String[]> parameters) {
        this.parameters = parameters;
    }

    public Map<String, String> getRequestHeaders() {
        return requestHeaders;
    }

    public void setRequestHeaders(Map<String, String> requestHeaders) {
        this.requestHeaders = requestHeaders;
    }

    public Map<String, String> getResponseHeaders() {
        return responseHeaders;
    }

    public void setResponseHeaders(Map<String, String> responseHeaders) {
        this.responseHeaders = responseHeaders;
    }

    public Long getLatency() {
        return latency;
    }

    public void setLatency(Long latency) {
        this.latency = latency;
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getScheme() {
        return scheme;
    }

    public void setScheme(String scheme) {
        this.scheme = scheme;
    }

    public Integer getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(Integer statusCode) {
        this.statusCode = statusCode;
    }

    public String getRequestPayload() {
        return requestPayload;
    }

    public void setRequestPayload(String requestPayload) {
        this.requestPayload = requestPayload;
    }

    public String getResponsePayload() {
        return responsePayload;
    }

    public void setResponsePayload(String responsePayload) {
        this.responsePayload = responsePayload;
    }

    public String getUncaughtExceptionMessage() {
        return uncaughtExceptionMessage;
    }

    public void setUncaughtExceptionMessage(String uncaughtExceptionMessage) {
        this.uncaughtExceptionMessage = uncaughtExceptionMessage;
    }

    public Boolean getPayloadCaptureAttempted() {
        return payloadCaptureAttempted;
    }

    public void setPayloadCaptureAttempted(Boolean payloadCaptureAttempted) {
        this.payloadCaptureAttempted = payloadCaptureAttempted;
    }

    public Boolean getRequestPayloadCaptureAttempted() {
        return requestPayloadCaptureAttempted;
    }

    public void setRequestPayloadCaptureAttempted(Boolean requestPayloadCaptureAttempted) {
        this.requestPayloadCaptureAttempted = requestPayloadCaptureAttempted;
    }

    public Boolean getResponsePayloadCaptureAttempted() {
        return responsePayloadCaptureAttempted;
    }

    public void setResponsePayloadCaptureAttempted(Boolean responsePayloadCaptureAttempted) {
        this.responsePayloadCaptureAttempted = responsePayloadCaptureAttempted;
    }
}
