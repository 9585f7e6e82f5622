/*
 * Tests templated path matching. A URI with a {name} segment equals any concrete path that differs
 * only in that segment, and a different segment or a different segment count breaks the match.
 * ObservedApi matches an ApiConfig on both method and templated path. A BlackListRule without a
 * method holds for every method.
 */
package dev.melvinor.common.models.data;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.ObjectMapper;
import dev.melvinor.agent.commons.ObservedApi;
import dev.melvinor.common.models.constant.HttpRequestMethod;

import org.junit.jupiter.api.Test;

class MatchingRulesTest {

    private final ObjectMapper objectMapper = new ObjectMapper();

    @Test
    void templateSegmentStandsForAnyOneSegment() {
        URI template = new URI("/users/{id}/orders");
        // Equal hash codes are checked as well, since objects that are equal must share a hash
        // code to find each other as map or set keys.
        assertThat(URI.getNonTemplatedURI("/users/42/orders")).isEqualTo(template).hasSameHashCodeAs(template);
        // The comparison is made in both directions so that equality holds whichever side is the
        // template.
        assertThat(template).isEqualTo(URI.getNonTemplatedURI("/users/42/orders"));
        assertThat(URI.getNonTemplatedURI("/users/42/items")).isNotEqualTo(template);
        // A path one segment shorter, or one longer (next line), does not match, so segment counts
        // must be the same.
        assertThat(URI.getNonTemplatedURI("/users/42")).isNotEqualTo(template);
        assertThat(URI.getNonTemplatedURI("/users/42/orders/1")).isNotEqualTo(template);
    }

    @Test
    void observedApiMatchesConfigOnMethodAndTemplatedPath() throws Exception {
        AgentConfig.ApiConfig apiConfig = objectMapper.readValue(
                "{\"uri\":\"/users/{id}\",\"method\":\"POST\"}", AgentConfig.ApiConfig.class);
        assertThat(new ObservedApi("/users/42", HttpRequestMethod.POST).matches(apiConfig)).isTrue();
        assertThat(new ObservedApi("/users/42", HttpRequestMethod.GET).matches(apiConfig)).isFalse();
        // Serializing the config writes the template text back unchanged.
        assertThat(objectMapper.writeValueAsString(apiConfig)).contains("\"uri\":\"/users/{id}\"");
    }

    @Test
    void blackListRuleWithoutMethodHoldsForEveryMethod() throws Exception {
        BlackListRule anyMethod = objectMapper.readValue("{\"uri\":\"/health/{part}\"}", BlackListRule.class);
        BlackListRule deleteOnly = objectMapper.readValue("{\"uri\":\"/users\",\"method\":\"DELETE\"}", BlackListRule.class);
        // {part} matches "db", and the rule has no method, so POST matches.
        assertThat(anyMethod.matchesUri(URI.getNonTemplatedURI("/health/db"), HttpRequestMethod.POST)).isTrue();
        assertThat(anyMethod.matchesUri(URI.getNonTemplatedURI("/status/db"), HttpRequestMethod.GET)).isFalse();
        assertThat(deleteOnly.matchesUri(URI.getNonTemplatedURI("/users"), HttpRequestMethod.DELETE)).isTrue();
        // Once a method is given, other methods on the same path no longer match.
        assertThat(deleteOnly.matchesUri(URI.getNonTemplatedURI("/users"), HttpRequestMethod.GET)).isFalse();
    }
}
