package com.wily.introscope.agent.connection;

/**
 * Stand-in for the agent's server connection observer.
 */
public interface IServerConnectionNotification {

    void connectionUp();

    void connectionDown();
}
