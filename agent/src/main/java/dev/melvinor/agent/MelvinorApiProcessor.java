/*
 * Samples HTTP traffic passing through a reactive Spring web filter chain and hands each sample to
 * a buffer worker. The filter sends endpoints that have a registered config to
 * processRegisteredApi and all others to processDiscoveredApi. Both methods ask the matching
 * worker whether this buffer key can take a sample, run the chain, and then call tryOffering when
 * the chain completes or fails. Only the registered path may wrap the request and response in
 * content-caching wrappers and record latency. tryOffering builds an APISample from the
 * RequestResponseContext, which carries the wrappers, flags and latency set during these steps.
 */
package dev.melvinor.agent;

import dev.melvinor.agent.MelvinorSpringFilter.RequestResponseContext;
import dev.melvinor.agent.buffer.ApiBufferKey;
import dev.melvinor.agent.buffer.BufferManagerWorker;
import dev.melvinor.agent.buffer.DiscoveredApiBufferManager;
import dev.melvinor.agent.buffer.RegisteredApiBufferManager;
import dev.melvinor.agent.commons.ContentCachingRequestWrapper;
import dev.melvinor.agent.commons.ContentCachingResponseWrapper;
import dev.melvinor.agent.commons.PayloadCaptureExchange;
import dev.melvinor.common.models.data.APISample;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.http.HttpHeaders;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.http.server.reactive.ServerHttpResponse;
import org.springframework.util.MultiValueMap;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.server.WebFilterChain;

import reactor.core.publisher.Mono;

public class MelvinorApiProcessor {

    /**
     * Source of the worker for registered endpoints; getWorker is called on every request, and a
     * null worker turns sampling off for that request.
     */
    private final RegisteredApiBufferManager registeredApiBufferManager;
    private final DiscoveredApiBufferManager discoveredApiBufferManager;

    /**
     * Header names passed to MaskingUtils for both the request headers and the response headers of
     * every sample.
     */
    private final List<String> maskHeaders;

    private final SDKLogger logger;

    /**
     * Discovered endpoints get no payload wrappers and no latency. The chain runs on the original
     * exchange, and the sample is built after it finishes. When canOffer is false, the chain runs
     * with no hooks at all.
     */
    public Mono<Void> processDiscoveredApi(RequestResponseContext context, ServerWebExchange exchange, WebFilterChain chain) {

        BufferManagerWorker<ApiBufferKey> worker = discoveredApiBufferManager.getWorker();
        if(null == worker) {
            logger.error("BufferManagerWorker is NULL inside RegisteredApiProcessor");
            return chain.filter(exchange);
        }
        boolean canOffer = worker.canOffer(context.getApiBufferKey());
        if(canOffer) {
            // Marks the sample as having no payload capture; the per-direction flags are never set
            // here and reach the sample as null.
            context.setPayloadCaptureAttempted(false);
            // doOnSuccess fires when the chain completes and doOnError fires on failure; the error
            // itself still propagates to the caller.
            return chain.filter(exchange)
                    .doOnSuccess(unused -> tryOffering(context, null, worker))
                    .doOnError(throwable -> tryOffering(context, throwable, worker));

        }
        return chain.filter(exchange);
    }

