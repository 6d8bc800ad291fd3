/*
 * Holds one sentinel file's settings as five strings fixed at construction. setValueIfNotFound is
 * kept as text rather than a boolean, and the properties reader leaves "" in any position it
 * lacks.
 */
package com.ca.apm.agent.attribute.extension.model;

import java.util.Objects;

/**
 * A sentinel file: its attribute takes valueIfFound while the file exists, and valueIfNotFound
 * while it doesn't, when setValueIfNotFound is "true".
 */
public class SentinelFileConfiguration {

    private String fileName;
    private String attributeName;
    private String valueIfFound;
    private String valueIfNotFound;
    /**
     * The sentinel test below shows the effect of this text: "true" reports the not-found value,
     * and "false" reports no attribute at all.
     */
    private String setValueIfNotFound;

    public SentinelFileConfiguration(String fileName, String attributeName, String valueIfFound,
            String valueIfNotFound, String setValueIfNotFound) {
        this.fileName = fileName;
        this.attributeName = attributeName;
        this.valueIfFound = valueIfFound;
        this.valueIfNotFound = valueIfNotFound;
        this.setValueIfNotFound = setValueIfNotFound;
    }

    public String getFileName() {
        return fileName;
    }

    public String getAttributeName() {
        return attributeName;
    }

    public String getValueIfFound() {
        return valueIfFound;
    }

    public String getValueIfNotFound() {
        return valueIfNotFound;
    }

    public String getSetValueIfNotFound() {
        return setValueIfNotFound;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof SentinelFileConfiguration)) {
            return false;
        }
        SentinelFileConfiguration other = (SentinelFileConfiguration) obj;
        // All five fields decide equality. Two entries for the same file with different attribute
        // names or values therefore stay separate.
        return Objects.equals(fileName, other.fileName) && Objects.equals(attributeName, other.attributeName)
                && Objects.equals(valueIfFound, other.valueIfFound)
                && Objects.equals(valueIfNotFound, other.valueIfNotFound)
                && Objects.equals(setValueIfNotFound, other.setValueIfNotFound);
    }

    @Override
    public int hashCode() {
        return Objects.hash(fileName, attributeName, valueIfFound, valueIfNotFound, setValueIfNotFound);
    }

    @Override
    public String toString() {
        return "SentinelFileConfiguration [fileName=" + fileName + ", attributeName=" + attributeName
                + ", valueIfFound=" + valueIfFound + ", valueIfNotFound=" + valueIfNotFound
                + ", setValueIfNotFound=" + setValueIfNotFound + "]";
    }
}
