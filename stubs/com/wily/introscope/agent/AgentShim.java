package com.wily.introscope.agent;

/**
 * Stand-in for the agent's static entry point: it hands out the agent that runs in this process,
 * or null while none does.
 */
public final class AgentShim {

    private static volatile IAgent agent;

    private AgentShim() {
    }

    public static IAgent getAgent() throws AgentNotAvailableException {
        return agent;
    }

    /** Called by the agent that starts in this process. */
    public static void setAgent(IAgent runningAgent) {
        agent = runningAgent;
    }
}