    /**
     * Registered endpoints may capture bodies. When the worker accepts this key, the request and
     * the response are each wrapped in a caching wrapper unless the endpoint config turns that
     * side off. The time from this call until the chain completes is stored as latency.
     */
    public Mono<Void> processRegisteredApi(RequestResponseContext context, ServerWebExchange exchange, WebFilterChain chain) {

        BufferManagerWorker<ApiBufferKey> worker = registeredApiBufferManager.getWorker();
        if(null == worker) {
            logger.error("BufferManagerWorker is NULL inside RegisteredApiProcessor");
            return chain.filter(exchange);
        }

        boolean canOffer = worker.canOffer(context.getApiBufferKey());

        // Set even when canOffer is false, although in that case no sample is offered.
        context.setPayloadCaptureAttempted(true);

        boolean requestPayloadCaptureAttempted = false;
        boolean responsePayloadCaptureAttempted = false;

        ServerHttpRequest servletRequest = context.getServletRequest();
        ServerHttpResponse servletResponse = context.getServletResponse();


        // Wrappers are created only when a sample can be taken, so requests the worker does not
        // accept run on the unwrapped request and response.
        if(canOffer) {
            requestPayloadCaptureAttempted = shouldCaptureRequest(context);
            if(requestPayloadCaptureAttempted) {
                ContentCachingRequestWrapper contentCachingRequestWrapper
                        = new ContentCachingRequestWrapper(context.getServletRequest());
                servletRequest = contentCachingRequestWrapper;
                // Stored on the context so that getBufferEntryForApiSample can later read the full
                // body and headers from the wrapper.
                context.setCachedRequest(contentCachingRequestWrapper);
            }
            responsePayloadCaptureAttempted = shouldCaptureResponse(context);
            if(responsePayloadCaptureAttempted) {
                ContentCachingResponseWrapper contentCachingResponseWrapper
                        = new ContentCachingResponseWrapper(context.getServletResponse());
                servletResponse = contentCachingResponseWrapper;
                context.setCachedResponse(contentCachingResponseWrapper);
            }

            context.setRequestPayloadCaptureAttempted(requestPayloadCaptureAttempted);
            context.setResponsePayloadCaptureAttempted(responsePayloadCaptureAttempted);
        }

        // Combines the exchange with servletRequest and servletResponse, which are the wrappers
        // when they were created and the originals otherwise.
        PayloadCaptureExchange payloadCaptureExchange =
                new PayloadCaptureExchange(exchange, servletRequest, servletResponse);
        long startTime = 0l;
        if(canOffer) {
            startTime = System.currentTimeMillis();
        }
        // Copied into an effectively final variable because the lambda below captures it. Example:
        // a start of 1000 ms and completion at 1250 ms give a latency of 250.
        long finalStartTime = startTime;
        return chain.filter(payloadCaptureExchange)
                .doOnSuccess(se -> {
                    if(canOffer) {
                        context.setLatency(System.currentTimeMillis() - finalStartTime);
                        tryOffering(context, null, worker);
                    }
                })
                .doOnError(throwable -> {
                    // No latency is recorded on the error path, so such samples carry a null
                    // latency and a status of 500.
                    if(canOffer) {
                        tryOffering(context, throwable, worker);
                    }
                });
    }

    /**
     * Called from the reactive callbacks. Any exception from building or offering the sample is
     * caught here and is not passed back into the chain's signals.
     */
    private void tryOffering(RequestResponseContext context, Throwable throwable,
                             BufferManagerWorker<ApiBufferKey> worker) {
        try {
            APISample apiSample = getBufferEntryForApiSample(context, throwable);
            if (null != apiSample) {
                worker.offer(context.getApiBufferKey(), apiSample);
            }
        } catch (Exception e) {
            // Do nothing
        }
    }

    /**
     * Capture is on by default, and only an explicit Boolean false in the endpoint config turns it
     * off. A missing config or a null flag gives true; false gives false.
     */
    private boolean shouldCaptureRequest(RequestResponseContext context) {
        if(null != context.getApiConfig() && null != context.getApiConfig().getCaptureSampleRequest()
                && !context.getApiConfig().getCaptureSampleRequest()) {
            return false;
        }
        return true;
    }

    /**
     * Applies the same rule as shouldCaptureRequest to the response flag.
     */
    private boolean shouldCaptureResponse(RequestResponseContext context) {
        if(null != context.getApiConfig() && null != context.getApiConfig().getCaptureSampleResponse()
                && !context.getApiConfig().getCaptureSampleResponse()) {
            return false;
        }
        return true;
    }

