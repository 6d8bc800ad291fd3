/*
 * Exercises the attribute decorator end to end through the support base class. Each test writes
 * the files it needs and starts the service with properties given as name=value strings. It then
 * checks either the attributes of a vertex the server received or the parameters added to a
 * delivered transaction event. The helpers build events, read one attribute as JSON text, drive
 * the file monitors by hand and check that a monitor has stopped. Many tests then change a file or
 * a hot property and read the next report, so the order of steps within a test matters.
 */
package com.ca.apm.agent.attribute.extension;

import com.ca.apm.agent.attribute.extension.model.Graph;
import com.ca.apm.agent.attribute.extension.services.AttributeDecoratorService;
import com.ca.apm.agent.attribute.extension.model.Vertex;
import com.ca.apm.agent.attribute.extension.util.AttributeDecorationReportUtil;
import com.google.gson.JsonObject;
import com.wily.introscope.spec.server.transactiontrace.TransactionComponentData;
import org.apache.commons.io.monitor.FileAlterationMonitor;
import org.apache.commons.io.monitor.FileAlterationObserver;
import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * One test for each thing the extension does, started the way the host starts the service.
 */
public class AttributeDecoratorServiceTest extends ExtensionTestSupport {

    /**
     * This is the property prefix naming the JSON configuration file. Tests append a path to it to
     * form the name=value string passed to start.
     */
    private static final String JSON_FILE = "introscope.agent.jsonFileName=";

    /**
     * Sets the Application Name parameter only when an application is given. The event is then
     * delivered through the agent, so the extension can add its parameters before the caller reads
     * them back.
     */
    private TransactionComponentData event(String resource, String application) {
        TransactionComponentData event = new TransactionComponentData(resource);
        if (application != null) {
            event.setParameterValue("Application Name", application);
        }
        agent.deliver(event);
        return event;
    }

    /**
     * Returns the attribute as JSON text, or null when it is absent. A string keeps its quotes, as
     * in "\"o\"", and a list reads as an array, as in "[\"1\"]"; the assertions compare against
     * these forms.
     */
    private static String value(JsonObject attributes, String name) {
        return attributes.has(name) ? attributes.get(name).toString() : null;
    }

    /**
     * Calling stop is the check itself. fail is reached only when the monitor was still running
     * and stop succeeded, which also leaves it stopped afterwards.
     */
    private static void assertNotRunning(FileAlterationMonitor monitor) throws Exception {
        try {
            monitor.stop();
            fail("the monitor was still running");
        } catch (IllegalStateException expected) {
            // stop throws when the monitor is not running
        }
    }

    /**
     * Runs one scan of each observer on the calling thread. A file change is thus noticed and
     * notified without waiting for the monitor's polling interval.
     */
    private static void checkAndNotify(FileAlterationMonitor monitor) {
        for (FileAlterationObserver observer : monitor.getObservers()) {
            observer.checkAndNotify();
        }
    }

    /**
     * The JSON file and an external file in two folders, so each has its own monitor. Both names are
     * relative: the JSON file's to the working folder, the external file's to the profile's folder.
     */
    private void startWithExternalFileBesideJsonFolder() throws Exception {
        write("ext/ext.properties", "k=v");
        File json = write("json/attr.json", "{\"externalFileConfiguration\":[{\"fileName\":\"ext/ext.properties\","
                + "\"delimiter\":\"=\"}]}");
        // Relativizing the JSON file's path against the absolute working folder gives a relative
        // name that still resolves to the same file.
        start(JSON_FILE + new File("").getAbsoluteFile().toPath().relativize(json.toPath()));
    }

    @Test
    public void startReadsJsonAndPropertiesAndReportsAtOnce() throws Exception {
        // The JSON file gives j and the properties give p. Both appear in the first report with
        // the usr. prefix, each as a one-value list.
        write("attr.json", "{\"staticAttributeConfiguration\":[{\"attributeName\":\"j\",\"values\":\"1\"}]}");
        JsonObject attributes = start(JSON_FILE + path("attr.json"), "introscope.agent.static.attributes=p:2");
        assertEquals("[\"1\"]", value(attributes, "usr.j"));
        assertEquals("[\"2\"]", value(attributes, "usr.p"));
    }

