/*
 * Parses JSON into AgentConfig and records which configs isConfigValid accepts and which it
 * refuses.
 */
package dev.melvinor.agent.config;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.ObjectMapper;
import dev.melvinor.common.models.data.AgentConfig;

import org.junit.jupiter.api.Test;

class AgentConfigUtilsTest {

    private static boolean isValid(String json) throws Exception {
        return AgentConfigUtils.isConfigValid(new ObjectMapper().readValue(json, AgentConfig.class));
    }

    @Test
    void refusesConfigsTheAgentCannotRunOn() throws Exception {
        // A blacklist rule with only a uri is accepted, so a method is optional there, while a
        // registered config needs both uri and method.
        assertThat(isValid("{\"configFetchFreqInSec\":30,\"registeredApiConfigs\":[{\"uri\":\"/a\",\"method\":\"GET\"}],"
                + "\"blackListRules\":[{\"uri\":\"/b\"}]}")).isTrue();
        // An empty object is refused, as is a negative fetch frequency.
        assertThat(isValid("{}")).isFalse();
        assertThat(isValid("{\"configFetchFreqInSec\":-1}")).isFalse();
        assertThat(isValid("{\"configFetchFreqInSec\":30,\"registeredApiConfigs\":[{\"uri\":\"/a\"}]}")).isFalse();
        assertThat(isValid("{\"configFetchFreqInSec\":30,\"registeredApiConfigs\":[{\"method\":\"GET\"}]}")).isFalse();
        assertThat(isValid("{\"configFetchFreqInSec\":30,\"blackListRules\":[{\"method\":\"GET\"}]}")).isFalse();
    }
}
