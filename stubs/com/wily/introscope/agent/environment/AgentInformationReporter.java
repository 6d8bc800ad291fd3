package com.wily.introscope.agent.environment;

/**
 * Stand-in for the agent's reporter of its own vertex: how long, in milliseconds, the server keeps
 * a vertex that the agent reported.
 */
public final class AgentInformationReporter {

    private static final long AGENT_VERTEX_TTL = 60L * 60 * 1000;

    private AgentInformationReporter() {
    }

    public static long getAgentVertexTTL() {
        return AGENT_VERTEX_TTL;
    }
}
