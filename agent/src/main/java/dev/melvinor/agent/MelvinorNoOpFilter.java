/*
 * Passes every exchange unchanged to the rest of the chain; @Order with no value gives it Spring's
 * lowest precedence.
 */
package dev.melvinor.agent;

import org.springframework.core.annotation.Order;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.server.WebFilter;
import org.springframework.web.server.WebFilterChain;

import reactor.core.publisher.Mono;

@Order
public class MelvinorNoOpFilter implements WebFilter {

    @Override
    public Mono<Void> filter(ServerWebExchange exchange, WebFilterChain chain) {
        return chain.filter(exchange);
    }
}