    /**
     * Fills the sample one field at a time from the context. If any step throws, the error is
     * logged and the sample is returned with only the fields set before the failure, so it is
     * still offered.
     */
    private APISample getBufferEntryForApiSample(RequestResponseContext context, Throwable exception) {
        APISample apiSample = new APISample();
        apiSample.setApplicationName(context.getApplicationName());
        try {
            // Registered endpoints report the method from their config; discovered ones report the
            // method parsed from the request.
            if(null != context.getApiConfig()) {
                apiSample.setMethod(context.getApiConfig().getMethod());
            } else {
                apiSample.setMethod(context.getObservedApi().getMethod());
            }
            apiSample.setRawUri(context.getObservedApi().getUri().getUriPath());
            apiSample.setParameters(getParameters(context.getServletRequest()));

            // Headers come from the caching wrappers when they exist and are reduced to one value
            // per name before the maskHeaders list is applied.
            apiSample.setRequestHeaders(MaskingUtils.getReplacedHeaders(
                        getRequestHeaders(context), maskHeaders));
            apiSample.setResponseHeaders(MaskingUtils.getReplacedHeaders(
                    getResponseHeaders(context), maskHeaders));
            apiSample.setLatency(context.getLatency());
            // Host, port and scheme come from the request's java.net.URI, whose getPort returns -1
            // when the URI has no explicit port.
            apiSample.setHostName(context.getServletRequest().getURI().getHost());
            apiSample.setPort(context.getServletRequest().getURI().getPort());
            apiSample.setScheme(context.getServletRequest().getURI().getScheme());

            // Present only on the registered path when request capture was on; otherwise the
            // request payload is left unset.
            if(null != context.getCachedRequest()) {
                apiSample.setRequestPayload(context.getCachedRequest().getFullBody());
            }

            if(null != context.getServletResponse() && null != context.getServletResponse().getRawStatusCode()) {
                apiSample.setStatusCode(context.getServletResponse().getRawStatusCode());
            }
            // On error the response body is not read. The message comes from the cause when there
            // is one, otherwise from the throwable's toString, and the status is forced to 500,
            // overriding any code read above.
            if(null == exception) {
                if(null != context.getCachedResponse()) {
                    apiSample.setResponsePayload(context.getCachedResponse().getFullBody());
                }
            } else {
                if(null != exception.getCause()) {
                    apiSample.setUncaughtExceptionMessage(exception.getCause().getMessage());
                } else {
                    apiSample.setUncaughtExceptionMessage(exception.toString());
                }
                apiSample.setStatusCode(500);
            }

            // These flags are null for discovered endpoints, which never set the two per-direction
            // flags.
            apiSample.setRequestPayloadCaptureAttempted(context.getRequestPayloadCaptureAttempted());
            apiSample.setResponsePayloadCaptureAttempted(context.getResponsePayloadCaptureAttempted());
            apiSample.setPayloadCaptureAttempted(context.getPayloadCaptureAttempted());
        } catch (Exception e) {
            logger.error("Error create bufferEntry for API", e);
        }
        return apiSample;
    }

    /**
     * Uses the caching wrapper in place of the raw request when one exists and keeps only the
     * first value of each header. For example, Accept with values a and b becomes Accept=a. A
     * header with an empty value list is dropped.
     */
    private Map<String, String> getRequestHeaders(RequestResponseContext context) {

        ServerHttpRequest serverHttpRequest = null;
        if (null != context.getCachedRequest()){
            serverHttpRequest = context.getCachedRequest();
        } else {
            serverHttpRequest = context.getServletRequest();
        }

        if(null == serverHttpRequest) {
            return new HashMap<>();
        }

        final HttpHeaders httpHeaders = serverHttpRequest.getHeaders();
        final Map<String, String> headerMap = new HashMap<>();
        for (final String headerName : httpHeaders.keySet()) {
            final List<String> headerValues = httpHeaders.get(headerName);

            if (null != headerValues && headerValues.size() > 0) {
                headerMap.put(headerName, headerValues.get(0));
            }
        }
        return headerMap;
    }

    /**
     * Does the same as getRequestHeaders for the response, using the caching response wrapper when
     * one exists.
     */
    private Map<String, String> getResponseHeaders(RequestResponseContext context) {

        ServerHttpResponse serverHttpResponse = null;
        if (null != context.getCachedResponse()){
            serverHttpResponse = context.getCachedResponse();
        } else {
            serverHttpResponse = context.getServletResponse();
        }

        if(null == serverHttpResponse) {
            return new HashMap<>();
        }


        final HttpHeaders httpHeaders = serverHttpResponse.getHeaders();
        final Map<String, String> headerMap = new HashMap<>();
        for (final String headerName : httpHeaders.keySet()) {
            final List<String> headerValues = httpHeaders.get(headerName);

            if (null != headerValues && headerValues.size() > 0) {
                headerMap.put(headerName, headerValues.get(0));
            }
        }
        return headerMap;
    }

    /**
     * Copies every query parameter with all of its values; for example, ?a=1&a=2&b=3 gives a=[1,2]
     * and b=[3].
     */
    private Map<String, String[]> getParameters(ServerHttpRequest servletRequest) {

        MultiValueMap<String, String> servletParameterMap = servletRequest.getQueryParams();
        Map<String, String[]> parameterMap = new HashMap<>();
        for (String key : servletParameterMap.keySet()) {
            parameterMap.put(key, servletParameterMap.get(key).toArray(new String[0]));
        }
        return parameterMap;
    }

    public MelvinorApiProcessor(RegisteredApiBufferManager registeredApiBufferManager, DiscoveredApiBufferManager discoveredApiBufferManager, List<String> maskHeaders, SDKLogger logger) {
        this.registeredApiBufferManager = registeredApiBufferManager;
        this.discoveredApiBufferManager = discoveredApiBufferManager;
        this.maskHeaders = maskHeaders;
        this.logger = logger;
    }
}
