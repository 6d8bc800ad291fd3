/*
 * Each test states one behaviour the extension must keep and asserts its expected outcome. Some
 * tests start the extension through ExtensionTestSupport and inspect its configuration, the events
 * it decorates or what the server holds for the agent. Others call AttributeDecorationUtil
 * directly on files written into the temporary folder. Expected values are read back through
 * config(), the event's parameters or reported(), so each test depends on the service having
 * finished its start.
 */
package com.ca.apm.agent.attribute.extension;

import com.ca.apm.agent.attribute.extension.util.AttributeDecorationUtil;
import com.google.gson.JsonObject;
import com.wily.introscope.spec.server.transactiontrace.TransactionComponentData;
import org.junit.Test;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The rules that the extension's work rests on.
 */
public class RulesTest extends ExtensionTestSupport {

    @Test
    public void externalLinesAreFilteredByTheirNames() throws Exception {
        // With includePrefix "app." and excludeSuffix ".tmp", only app.name is expected to
        // survive; the test also expects the empty delimiter to still split "app.name=orders" into
        // key and value.
        write("a.txt", "app.name=orders\ndb.name=x\napp.x.tmp=1\n");
        // excludePrefix drops db.name and includeSuffix ".name" drops web.port, so only web.name
        // is expected from this file.
        write("b.txt", "db.name=x\nweb.name=w\nweb.port=80\n");
        // With the profile delimiter x, "kxv" gives key k and value v; the file must contribute
        // only k=v, because the expected size of 3 counts just app.name, web.name and k.
        write("c.txt", "kxv\nk=v\n");
        write("attr.json", "{\"externalFileConfiguration\":["
                + "{\"fileName\":\"a.txt\",\"delimiter\":\"\",\"includePrefix\":\"app.\",\"excludeSuffix\":\".tmp\"},"
                + "{\"fileName\":\"b.txt\",\"delimiter\":\"=\",\"excludePrefix\":\"db.\",\"includeSuffix\":\".name\"}]}");
        start("introscope.agent.jsonFileName=" + path("attr.json"), "introscope.agent.externalfile.names=c.txt",
                "introscope.agent.externalfile.delimiters=x");
        Map<String, String> values = config().getExternalFileAttributeValuesMap();
        assertEquals("orders", values.get("app.name"));
        assertEquals("w", values.get("web.name"));
        assertEquals("v", values.get("k"));
        assertEquals(3, values.size());
    }

    @Test
    public void jsonIsFlattenedIntoOneMap() throws Exception {
        // Nested object members are expected at the top level (k), an array's primitive element
        // under name-index (t-1), and no t-0 because element 0 is an object; the top-level b is
        // expected to win over a's nested b.
        write("f.json", "{\"t\":[{\"k\":1},\"y\"],\"a\":{\"b\":1},\"b\":2}");
        Map<String, String> map = AttributeDecorationUtil.readgson(path("f.json"));
        assertEquals("1", map.get("k"));
        assertEquals("y", map.get("t-1"));
        assertFalse(map.containsKey("t-0"));
        assertEquals("2", map.get("b"));
        // Malformed JSON, an empty file and a top-level array are each expected to give null
        // rather than an empty map.
        write("g.json", "{ not json");
        assertNull(AttributeDecorationUtil.readgson(path("g.json")));
        write("h.json", "");
        assertNull(AttributeDecorationUtil.readgson(path("h.json")));
        write("i.json", "[1]");
        assertNull(AttributeDecorationUtil.readgson(path("i.json")));
    }

    @Test
    public void namesAreEscapedAndTruncated() {
        // Each listed special character is expected to become one underscore.
        assertEquals("a_b_c_d_e_f_g_h_i_j_k_l_m_n", AttributeDecorationUtil.escapeString("a(b)c\\d/e$f{g}h*i=j&k^l:m|n"));
        // A 200-character name is expected to be cut to 128 characters.
        String longName = new String(new char[200]).replace('\0', 'x');
        assertEquals(128, AttributeDecorationUtil.escapeString(longName).length());
        assertEquals("", AttributeDecorationUtil.escapeString(null));
    }

    @Test
    public void onlyServerSideEventsAreDecorated() throws Exception {
        // Attribute names and values pair by position with application names, so Orders gets
        // owner=team and "all" gets everywhere=yes.
        start("introscope.agent.static.attributes=a:1", "introscope.agent.application.names=Orders,all",
                "introscope.agent.application.attribute.names=owner,everywhere",
                "introscope.agent.application.attribute.values=team,yes");
        // The resource prefixes expected to be decorated; only the Server kind of WebServices is
        // included.
        String[] decorated = {"Frontend|x", "Backend|x", "Servlets|x", "WebServices|Server|x"};
        for (String resource : decorated) {
            TransactionComponentData event = new TransactionComponentData(resource);
            event.setParameterValue("Application Name", "Orders");
            agent.deliver(event);
            // The resource is the assertion message, so a failure names the event that was not
            // decorated.
            assertEquals(resource, "team", event.getParameters().get("TTPlugin.globalAttribute.app.owner"));
        }
        TransactionComponentData client = new TransactionComponentData("WebServices|Client|x");
        agent.deliver(client);
        // A client-side event is expected to get no parameters at all, not even the static a:1 or
        // the "all" attribute.
        assertTrue(client.getParameters().isEmpty());
        TransactionComponentData unnamed = new TransactionComponentData("Frontend|x");
        agent.deliver(unnamed);
        // An event without an Application Name is still expected to get the attribute of "all",
        // but none of Orders.
        assertEquals("yes", unnamed.getParameters().get("TTPlugin.globalAttribute.app.everywhere"));
        assertNull(unnamed.getParameters().get("TTPlugin.globalAttribute.app.owner"));
    }

    @Test
    public void onlyAChangeIsReported() throws Exception {
        // The property is set before start, so the first report carries value 1.
        System.setProperty("rules.test.value", "1");
        start("introscope.agent.system.properties=rules.test.value");
        // Clearing the vertex map means anything found afterwards came from a later report.
        server.getVertices().clear();
        // With no value changed, this call is expected to send nothing.
        config().reportAttributesOnChange();
        assertTrue(server.getVertices().isEmpty());
        System.setProperty("rules.test.value", "2");
        config().reportAttributesOnChange();
        // The system property is expected to be reported under its name with the "sys." prefix.
        assertEquals("2", reported().get("sys.rules.test.value").getAsString());
    }

    @Test
    public void hotStaticChangesKeepTheJsonValues() throws Exception {
        write("attr.json", "{\"staticAttributeConfiguration\":[{\"attributeName\":\"env\",\"values\":[\"prod\"]}]}");
        start("introscope.agent.jsonFileName=" + path("attr.json"), "introscope.agent.static.attributes=env:test");
        set("introscope.agent.static.attributes", "env:test2");
        set("introscope.agent.static.attributes", "");
        // After a hot change and then an empty value, usr.env is expected to hold the JSON file's
        // array, serialized as ["prod"].
        JsonObject attributes = reported();
        assertEquals("[\"prod\"]", attributes.get("usr.env").toString());
    }
}
