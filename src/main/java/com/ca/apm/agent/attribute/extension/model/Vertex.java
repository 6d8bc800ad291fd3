package com.ca.apm.agent.attribute.extension.model;

import java.util.Map;

/**
 * One reported vertex: its id, how long the server keeps it, and its attributes.
 */
public class Vertex {

    private String id;
    private long TTL;
    private Map<String, Object> attributes;

    public void setId(String id) {
        this.id = id;
    }

    public void setTTL(long ttl) {
        this.TTL = ttl;
    }

    public void setAttributes(Map<String, Object> attributes) {
        this.attributes = attributes;
    }
}
