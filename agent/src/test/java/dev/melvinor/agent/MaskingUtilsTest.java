/*
 * Checks getReplacedHeaders. Names match in any case, so "x-api-key" masks "X-Api-KEY". Headers
 * that are not named keep their values, the given map still holds "secret", and a null name list
 * gives a copy equal to the input.
 */
package dev.melvinor.agent;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class MaskingUtilsTest {

    @Test
    void masksNamedHeadersInAnyCaseAndLeavesTheGivenMap() {
        Map<String, String> headers = new HashMap<>(Map.of("Authorization", "secret", "X-Api-KEY", "key", "Accept", "*/*"));

        Map<String, String> replaced = MaskingUtils.getReplacedHeaders(headers, List.of("authorization", "x-api-key"));

        assertThat(replaced).containsEntry("Authorization", "****").containsEntry("X-Api-KEY", "****")
                .containsEntry("Accept", "*/*");
        assertThat(headers).containsEntry("Authorization", "secret");
        assertThat(MaskingUtils.getReplacedHeaders(headers, null)).isEqualTo(headers);
    }
}