    @Test
    public void reportSendsTheAgentVertexOnEachRun() throws Exception {
        JsonObject attributes = start("introscope.agent.static.attributes=a:1", "standin.process.name=Proc",
                "standin.agent.name=Ag");
        String host = agent.IAgent_getHostProcessAgentTriplet()[0];
        // The vertex name joins the host from the agent's triplet with the configured process and
        // agent names, separated by |.
        assertEquals(host + "|Proc|Ag", attributes.get("name").getAsString());
        assertEquals("AGENT", attributes.get("type").getAsString());
        assertEquals("AttributeDecoratorExtension", attributes.get("TTPlugin.sourceID").getAsString());
        // Report text built directly from the current attributes carries the APM_INFRASTRUCTURE
        // layer.
        assertTrue(AttributeDecorationReportUtil.reportAttributes(config().getAttributes(), agent, new Vertex(),
                new Graph()).contains("\"layer\":\"APM_INFRASTRUCTURE\""));
        // The received vertices are cleared before run, which shows that each run sends the
        // attributes again.
        server.getVertices().clear();
        service.run();
        assertEquals("[\"1\"]", value(reported(), "usr.a"));
    }

    @Test
    public void systemPropertiesAreReported() throws Exception {
        // java.version is a standard system property and is reported under the sys. prefix with
        // its plain value. The unknown property yields no attribute at all, not an empty one.
        JsonObject attributes = start("introscope.agent.system.properties=java.version, no.such.property");
        assertEquals(System.getProperty("java.version"), attributes.get("sys.java.version").getAsString());
        assertFalse(attributes.has("sys.no.such.property"));
    }

    @Test
    public void environmentVariablesAreReported() throws Exception {
        Map.Entry<String, String> variable = null;
        // Picks the last variable whose name is word characters only and whose value is not blank.
        // Such a name fits in the comma-separated list, and its value can be compared.
        for (Map.Entry<String, String> entry : System.getenv().entrySet()) {
            if (entry.getKey().matches("\\w+") && !entry.getValue().trim().isEmpty()) {
                variable = entry;
            }
        }
        JsonObject attributes = start("introscope.agent.environment.properties=" + variable.getKey() + ",NO_SUCH_VAR_42");
        assertEquals(variable.getValue(), attributes.get("env." + variable.getKey()).getAsString());
        assertFalse(attributes.has("env.NO_SUCH_VAR_42"));
    }

    @Test
    public void staticAttributesOfJsonAndPropertiesAreMerged() throws Exception {
        // JSON gives team [a, b] and the properties give team [b, c]. The report shows [a, b, c]:
        // the shared b appears once, and the JSON values come first.
        write("attr.json", "{\"staticAttributeConfiguration\":[{\"attributeName\":\"team\",\"values\":[\"a\",\"b\"]}]}");
        JsonObject attributes = start(JSON_FILE + path("attr.json"),
                "introscope.agent.static.attributes=team:b, team:c, zone:z");
        assertEquals("[\"a\",\"b\",\"c\"]", value(attributes, "usr.team"));
        assertEquals("[\"z\"]", value(attributes, "usr.zone"));
    }

    @Test
    public void externalKeyValueFileIsReported() throws Exception {
        // The file holds a comment line starting with ;, host:db1:x, a blank line, a line without
        // the delimiter, and port:5432. Only host and port become attributes, split at the first
        // colon, with cfg placed between ext. and the key; the map size of 2 confirms the rest
        // were dropped.
        write("ext.txt", "; comment:x\nhost:db1:x\n\nno delimiter here\nport:5432\n");
        JsonObject attributes = start("introscope.agent.externalfile.names=ext.txt",
                "introscope.agent.externalfile.delimiters=:", "introscope.agent.externalfile.prefixes=cfg");
        assertEquals("\"db1:x\"", value(attributes, "ext.cfg.host"));
        assertEquals("\"5432\"", value(attributes, "ext.cfg.port"));
        assertEquals(2, config().getExternalFileAttributeValuesMap().size());
    }

