/*
 * Each test sends one request through the real filter and then reads the buffer managers' current
 * workers with getSamples(), which copies without clearing, to see which buffer got the sample and
 * what it holds. No sync runs during a test, because the sync interval is an hour. The cases cover
 * a registered API with and without request capture, an unregistered API, a blacklisted path, an
 * unknown method and a failing handler.
 */
package dev.melvinor.agent;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.web.reactive.function.server.RequestPredicates.GET;
import static org.springframework.web.reactive.function.server.RequestPredicates.POST;
import static org.springframework.web.reactive.function.server.RequestPredicates.PUT;
import static org.springframework.web.reactive.function.server.RouterFunctions.route;

import com.fasterxml.jackson.databind.ObjectMapper;
import dev.melvinor.agent.buffer.DiscoveredApiBufferManager;
import dev.melvinor.agent.buffer.RegisteredApiBufferManager;
import dev.melvinor.agent.config.SimpleConfigManager;
import dev.melvinor.common.models.constant.HttpRequestMethod;
import dev.melvinor.common.models.data.APISample;
import dev.melvinor.common.models.data.AgentConfig;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpStatus;
import org.springframework.mock.http.server.reactive.MockServerHttpRequest;
import org.springframework.mock.web.server.MockServerWebExchange;
import org.springframework.test.web.reactive.server.WebTestClient;
import org.springframework.web.reactive.function.server.ServerResponse;

import reactor.core.publisher.Mono;

/**
 * The filter, processor and buffer managers joined as the agent's start joins them, in front of a
 * small WebFlux application.
 */
class MelvinorSpringFilterTest {

    /**
     * POST /users/{id} captures both bodies because its flags are absent. The PUT entry turns off
     * request capture only. GET /fail is registered so that a failing handler is sampled into the
     * registered buffer. The /health rule has no method, so it holds for every method.
     */
    static final String CONFIG = "{\"captureApiSample\":true,\"configFetchFreqInSec\":60,"
            + "\"registeredApiConfigs\":[{\"uri\":\"/users/{id}\",\"method\":\"POST\"},"
            + "{\"uri\":\"/users/{id}\",\"method\":\"PUT\",\"captureSampleRequest\":false},"
            + "{\"uri\":\"/fail\",\"method\":\"GET\"}],"
            + "\"blackListRules\":[{\"uri\":\"/health\"}]}";

    private RegisteredApiBufferManager registeredApiBufferManager;
    private DiscoveredApiBufferManager discoveredApiBufferManager;
    private MelvinorSpringFilter filter;
    private WebTestClient client;

    @BeforeEach
    void setUp() throws Exception {
        SDKLogger logger = new SDKLogger();
        MelvinorHTTPConnection connection = new MelvinorHTTPConnection("http://127.0.0.1:9", "shop", "agent-1");
        // With a 3600-second sync, samples stay in the current worker for the test to read. Ten
        // per key is more than any test sends.
        registeredApiBufferManager = new RegisteredApiBufferManager(connection, 10, 3600, logger);
        discoveredApiBufferManager = new DiscoveredApiBufferManager(connection, 10, 3600, logger);
        // Must run before any request, because getWorker() returns null until init().
        registeredApiBufferManager.init();
        discoveredApiBufferManager.init();
        MelvinorApiProcessor processor = new MelvinorApiProcessor(registeredApiBufferManager,
                discoveredApiBufferManager, List.of("authorization"), logger);
        // The config manager's own init() is not called here; the config comes from
        // onSuccessfulConfigUpdate below.
        filter = new MelvinorSpringFilter(new SimpleConfigManager("http://127.0.0.1:9",
                "shop", "agent-1", connection, logger), processor, "shop", logger);
        filter.init();
        // Parses CONFIG with Jackson, so each uri string becomes a URI through its @JsonCreator
        // constructor.
        filter.onSuccessfulConfigUpdate(new ObjectMapper().readValue(CONFIG, AgentConfig.class));

        // The POST/PUT handler reads the request body, which lets the request wrapper copy it, and
        // answers "saved <body>" with an X-Reply header, so both bodies and the response headers
        // can be checked. /fail fails with an error and writes no response of its own.
        client = WebTestClient.bindToRouterFunction(
                route(POST("/users/{id}").or(PUT("/users/{id}")), request -> request.bodyToMono(String.class)
                        .flatMap(body -> ServerResponse.ok().header("X-Reply", "yes").bodyValue("saved " + body)))
                        .andRoute(GET("/things"), request -> ServerResponse.ok().bodyValue("things"))
                        .andRoute(GET("/health"), request -> ServerResponse.ok().bodyValue("up"))
                        .andRoute(GET("/fail"), request -> Mono.error(new IllegalStateException("boom"))))
                .webFilter(filter).build();
    }

    @AfterEach
    void tearDown() {
        // Stops each manager's scheduler thread, so no thread outlives the test.
        registeredApiBufferManager.shutdown();
        discoveredApiBufferManager.shutdown();
    }

