package com.wily.introscope.agent;

/**
 * Stand-in for the agent's exception: no agent runs in this process.
 */
public class AgentNotAvailableException extends Exception {

    private static final long serialVersionUID = 1L;

    public AgentNotAvailableException(String message) {
        super(message);
    }
}