    @Test
    public void externalJsonFileIsFlattened() throws Exception {
        // A nested JSON file is flattened. Array items get -index suffixes (tags-0, tags-1), keys
        // of a nested object lose their parent name (loc.zone becomes zone), and a JSON null is
        // reported as the text null.
        write("tags.json", "{\"owner\":\"o\",\"tags\":[\"x\",\"y\"],\"loc\":{\"zone\":\"z1\",\"rack\":null}}");
        JsonObject attributes = start("introscope.agent.externalfile.names=tags.json");
        assertEquals("\"o\"", value(attributes, "ext.owner"));
        assertEquals("\"x\"", value(attributes, "ext.tags-0"));
        assertEquals("\"y\"", value(attributes, "ext.tags-1"));
        assertEquals("\"z1\"", value(attributes, "ext.zone"));
        assertEquals("\"null\"", value(attributes, "ext.rack"));
    }

    @Test
    public void sentinelFilesAreReported() throws Exception {
        // ready.flag exists, so ready takes its found value yes. a.flag and b.flag do not exist:
        // maintenance takes off because its setvaluesifnotfound is true, while other, set to
        // false, is not reported.
        write("ready.flag", "");
        JsonObject attributes = start(
                "introscope.agent.sentinelfile.names=" + path("ready.flag") + "," + path("a.flag") + "," + path("b.flag"),
                "introscope.agent.sentinelfile.attributes=ready,maintenance,other",
                "introscope.agent.sentinelfile.valuesiffound=yes,on,on",
                "introscope.agent.sentinelfile.valuesifnotfound=no,off,off",
                "introscope.agent.sentinelfile.setvaluesifnotfound=true,true,false");
        assertEquals("\"yes\"", value(attributes, "sent.ready"));
        assertEquals("\"off\"", value(attributes, "sent.maintenance"));
        assertFalse(attributes.has("sent.other"));
    }

    @Test
    public void attributePrefixesReplaceTheDefaults() throws Exception {
        write("ext.txt", "k=v");
        write("ready.flag", "");
        // Uses PATH when it is defined, or else any variable, so the environment list names one
        // that exists.
        String variable = System.getenv().containsKey("PATH") ? "PATH" : System.getenv().keySet().iterator().next();
        JsonObject attributes = start("introscope.agent.system.properties=java.version",
                "introscope.agent.environment.properties=" + variable, "introscope.agent.static.attributes=a:1",
                "introscope.agent.externalfile.names=ext.txt", "introscope.agent.sentinelfile.names=" + path("ready.flag"),
                "introscope.agent.sentinelfile.attributes=ready", "introscope.agent.sentinelfile.valuesiffound=yes",
                "introscope.agent.system.properties.prefix=S", "introscope.agent.environment.properties.prefix=E",
                "introscope.agent.static.attributes.prefix=U", "introscope.agent.externalfile.prefix=X",
                "introscope.agent.sentinelfile.prefix=T");
        // Each .prefix property replaces the default prefix sys, env, usr, ext or sent with the
        // given text, still followed by a dot.
        assertTrue(attributes.has("S.java.version"));
        assertTrue(attributes.has("E." + variable));
        assertTrue(attributes.has("U.a"));
        assertTrue(attributes.has("X.k"));
        assertTrue(attributes.has("T.ready"));
    }