    @Test
    void registeredApiIsSampledWithBodiesAndAnswersUnchanged() {
        // One request carries a repeated query name and an Authorization header. Its response must
        // still arrive unchanged, which shows the wrappers pass both bodies through.
        client.post().uri("/users/42?ref=a&ref=b").header("Authorization", "secret").bodyValue("alice")
                .exchange().expectStatus().isOk().expectHeader().valueEquals("X-Reply", "yes")
                .expectBody(String.class).isEqualTo("saved alice");
        client.put().uri("/users/7").bodyValue("bob").exchange().expectBody(String.class).isEqualTo("saved bob");

        // Both requests match registered configs, so the registered worker holds 2 samples.
        List<APISample> samples = registeredApiBufferManager.getWorker().getSamples();
        assertThat(samples).hasSize(2);
        APISample post = samples.stream().filter(s -> s.getMethod() == HttpRequestMethod.POST).findFirst().get();
        assertThat(post.getRawUri()).isEqualTo("/users/42");
        assertThat(post.getApplicationName()).isEqualTo("shop");
        assertThat(post.getRequestPayload()).isEqualTo("alice");
        assertThat(post.getResponsePayload()).isEqualTo("saved alice");
        // Only the sample's copy is masked; the lower-case name "authorization" matches the header
        // "Authorization".
        assertThat(post.getRequestHeaders()).containsEntry("Authorization", "****");
        assertThat(post.getResponseHeaders()).containsEntry("X-Reply", "yes");
        assertThat(post.getParameters().get("ref")).containsExactly("a", "b");
        assertThat(post.getStatusCode()).isEqualTo(200);
        assertThat(post.getLatency()).isNotNull();
        APISample put = samples.stream().filter(s -> s.getMethod() == HttpRequestMethod.PUT).findFirst().get();
        // The PUT config sets captureSampleRequest to false, so the request payload is null, while
        // the response payload, which has no flag set, is kept.
        assertThat(put.getRequestPayload()).isNull();
        assertThat(put.getResponsePayload()).isEqualTo("saved bob");
        // Neither registered request produces a sample in the discovered buffer.
        assertThat(discoveredApiBufferManager.getWorker().getSamples()).isEmpty();
    }

    @Test
    void otherApiIsSampledWithoutBodies() {
        client.get().uri("/things?q=1").header("Accept", "text/plain").exchange()
                .expectBody(String.class).isEqualTo("things");

        // /things matches no registered config, so its sample goes to the discovered buffer. It
        // keeps the method, path, parameters, headers and status, but no bodies.
        List<APISample> samples = discoveredApiBufferManager.getWorker().getSamples();
        assertThat(samples).hasSize(1);
        APISample sample = samples.get(0);
        assertThat(sample.getMethod()).isEqualTo(HttpRequestMethod.GET);
        assertThat(sample.getRawUri()).isEqualTo("/things");
        assertThat(sample.getParameters().get("q")).containsExactly("1");
        assertThat(sample.getRequestHeaders()).containsEntry("Accept", "text/plain");
        assertThat(sample.getStatusCode()).isEqualTo(200);
        assertThat(sample.getRequestPayload()).isNull();
        assertThat(sample.getResponsePayload()).isNull();
        assertThat(registeredApiBufferManager.getWorker().getSamples()).isEmpty();
    }

    @Test
    void blackListedApiIsPassedThroughUnsampled() {
        // /health matches the method-less blacklist rule, so the response still comes through
        // while neither buffer gets a sample.
        client.get().uri("/health").exchange().expectBody(String.class).isEqualTo("up");

        assertThat(registeredApiBufferManager.getWorker().getSamples()).isEmpty();
        assertThat(discoveredApiBufferManager.getWorker().getSamples()).isEmpty();
    }

    @Test
    void requestWithUnknownMethodIsPassedThroughUnsampled() {
        // PROPFIND has no HttpRequestMethod constant. The filter must still call the chain, which
        // the 405 below proves, and it must record nothing.
        MockServerWebExchange exchange = MockServerWebExchange.from(MockServerHttpRequest.method("PROPFIND", "/things"));
        // The chain is a lambda that only sets a status, so no router is needed.
        filter.filter(exchange, passed -> {
            passed.getResponse().setStatusCode(HttpStatus.METHOD_NOT_ALLOWED);
            return Mono.empty();
        }).block();

        assertThat(exchange.getResponse().getStatusCode()).isEqualTo(HttpStatus.METHOD_NOT_ALLOWED);
        assertThat(registeredApiBufferManager.getWorker().getSamples()).isEmpty();
        assertThat(discoveredApiBufferManager.getWorker().getSamples()).isEmpty();
    }

    @Test
    void failingHandlerGivesSampleWithStatus500AndMessage() {
        // The handler's IllegalStateException reaches the client as a 5xx status.
        client.get().uri("/fail").exchange().expectStatus().is5xxServerError();

        List<APISample> samples = registeredApiBufferManager.getWorker().getSamples();
        assertThat(samples).hasSize(1);
        // The sample records 500 even though the handler set no status, and it keeps the exception
        // message "boom".
        assertThat(samples.get(0).getStatusCode()).isEqualTo(500);
        assertThat(samples.get(0).getUncaughtExceptionMessage()).contains("boom");
    }
}
