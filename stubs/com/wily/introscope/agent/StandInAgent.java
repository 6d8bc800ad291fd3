package com.wily.introscope.agent;

import com.wily.introscope.agent.connection.IsengardServerConnectionManager;
import com.wily.introscope.spec.server.transactiontrace.TransactionComponentData;
import com.wily.util.feedback.ApplicationFeedback;
import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.properties.hot.ConfigurationManager;
import com.wily.util.resource.IResource;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URL;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the monitoring agent itself, over a profile (a properties file). The profile's
 * "standin.server.url" is the server's address, on this machine; while it is set the agent is
 * connected. "standin.process.name" and "standin.agent.name" name the process and the agent.
 */
public class StandInAgent implements IAgent {

    public static final String SERVER_URL = "standin.server.url";

    private final File profile;
    private final Properties properties = new Properties();
    private final IModuleFeedbackChannel feedback = new ApplicationFeedback("Agent");
    private final ConfigurationManager configurationManager = new ConfigurationManager(properties);
    private final IsengardServerConnectionManager connection = new IsengardServerConnectionManager();
    private final List<IEventListener> postProcessors = new CopyOnWriteArrayList<>();
    private final String[] triplet;

    public StandInAgent(String profilePath) throws IOException {
        profile = new File(profilePath).getAbsoluteFile();
        try (InputStream in = new FileInputStream(profile)) {
            properties.load(in);
        }
        String server = properties.getProperty(SERVER_URL, "").trim();
        if (!server.isEmpty()) {
            connection.setServer(new URL(server));
        }
        String host;
        try {
            host = InetAddress.getLocalHost().getHostName();
        } catch (IOException e) {
            host = "localhost";
        }
        triplet = new String[] {host, properties.getProperty("standin.process.name", "Java Process"),
                properties.getProperty("standin.agent.name", "Agent")};
        AgentShim.setAgent(this);
    }

    /** Hands a transaction event to each registered post-processor. */
    public void deliver(TransactionComponentData event) {
        for (IEventListener postProcessor : postProcessors) {
            postProcessor.noticeEvent(event);
        }
    }

    @Override
    public IModuleFeedbackChannel IAgent_getModuleFeedback() {
        return feedback;
    }

    @Override
    public IResource IAgent_getConfigurationResource() {
        return new IResource() {
            @Override
            public boolean IResource_isFileResource() {
                return true;
            }

            @Override
            public String IResource_getLocation() {
                return profile.getPath();
            }
        };
    }

    @Override
    public Properties IAgent_getIndexedProperties() {
        return properties;
    }

    @Override
    public ConfigurationManager IAgent_getConfigurationManager() {
        return configurationManager;
    }

    @Override
    public Object IAgent_getStringLocalizer() {
        // This stub always returns null for the localizer, while the running agent hands out its
        // own message localizer.
        return null;
    }

    @Override
    public void addTransactionTraceEventPostProcessor(IEventListener listener) {
        postProcessors.add(listener);
    }

    @Override
    public IsengardServerConnectionManager IAgent_getIsengardServerConnection() {
        return connection;
    }

    @Override
    public String[] IAgent_getHostProcessAgentTriplet() {
        return triplet;
    }
}
