/*
 * Boots a Spring Boot application with the agent's configuration imported. One RouterFunction bean
 * defines the endpoints that requests to the application exercise.
 */
package dev.melvinor.example;

import static org.springframework.web.reactive.function.server.RequestPredicates.GET;
import static org.springframework.web.reactive.function.server.RequestPredicates.POST;
import static org.springframework.web.reactive.function.server.RouterFunctions.route;

import dev.melvinor.agent.MelvinorAgentConfiguration;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerResponse;

/**
 * A WebFlux application with the agent started in it. POST /orders/{id} matches the registered
 * config of stubs/config.json, GET /hello matches none, and GET /health is blacklisted.
 */
@SpringBootApplication
@Import(MelvinorAgentConfiguration.class)
public class ExampleApplication {

    public static void main(String[] args) {
        // Starts the application context, and with it the imported agent configuration.
        SpringApplication.run(ExampleApplication.class, args);
    }

    @Bean
    public RouterFunction<ServerResponse> routes() {
        // The POST route reads the whole body as a string before answering. For example, POST
        // /orders/7 with body "x" answers "order 7: x". The GET routes answer with fixed text. The
        // paths do not overlap, so route order does not matter.
        return route(POST("/orders/{id}"), request -> request.bodyToMono(String.class)
                .flatMap(body -> ServerResponse.ok().bodyValue("order " + request.pathVariable("id") + ": " + body)))
                .andRoute(GET("/hello"), request -> ServerResponse.ok().bodyValue("hello"))
                .andRoute(GET("/health"), request -> ServerResponse.ok().bodyValue("up"));
    }
}
