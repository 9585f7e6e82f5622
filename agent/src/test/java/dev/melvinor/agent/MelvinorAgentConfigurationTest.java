/*
 * Runs MelvinorAgentConfiguration in a bare application context and checks two outcomes. With a
 * URL and a name set, it yields MelvinorSpringFilter, whose buffer managers post masked samples to
 * a local receiver. With an empty URL, it yields MelvinorNoOpFilter. The runner closes the context
 * after each run, which calls destroy() and stops the managers' threads.
 */
package dev.melvinor.agent;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.ObjectMapper;
import dev.melvinor.common.models.data.AgentConfig;

import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.test.web.reactive.server.WebTestClient;
import org.springframework.web.reactive.function.server.RequestPredicates;
import org.springframework.web.reactive.function.server.RouterFunctions;
import org.springframework.web.reactive.function.server.ServerResponse;
import org.springframework.web.server.WebFilter;

class MelvinorAgentConfigurationTest {

    private final ApplicationContextRunner runner = new ApplicationContextRunner()
            .withUserConfiguration(MelvinorAgentConfiguration.class);

    @Test
    void startJoinsFilterToStartedBufferManagers() throws Exception {
        SampleReceiver receiver = new SampleReceiver();
        try {
            runner.withPropertyValues("melvinor.ct-url=" + receiver.getUrl(),
                    "melvinor.application-name=shop", "melvinor.mask-headers=Authorization, X-Key").run(context -> {
                        WebFilter filter = context.getBean(WebFilter.class);
                        assertThat(filter).isInstanceOf(MelvinorSpringFilter.class);
                        ((MelvinorSpringFilter) filter).onSuccessfulConfigUpdate(
                                new ObjectMapper().readValue(MelvinorSpringFilterTest.CONFIG, AgentConfig.class));
                        WebTestClient.bindToRouterFunction(RouterFunctions.route(RequestPredicates.POST("/users/{id}"),
                                        request -> ServerResponse.ok().bodyValue("saved")))
                                .webFilter(filter).build()
                                .post().uri("/users/42").header("X-Key", "secret").bodyValue("alice")
                                .exchange().expectStatus().isOk();

                        // The buffers sync every 5 seconds, so 15 seconds leaves room for the
                        // first window to close and its batch to be posted.
                        String batch = receiver.batches.poll(15, TimeUnit.SECONDS);
                        // X-Key comes out masked because tokenizing trims the space after the
                        // comma in the mask-headers property.
                        assertThat(batch).contains("\"rawUri\":\"/users/42\"", "\"applicationName\":\"shop\"",
                                "\"responsePayload\":\"saved\"", "\"X-Key\":\"****\"");
                    });
        } finally {
            // Stops the receiver even when an assertion fails.
            receiver.server.stop(0);
        }
    }

    @Test
    void emptyControlTowerUrlGivesPassThroughFilter() {
        runner.withPropertyValues("melvinor.ct-url=", "melvinor.application-name=shop")
                .run(context -> assertThat(context.getBean(WebFilter.class)).isInstanceOf(MelvinorNoOpFilter.class));
    }
}
