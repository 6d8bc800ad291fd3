package com.wily.introscope.agent.service;

import com.wily.introscope.agent.IAgent;

import java.util.Map;

/**
 * Stand-in for the agent's dynamic service contract: the agent starts an extension with its
 * parameters, and stops it.
 */
public interface IDynamicService {

    void IAgentService_startService(IAgent agent, Map parameterMap) throws Exception;

    int IAgentService_getServiceVersion();

    void IAgentService_stopService(IAgent agent) throws Exception;
}
