package com.ca.apm.agent.attribute.extension.model;

/**
 * What a report posts to the server: a layer and its graph.
 */
public class ATCAttribute {

    private String layer;
    private Graph graph;

    public void setLayer(String layer) {
        this.layer = layer;
    }

    public void setGraph(Graph graph) {
        this.graph = graph;
    }
}
