package dev.melvinor.agent.config;

import dev.melvinor.common.models.data.AgentConfig;
import dev.melvinor.common.models.data.BlackListRule;

public final class AgentConfigUtils {

    private AgentConfigUtils() {}

    /**
     * False for a config the agent can't run on: a fetch interval that is not positive, a
     * registered config without uri or method, or a blacklist rule without uri.
     */
    public static boolean isConfigValid(AgentConfig agentConfig) {
        // The null check comes first so that unboxing in the comparison cannot throw.
        if (null == agentConfig.getConfigFetchFreqInSec() || agentConfig.getConfigFetchFreqInSec() <= 0) {
            return false;
        }
        // A null list is accepted as having no entries, and so is an empty one. captureApiSample
        // is not checked and may be null.
        if (null != agentConfig.getRegisteredApiConfigs()) {
            for (AgentConfig.ApiConfig apiConfig : agentConfig.getRegisteredApiConfigs()) {
                if (null == apiConfig.getUri() || null == apiConfig.getMethod()) {
                    return false;
                }
            }
        }
        if (null != agentConfig.getBlackListRules()) {
            for (BlackListRule blackListRule : agentConfig.getBlackListRules()) {
                // BlackListRule.matchesUri calls equals on this uri, so a rule without one could
                // not be matched.
                if (null == blackListRule.getUri()) {
                    return false;
                }
            }
        }
        return true;
    }
}