    @Test
    public void propertiesMergeWithJsonByTheirRules() throws Exception {
        write("ext.txt", "k=v");
        write("attr.json", "{\"sentinelFileConfiguration\":[{\"fileName\":\"" + path("FLAG") + "\","
                + "\"attributeName\":\"fromJson\",\"valueIfNotFound\":\"j\",\"setValueIfNotFound\":\"true\"}],"
                + "\"externalFileConfiguration\":[{\"fileName\":\"ext.txt\",\"delimiter\":\"\",\"prefix\":\"\","
                + "\"includePrefix\":\"\",\"excludePrefix\":\"\",\"includeSuffix\":\"\",\"excludeSuffix\":\"\"}],"
                + "\"applicationConfiguration\":[{\"applicationName\":\"Orders\",\"attributes\":{\"x\":\"1\"}}]}");
        JsonObject attributes = start(JSON_FILE + path("attr.json"),
                "introscope.agent.sentinelfile.names=" + path("flag"), "introscope.agent.sentinelfile.attributes=fromProps",
                "introscope.agent.sentinelfile.valuesifnotfound=p", "introscope.agent.sentinelfile.setvaluesifnotfound=true",
                "introscope.agent.externalfile.names=ext.txt", "introscope.agent.application.names=Orders",
                "introscope.agent.application.attribute.names=y", "introscope.agent.application.attribute.values=2");
        // The sentinel from the properties replaces the one from the JSON file. fromJson is
        // therefore absent, even though FLAG was never written and its setValueIfNotFound is true.
        assertEquals("\"p\"", value(attributes, "sent.fromProps"));
        assertFalse(attributes.has("sent.fromJson"));
        // ext.txt is named in both sources. The properties entry pads every missing setting with
        // "", so it equals the JSON entry field for field and only one entry remains.
        assertEquals(1, config().getExternalFilesConfiguration().size());
        // Application attributes from both sources are combined: x from the JSON file and y from
        // the properties both decorate the Orders event.
        Map<String, String> parameters = event("Frontend|Orders", "Orders").getParameters();
        assertEquals("1", parameters.get("TTPlugin.globalAttribute.app.x"));
        assertEquals("2", parameters.get("TTPlugin.globalAttribute.app.y"));
    }

    @Test
    public void applicationAttributesDecorateEvents() throws Exception {
        start("introscope.agent.static.attributes=a:1", "introscope.agent.application.names=Orders,all",
                "introscope.agent.application.attribute.names=owner,region",
                "introscope.agent.application.attribute.values=team a,eu|west");
        // Orders gets owner and all gets region. The event's application is orders in lower case
        // under a resource ending in Orders, and both attributes still reach it, with the | in
        // region's value turned into _.
        Map<String, String> parameters = event("Frontend|Apps|Orders", "orders").getParameters();
        assertEquals("team a", parameters.get("TTPlugin.globalAttribute.app.owner"));
        assertEquals("eu_west", parameters.get("TTPlugin.globalAttribute.app.region"));
    }

    @Test
    public void manifestAttributesDecorateEvents() throws Exception {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().putValue("Manifest-Version", "1.0");
        manifest.getMainAttributes().putValue("Implementation-Version", "4.2");
        // Writes a jar with no entries, whose only content is the manifest carrying
        // Implementation-Version 4.2.
        new JarOutputStream(new FileOutputStream(new File(dir, "app.jar")), manifest).close();
        start("introscope.agent.static.attributes=a:1", "introscope.agent.manifest.files=app.jar",
                "introscope.agent.manifest.applications=Orders");
        Map<String, String> parameters = event("Backend|Orders", "Orders").getParameters();
        assertEquals("4.2", parameters.get("TTPlugin.globalAttribute.app.Implementation-Version"));
        // An event of another application gets no manifest attributes.
        assertNull(event("Backend|Other", "Other").getParameters().get("TTPlugin.globalAttribute.app.Manifest-Version"));
        assertTrue(new File(dir, "app.jar").delete());
        // Once the jar is deleted, a change report leaves the Orders event without the manifest
        // attribute.
        config().reportAttributesOnChange();
        assertNull(event("Backend|Orders", "Orders").getParameters().get("TTPlugin.globalAttribute.app.Implementation-Version"));
    }

