package com.ca.apm.agent.attribute.extension.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A static attribute and its values. Two entries with the same name are equal, so a second entry
 * for a name merges its values into the first.
 */
public class StaticAttributeConfiguration {

    private String attributeName;
    private List<String> values = new ArrayList<>();

    public String getAttributeName() {
        return attributeName;
    }

    public void setAttributeName(String attributeName) {
        this.attributeName = attributeName;
    }

    public List<String> getValues() {
        return values;
    }

    public void setValues(List<String> values) {
        this.values = values;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof StaticAttributeConfiguration
                && Objects.equals(attributeName, ((StaticAttributeConfiguration) obj).attributeName);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(attributeName);
    }

    @Override
    public String toString() {
        return "StaticAttributeConfiguration [attributeName=" + attributeName + ", values=" + values + "]";
    }
}
