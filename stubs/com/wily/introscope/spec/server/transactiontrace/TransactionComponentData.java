package com.wily.introscope.spec.server.transactiontrace;

import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the agent's transaction event: a resource path such as "Frontend|Apps|Orders" and
 * its parameters. A resource under "Servlets|" is a servlet's.
 */
public class TransactionComponentData {

    private final String resource;
    private final Map<String, String> parameters = new TreeMap<>();

    public TransactionComponentData(String resource) {
        this.resource = resource;
    }

    public String getResource() {
        return resource;
    }

    public Map<String, String> getParameters() {
        return parameters;
    }

    public boolean isServlet() {
        return resource.startsWith("Servlets|");
    }

    public void setParameterValue(String key, String value) {
        parameters.put(key, value);
    }
}
