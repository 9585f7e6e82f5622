package dev.melvinor.common.models.constant;

/**
 * HTTP methods under the upper-case names that requests carry, so that valueOf can read them.
 */
public enum HttpRequestMethod {
    /**
     * valueOf throws for a name not listed here, such as PROPFIND.
     */
    GET,
    HEAD,
    POST,
    PUT,
    PATCH,
    DELETE,
    OPTIONS,
    TRACE
}