    @Test
    public void changedJsonOrExternalFileIsReloadedUntilTheMonitorIsOff() throws Exception {
        startWithExternalFileBesideJsonFolder();
        // The vertices are cleared so that each later check reads only the report caused by that
        // change.
        server.getVertices().clear();
        write("ext/ext.properties", "k=changed");
        // One scan of the external file monitor reloads ext.properties, and k=changed is reported.
        checkAndNotify(config().getExternalFileMonitor());
        assertEquals("\"changed\"", value(reported(), "ext.k"));
        write("json/attr.json", "{\"staticAttributeConfiguration\":[{\"attributeName\":\"s\",\"values\":\"1\"}]}");
        // The JSON file lives in its own json folder, so its own monitor notices the rewrite and
        // the new static attribute is reported.
        checkAndNotify(config().getJsonFileMonitor());
        assertEquals("[\"1\"]", value(reported(), "usr.s"));

        set("introscope.agent.file.monitor.service.flag", "false");
        // Turning the monitor flag off at run time stops both monitors.
        assertNotRunning(config().getJsonFileMonitor());
        assertNotRunning(config().getExternalFileMonitor());
        service.IAgentService_stopService(agent);

        File inWorkingFolder = new File("attribute-reload-test.json"); // named without a folder
        try {
            Files.write(inWorkingFolder.toPath(), "{}".getBytes(StandardCharsets.UTF_8));
            server.getVertices().clear();
            // A JSON name without a folder resolves against the working folder, and the monitor
            // still picks up a change there.
            start(JSON_FILE + inWorkingFolder.getName(), "introscope.agent.static.attributes=a:1");
            Files.write(inWorkingFolder.toPath(), "{\"systemProperties\":[\"java.version\"]}".getBytes(StandardCharsets.UTF_8));
            checkAndNotify(config().getJsonFileMonitor());
            assertTrue(reported().has("sys.java.version"));
        } finally {
            // Removes the file from the working folder even when an assertion fails.
            inWorkingFolder.delete();
        }
    }

    @Test
    public void hotPropertiesUpdateTheAttributes() throws Exception {
        String variable = System.getenv().containsKey("PATH") ? "PATH" : System.getenv().keySet().iterator().next();
        start("introscope.agent.system.properties=java.version", "introscope.agent.static.attributes=a:1,b:2,b:3",
                "introscope.agent.environment.properties=" + variable);
        set("introscope.agent.system.properties", "os.name");
        // The new system property list replaces the old one: os.name appears and java.version is
        // gone.
        JsonObject attributes = reported();
        assertTrue(attributes.has("sys.os.name"));
        assertFalse(attributes.has("sys.java.version"));
        set("introscope.agent.environment.properties", "");
        // An empty environment list removes the env attribute reported earlier.
        assertFalse(reported().has("env." + variable));
        set("introscope.agent.static.attributes", "a:1,b:2");
        // Dropping b:3 leaves b with only the value 2.
        assertEquals("[\"2\"]", value(reported(), "usr.b"));
        set("introscope.agent.static.attributes", "b:2");
        // Dropping a:1 removes attribute a from the report.
        assertFalse(reported().has("usr.a"));
        write("attr.json", "{\"staticAttributeConfiguration\":[{\"attributeName\":\"j\",\"values\":\"1\"}]}");
        set("introscope.agent.jsonFileName", path("attr.json"));
        // Setting the JSON file name at run time loads that file, and its static attribute j is
        // reported.
        assertEquals("[\"1\"]", value(reported(), "usr.j"));
    }

