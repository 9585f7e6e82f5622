/*
 * Wraps a WebFlux exchange so that code further down the chain sees the given request and response
 * objects, while every other exchange call still goes to the wrapped delegate.
 */
package dev.melvinor.agent.commons;

import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.http.server.reactive.ServerHttpResponse;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.server.ServerWebExchangeDecorator;

public class PayloadCaptureExchange extends ServerWebExchangeDecorator {

    private ServerHttpRequest servletRequest;
    private ServerHttpResponse servletResponse;


    /**
     * Both objects are stored as passed, with no null check.
     */
    public PayloadCaptureExchange(ServerWebExchange delegate, ServerHttpRequest servletRequest, ServerHttpResponse servletResponse) {
        super(delegate);
        this.servletRequest = servletRequest;
        this.servletResponse = servletResponse;

    }



    @Override
    public ServerHttpRequest getRequest() {
        // Returning the stored request here is what hides the delegate's own request.
        return servletRequest;
    }

    @Override
    public ServerHttpResponse getResponse() {
        return servletResponse;
    }
}
