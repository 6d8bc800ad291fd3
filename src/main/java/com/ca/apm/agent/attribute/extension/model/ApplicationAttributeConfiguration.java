/*
 * Pairs an application name with a map from attribute names to values. The properties reader gives
 * each entry one attribute, while a JSON entry can carry several. Equality needs both the name and
 * the whole map to match, so the same application with different attributes counts as two entries.
 */
package com.ca.apm.agent.attribute.extension.model;

import java.util.Map;
import java.util.Objects;

/**
 * Attributes that decorate the transaction events of one application, or of every application
 * when the name is "all".
 */
public class ApplicationAttributeConfiguration {

    private String applicationName;
    private Map<String, String> attributes;

    public ApplicationAttributeConfiguration(String applicationName, Map<String, String> attributes) {
        this.applicationName = applicationName;
        // The map is stored as given and never copied. When it comes from the properties reader,
        // it is an immutable singleton map.
        this.attributes = attributes;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof ApplicationAttributeConfiguration
                && Objects.equals(applicationName, ((ApplicationAttributeConfiguration) obj).applicationName)
                && Objects.equals(attributes, ((ApplicationAttributeConfiguration) obj).attributes);
    }

    @Override
    public int hashCode() {
        return Objects.hash(applicationName, attributes);
    }

    @Override
    public String toString() {
        return "ApplicationAttributeConfiguration [applicationName=" + applicationName + ", attributes="
                + attributes + "]";
    }
}
