/*
 * Sends decoration attributes to the Enterprise Manager's graph store as a JSON topology graph
 * with one vertex. Each instance method first waits on the shared connection flag, which the
 * service's connection observer sets. It then builds the JSON with the matching static builder and
 * POSTs it to /apm/appmap/ats/graph/store. reportAttributes describes the agent itself, keyed by
 * its host, process and agent names, while reportInfraAttributes describes a node named by a trace
 * event's parameters. A 4xx answer switches off the decorator service's periodic reporting.
 */
package com.ca.apm.agent.attribute.extension.util;

import com.ca.apm.agent.attribute.extension.model.ATCAttribute;
import com.ca.apm.agent.attribute.extension.model.Graph;
import com.ca.apm.agent.attribute.extension.model.Vertex;
import com.ca.apm.agent.attribute.extension.services.AttributeDecoratorService;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.environment.AgentInformationReporter;
import com.wily.introscope.spec.server.appmap.remotehttp.RemoteHttpCallClient;
import com.wily.introscope.spec.server.appmap.remotehttp.RemoteHttpResponse;
import com.wily.introscope.spec.server.transactiontrace.TransactionComponentData;
import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.feedback.Module;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class AttributeDecorationReportUtil {

    private static Module sModule = AttributeDecorationUtil.getModule();

    private IModuleFeedbackChannel log = AttributeDecorationUtil.getLogger();

    private static String className = "AttributeDecorationReportUtil";

    private IAgent fAgent;

    /**
     * Static, so every instance shares one connection state; it starts false, so reports wait
     * until a connection-up notification has set it.
     */
    private static AtomicBoolean emStatus = new AtomicBoolean(false);

    public AttributeDecorationReportUtil(IAgent agent) {
        fAgent = agent;
    }

    /**
     * Called from the service's connection observer; the AtomicBoolean makes the new value visible
     * to the threads running reports.
     */
    public void setEmStatus(Boolean emStatusValue) {
        emStatus.set(emStatusValue);
    }

    public void reportAttributes(Map<String, Object> topologyAttributes) throws IOException {
        int connectionWaitCounter = 0;
        // The flag is tested before the counter, and counter values 0 through 9 pass, so a down
        // connection gets at most ten 30-second sleeps (300 seconds) before giving up.
        while (!(emStatus.get()) && connectionWaitCounter++ < 10) {
            try {
                log.debug(sModule,className+":Waiting for EM connection to be up, sleeping for 30 seconds");
                TimeUnit.SECONDS.sleep(30);
            } catch (InterruptedException e) {
                // Restoring the interrupt flag makes each remaining sleep throw at once, so an
                // interrupted wait uses up its remaining tries without sleeping.
                Thread.currentThread().interrupt();
                log.error(sModule,className+":Thread waiting for EM connection to be up interrupted");
            }
        }

        // If the connection is still down after the wait, nothing is sent and no error is logged.
        if (emStatus.get()) {
            try {
                // Fresh Vertex and Graph objects are passed in for the static builder to fill.
                Vertex vertex = new Vertex();
                Graph graph = new Graph();
                String atcAttributeJson = reportAttributes(topologyAttributes, fAgent, vertex, graph);
                log.debug(sModule,className+":Attributes reported from Agent Attribute Decorator extension to Enterprise Manager are"+atcAttributeJson);
                if (fAgent.IAgent_getIsengardServerConnection() != null){
                    RemoteHttpResponse ret =
                            new RemoteHttpCallClient(fAgent.IAgent_getIsengardServerConnection().getConnectedServer().getPostOffice())
                                    .doPost("/apm/appmap/ats/graph/store", atcAttributeJson, null);
    
                    // Integer division groups the status by class: 200 or 204 give 2 and count as
                    // success, 404 gives 4 and is logged here and again below, and 500 gives 5 and
                    // is only logged.
                    if(ret.getHttpCode() / 100 != 2) {
                        log.error(sModule,className+":Unexpected respond from topology store: "+ret.getHttpCode()+" "+
                                    ret.getReasonPhrase()+" Body:"+(ret.getResponseBody()==null?null:new String(ret.getResponseBody())));
                    }
                    else {
                        AttributeDecorationUtil.logDebug(sModule,className+":Agent Attribute Decorator extension attributes sent to EM successfully");
                    }
                    // Any 4xx disables periodic reporting for the whole process through the
                    // service's static flag; nothing in this class turns it back on.
                    if ((ret.getHttpCode() / 100) == 4) {
                        log.error(sModule,className+
                                ":Agent Attribute Decoration extension, can't find required API.Incompatiable Enterprise Manager or Agent version..");
                        log.error(sModule,className+":Agent Attribute Decoration extension has been stopped");
                        AttributeDecoratorService.setKEnableFeature(false);
                    }
                }
            }  catch(Exception e) {
                    // Errors from building or posting are logged here, so the caller sees no
                    // exception from the send.
                    log.error(className+":"+e);
            }
        }
    }

    public void reportInfraAttributes(Map<String, String> topologyAttributes, TransactionComponentData event)
            throws IOException {
        int connectionWaitCounter = 0;
        // Same bounded wait as reportAttributes: at most ten 30-second sleeps while the connection
        // is down.
        while (!(emStatus.get()) && connectionWaitCounter++ < 10) {
            try {
                log.debug(sModule,className+":Waiting for EM connection to be up, sleeping for 30 seconds");
                TimeUnit.SECONDS.sleep(30);
            } catch (InterruptedException e) {
                log.error(sModule,className+":Thread waiting for EM connection to be up interrupted");
                Thread.currentThread().interrupt();             
            }
        }

        if (emStatus.get()) {
            try {
                Vertex vertex = new Vertex();
                Graph graph = new Graph();
                // The event supplies the vertex id, name and type, and topologyAttributes adds the
                // decorated values.
                String atcAttributeJson = reportInfraAttributes(topologyAttributes, vertex, graph, event);
                AttributeDecorationUtil.logDebug(sModule,className+":Attributes reported from Agent Attribute Decorator extension to Enterprise Manager are"+atcAttributeJson);
                RemoteHttpResponse ret =
                        new RemoteHttpCallClient(fAgent.IAgent_getIsengardServerConnection().getConnectedServer().getPostOffice())
                        .doPost("/apm/appmap/ats/graph/store", atcAttributeJson, null);

                if(ret.getHttpCode() / 100 != 2) {
                    log.error(sModule,className+":Unexpected respond from topology store: "+ret.getHttpCode()+" "+
                                ret.getReasonPhrase()+" Body:"+(ret.getResponseBody() == null ? null : new String(ret.getResponseBody())));
                }
                else {
                    AttributeDecorationUtil.logDebug(sModule,className+":Agent Attribute Decorator extension attributes sent to EM successfully");
                }
                // As in reportAttributes, a 4xx answer clears the service's enable flag and stops
                // later periodic reports.
                if ((ret.getHttpCode() / 100) == 4) {
                    log.error(sModule,className+
                            ":Agent Attribute Decoration extension, can't find required API.Incompatiable Enterprise Manager or Agent version..");
                    log.error(sModule,className+":Agent Attribute Decoration extension has been stopped");
                        AttributeDecoratorService.setKEnableFeature(false);
                } 
            } catch(Exception e) {
           
                log.error(className+":"+e);      
            }
        }
    }

    /**
     * Builds the agent vertex with id "AGENT:" plus the host|process|agent triplet, e.g.
     * {"h1","p1","a1"} gives "AGENT:h1|p1|a1", in layer APM_INFRASTRUCTURE and with no edges. The
     * fixed name, type and source id are put first, so a topology entry with the same key replaces
     * them. With no triplet, the vertex and graph are never attached to atcAttribute before it is
     * serialized.
     */
    public static String reportAttributes(Map<String, Object> topologyAttributes, IAgent fAgent, Vertex vertex,
            Graph graph) {
        ATCAttribute atcAttribute = new ATCAttribute();
        Map<String, Object> attributes = new HashMap<>();

        atcAttribute.setLayer("APM_INFRASTRUCTURE");
        List<Vertex> vertices = new ArrayList<>();
        List<Map<String, String>> edges = new ArrayList<>();
        if (fAgent.IAgent_getHostProcessAgentTriplet() != null) {
            String[] agentTriplet = fAgent.IAgent_getHostProcessAgentTriplet();
            String qualifiedAgent = agentTriplet[0] + "|" + agentTriplet[1] + "|" + agentTriplet[2];
            attributes.put("name", qualifiedAgent);
            attributes.put("type", "AGENT");

            attributes.put("TTPlugin.sourceID", "AttributeDecoratorExtension");

            for (Map.Entry<String, Object> entry : topologyAttributes.entrySet()) {
                attributes.put(entry.getKey(), entry.getValue());
            }

            vertex.setId("AGENT:" + qualifiedAgent);
            vertex.setTTL(AgentInformationReporter.getAgentVertexTTL()); // Agent attribute TTL is set

            vertex.setAttributes(attributes);
            vertices.add(vertex);
            graph.setVertices(vertices);
            graph.setEdges(edges);
            atcAttribute.setGraph(graph);
        }
        return AttributeDecorationUtil.toJSON(atcAttribute);
    }

    /**
     * Builds an INFRASTRUCTURE-layer vertex whose id, name and type come from the event's
     * "VertexId", "name" and "type" parameters. Topology entries are copied after the fixed keys,
     * so a topology entry named "name" or "type" overrides them.
     */
    public static String reportInfraAttributes(Map<String, String> topologyAttributes, Vertex vertex, Graph graph,
            TransactionComponentData event) {
        ATCAttribute atcAttribute = new ATCAttribute();
        Map<String, Object> attributes = new HashMap<>();

        Map<?, ?> parameters = event.getParameters();
        // A parameter the event lacks yields null, which is stored in the attributes as it is.
        String nodeName = (String) parameters.get("name");
        String nodeType = (String) parameters.get("type");
        String vertexId = (String) parameters.get("VertexId");
        atcAttribute.setLayer("INFRASTRUCTURE");
        List<Vertex> vertices = new ArrayList<>();
        List<Map<String, String>> edges = new ArrayList<>();
        attributes.put("name", nodeName);
        attributes.put("type", nodeType);
        attributes.put("TTPlugin.sourceID", "AutomaticAttributeDecoratorExtension");

        for (Map.Entry<String, String> entry : topologyAttributes.entrySet()) {
            attributes.put(entry.getKey(), entry.getValue());
        }

        vertex.setId(vertexId);
        vertex.setTTL(AgentInformationReporter.getAgentVertexTTL()); // Agent attribute TTL is set

        vertex.setAttributes(attributes);
        vertices.add(vertex);
        graph.setVertices(vertices);
        graph.setEdges(edges);
        atcAttribute.setGraph(graph);
        return AttributeDecorationUtil.toJSON(atcAttribute);
    }

}