    @Test
    public void reportWaitsForTheConnectionAndConnectionUpSendsAllAgain() throws Exception {
        start("introscope.agent.static.attributes=a:1");
        URL address = agent.IAgent_getIsengardServerConnection().getPostOffice();
        // With no server address, the report must wait for a connection.
        agent.IAgent_getIsengardServerConnection().setServer(null);
        server.getVertices().clear();
        Thread.currentThread().interrupt(); // the wait for the connection ends at once
        service.run();
        // Thread.interrupted clears the interrupt flag, so it does not carry into later steps.
        Thread.interrupted();
        // Nothing is sent while the agent is disconnected.
        assertTrue(server.getVertices().isEmpty());

        agent.IAgent_getIsengardServerConnection().setServer(address);
        // The old attributes are still empty after the report that sent nothing. The change report
        // that follows delivers a:1 once the address is restored.
        assertTrue(config().getOldAttributes().isEmpty());
        config().reportAttributesOnChange();
        assertEquals("[\"1\"]", value(reported(), "usr.a"));
    }

    @Test
    public void infrastructureAttributesAreReportedForAnEvent() throws Exception {
        start("introscope.agent.static.attributes=a:1");
        TransactionComponentData event = new TransactionComponentData("Frontend|Db");
        event.setParameterValue("name", "db1");
        event.setParameterValue("type", "DATABASE");
        event.setParameterValue("VertexId", "DATABASE:db1");
        // An event carrying name, type and VertexId is reported as its own vertex, keyed by the
        // VertexId. The vertex holds the event's name and type plus the given attribute disk.
        new AttributeDecorationReportUtil(agent).reportInfraAttributes(Collections.singletonMap("disk", "ssd"), event);
        JsonObject attributes = server.getVertices().get("DATABASE:db1");
        assertEquals("\"db1\"", value(attributes, "name"));
        assertEquals("\"DATABASE\"", value(attributes, "type"));
        assertEquals("\"ssd\"", value(attributes, "disk"));
    }

    @Test
    public void stopEndsMonitorsAndClearsTheConfiguration() throws Exception {
        startWithExternalFileBesideJsonFolder();
        // Stopping clears the attributes and the external file entries and ends both monitors.
        service.IAgentService_stopService(agent);
        assertTrue(config().getAttributes().isEmpty());
        assertTrue(config().getExternalFilesConfiguration().isEmpty());
        assertNotRunning(config().getJsonFileMonitor());
        assertNotRunning(config().getExternalFileMonitor());
    }

    @Test
    public void stopWithTheMonitorOffEndsCleanly() throws Exception {
        File json = write("json/attr.json", "{\"staticAttributeConfiguration\":[{\"attributeName\":\"s\",\"values\":\"1\"}]}");
        // The monitor flag is off from the start, and stop still completes with the attributes
        // cleared.
        start(JSON_FILE + json, "introscope.agent.file.monitor.service.flag=false");
        service.IAgentService_stopService(agent);
        assertTrue(config().getAttributes().isEmpty());
    }

    @Test
    public void errorsTurnTheFeatureOff() throws Exception {
        // After a missing JSON file, even an attribute added by hand is not sent by run.
        startService(JSON_FILE + path("missing.json"), "introscope.agent.static.attributes=a:1");
        config().getAttributes().put("x", "y");
        service.run();
        assertTrue(server.getVertices().isEmpty());
        service.IAgentService_stopService(agent);

        // Turns the feature flag back on before each following case.
        AttributeDecoratorService.setKEnableFeature(true);
        // Malformed JSON stops sending in the same way.
        write("bad.json", "{ not json");
        startService(JSON_FILE + path("bad.json"));
        config().getAttributes().put("x", "y");
        service.run();
        assertTrue(server.getVertices().isEmpty());
        service.IAgentService_stopService(agent);

        AttributeDecoratorService.setKEnableFeature(true);
        startService("introscope.agent.static.attributes=a:1");
        reported();
        URL address = agent.IAgent_getIsengardServerConnection().getPostOffice();
        // The server answers the changed path with 404, so one run fails. After the address is
        // restored, the next run still sends nothing.
        agent.IAgent_getIsengardServerConnection().setServer(new URL(address + "/elsewhere"));
        server.getVertices().clear();
        service.run(); // answered 404
        agent.IAgent_getIsengardServerConnection().setServer(address);
        service.run();
        assertTrue(server.getVertices().isEmpty());
    }
}
