/*
 * Holds the vertices and edges of a report, each edge a map of strings. This class only sets its
 * fields and never reads them.
 */
package com.ca.apm.agent.attribute.extension.model;

import java.util.List;
import java.util.Map;

/**
 * The vertices and edges of a report.
 */
public class Graph {

    private List<Vertex> vertices;
    private List<Map<String, String>> edges;

    public void setVertices(List<Vertex> vertices) {
        this.vertices = vertices;
    }

    public void setEdges(List<Map<String, String>> edges) {
        this.edges = edges;
    }
}
