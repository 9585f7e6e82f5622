/*
 * Checks that the discovered-API buffer manager has no worker until init() and none after
 * shutdown(). In between, its worker takes samples per key up to a cap, and the test expects the
 * first batch to reach the receiver with the app name and agent id as the query. After the send,
 * the manager holds a new, empty worker.
 */
package dev.melvinor.agent.buffer;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import dev.melvinor.agent.MelvinorHTTPConnection;
import dev.melvinor.agent.SampleReceiver;
import dev.melvinor.agent.SDKLogger;
import dev.melvinor.agent.commons.ObservedApi;
import dev.melvinor.common.models.constant.HttpRequestMethod;
import dev.melvinor.common.models.data.APISample;

import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class ApiBufferManagerTest {

    @Test
    void sendsWorkerSamplesToControlTowerAndStartsAfreshWithLimitPerKey() throws Exception {
        SampleReceiver receiver = new SampleReceiver();
        // With these arguments the worker keeps two samples per key, as the assertions below
        // expect.
        DiscoveredApiBufferManager manager = new DiscoveredApiBufferManager(new MelvinorHTTPConnection(
                receiver.getUrl(), "shop", "agent-1"), 2, 1, new SDKLogger());
        try {
            assertThat(manager.getWorker()).isNull();
            manager.init();
            BufferManagerWorker<ApiBufferKey> worker = manager.getWorker();
            // Paths /users/1 and /users/2 give two different keys, so filling one key leaves the
            // other open.
            ApiBufferKey users = ApiBufferKey.getApiBufferKeyFrom(new ObservedApi("/users/1", HttpRequestMethod.GET));
            ApiBufferKey other = ApiBufferKey.getApiBufferKeyFrom(new ObservedApi("/users/2", HttpRequestMethod.GET));
            for (String uri : new String[] {"/a", "/b", "/c"}) {
                APISample sample = new APISample();
                sample.setRawUri(uri);
                worker.offer(users, sample);
            }
            // The third offer to users found the key full, while the other key still accepts.
            assertThat(worker.canOffer(users)).isFalse();
            assertThat(worker.canOffer(other)).isTrue();

            String batch = receiver.batches.poll(10, TimeUnit.SECONDS);
            assertThat(batch).startsWith("appName=shop&agentId=agent-1 ");
            // The receiver stores the query, a space, then the body. The query holds no space, so
            // the text after the first space is the JSON array of samples.
            JsonNode samples = new ObjectMapper().readTree(batch.substring(batch.indexOf(' ') + 1));
            // Only /a and /b arrive: the third sample was dropped, not swapped for an older one.
            assertThat(samples).extracting(sample -> sample.get("rawUri").asText()).containsExactly("/a", "/b");
            // The sent worker is replaced, and the users count starts again at zero in the new
            // one.
            assertThat(manager.getWorker()).isNotSameAs(worker);
            assertThat(manager.getWorker().canOffer(users)).isTrue();
        } finally {
            manager.shutdown();
            receiver.server.stop(0);
        }
        assertThat(manager.getWorker()).isNull();
    }
}
