package com.wily.introscope.agent;

import com.wily.introscope.agent.connection.IsengardServerConnectionManager;
import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.properties.hot.ConfigurationManager;
import com.wily.util.resource.IResource;

import java.util.Properties;

/**
 * Stand-in for the monitoring agent's API that the extension calls: only those members.
 */
public interface IAgent {

    IModuleFeedbackChannel IAgent_getModuleFeedback();

    /** The agent's profile file. */
    IResource IAgent_getConfigurationResource();

    /** The agent's properties, as read from its profile. */
    Properties IAgent_getIndexedProperties();

    ConfigurationManager IAgent_getConfigurationManager();

    /** The agent's message localizer, handed on to the hot properties. */
    Object IAgent_getStringLocalizer();

    void addTransactionTraceEventPostProcessor(IEventListener listener);

    IsengardServerConnectionManager IAgent_getIsengardServerConnection();

    /** Host name, process name and agent name. */
    String[] IAgent_getHostProcessAgentTriplet();
}
