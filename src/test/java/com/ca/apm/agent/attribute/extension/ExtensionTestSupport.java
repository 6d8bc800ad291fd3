/*
 * Gives each test a fresh temporary folder and a ServerStandIn, plus helpers that write files into
 * that folder and build paths to them. A test calls start or startService. These write
 * agent.profile with the server's URL as its first line, build a StandInAgent over that profile
 * and start an AttributeDecoratorService on it. reported then polls the server's vertex map until
 * the agent's entry shows up. The enable flag set in startServer is static, so it stays set for
 * every later test in the same JVM. stopAll stops the service only when a test started one, and
 * then stops the server.
 */
package com.ca.apm.agent.attribute.extension;

import com.ca.agent.attribute.extension.config.AttributeDecorationConfiguration;
import com.ca.apm.agent.attribute.extension.services.AttributeDecoratorService;
import com.google.gson.JsonObject;
import com.wily.introscope.agent.StandInAgent;
import example.ServerStandIn;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;

import static org.junit.Assert.fail;

/**
 * Starts the extension as the host does: the stand-in agent over a profile in a temporary folder,
 * connected to a server stand-in on a free port.
 */
public abstract class ExtensionTestSupport {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    protected File dir;
    protected ServerStandIn server;
    protected StandInAgent agent;
    /**
     * Stays null until startService runs, which is why stopAll checks it before stopping the
     * service.
     */
    protected AttributeDecoratorService service;

    @Before
    public void startServer() throws IOException {
        // This is set before any service is constructed in this test, so the service sees it from
        // its first call.
        AttributeDecoratorService.setKEnableFeature(true);
        // Resolves links and relative parts of the temporary root once, so that write and path
        // build on the same absolute form.
        dir = folder.getRoot().getCanonicalFile();
        server = new ServerStandIn(0);
    }

    @After
    public void stopAll() throws Exception {
        // A test that never calls start or startService leaves service null, and then only the
        // server is stopped.
        if (service != null) {
            service.IAgentService_stopService(agent);
        }
        server.stop();
    }

    protected File write(String name, String text) throws IOException {
        File file = new File(dir, name);
        // Creates any missing parent folders, so names such as "conf/x.txt" work; the result is
        // ignored because an existing folder also returns false.
        file.getParentFile().mkdirs();
        // Replaces any earlier content, so writing the same name twice keeps only the second text.
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /**
     * Builds the path without creating a file, so tests can put absolute paths into profile lines
     * before the file exists.
     */
    protected String path(String name) {
        return new File(dir, name).getPath();
    }

    /** Starts the service over a profile of these lines, and returns the first report. */
    protected JsonObject start(String... profileLines) throws Exception {
        startService(profileLines);
        return reported();
    }

    protected void startService(String... profileLines) throws Exception {
        StringBuilder profile = new StringBuilder(StandInAgent.SERVER_URL + "=http://localhost:" + server.getPort());
        for (String line : profileLines) {
            profile.append('\n').append(line);
        }
        // The StandInAgent constructor reads the profile at once, so the file must be complete
        // before this line.
        agent = new StandInAgent(write("agent.profile", profile.toString()).getPath());
        service = new AttributeDecoratorService();
        service.IAgentService_startService(agent, new HashMap<String, String>());
    }

    /** The attributes that the server stand-in holds for the agent's vertex, waiting for them. */
    protected JsonObject reported() throws InterruptedException {
        // The key is built from the agent's host, process and agent names; with the StandInAgent
        // defaults and host "h" it is "AGENT:h|Java Process|Agent".
        String[] triplet = agent.IAgent_getHostProcessAgentTriplet();
        String id = "AGENT:" + triplet[0] + "|" + triplet[1] + "|" + triplet[2];
        // Polls up to 200 times, 25 ms apart, so it waits about five seconds before failing.
        for (int i = 0; i < 200; i++) {
            if (server.getVertices().containsKey(id)) {
                // Returns the first entry it finds, so a test that needs a new report clears the
                // vertex map first.
                return server.getVertices().get(id);
            }
            Thread.sleep(25);
        }
        // fail throws an AssertionError, so the return below only satisfies the compiler.
        fail("no report of " + id);
        return null;
    }

    protected AttributeDecorationConfiguration config() {
        return service.getAttributeDecorationConfig();
    }

    protected void set(String property, String value) {
        // Changes the property in the running agent's configuration manager, so it only works
        // after startService has built the agent.
        agent.IAgent_getConfigurationManager().setProperty(property, value);
    }
}
