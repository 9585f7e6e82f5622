/*
 * Receives each fetched config, or a signal that fetching failed.
 */
package dev.melvinor.agent.config;

import dev.melvinor.common.models.data.AgentConfig;

public interface ConfigUpdateListener {


    void onSuccessfulConfigUpdate(AgentConfig agentConfig);

    void onErroneousConfigUpdate();
}
