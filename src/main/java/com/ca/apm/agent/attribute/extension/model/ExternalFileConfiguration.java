/*
 * Holds the settings of one external attribute file as seven strings set at construction; only the
 * delimiter can change afterwards. Equality and hash use all seven fields. Two entries for the
 * same file therefore count as one only when every setting matches, including the empty strings
 * the properties reader uses for missing settings.
 */
package com.ca.apm.agent.attribute.extension.model;

import java.util.Objects;

/**
 * An external file of attributes: key/value lines split at the delimiter, or a JSON file, with an
 * optional name prefix and include/exclude filters on the names.
 */
public class ExternalFileConfiguration {

    private String fileName;
    private String delimiter;
    private String prefix;
    private String includePrefix;
    private String excludePrefix;
    private String includeSuffix;
    private String excludeSuffix;

    public ExternalFileConfiguration(String fileName, String delimiter, String prefix, String includePrefix,
            String excludePrefix, String includeSuffix, String excludeSuffix) {
        this.fileName = fileName;
        this.delimiter = delimiter;
        this.prefix = prefix;
        this.includePrefix = includePrefix;
        this.excludePrefix = excludePrefix;
        this.includeSuffix = includeSuffix;
        this.excludeSuffix = excludeSuffix;
    }

    public String getFileName() {
        return fileName;
    }

    public String getDelimiter() {
        return delimiter;
    }

    /**
     * The delimiter takes part in equals and hashCode. Changing it on an entry already held in a
     * hash-based set or map leaves that entry filed under its old hash.
     */
    public void setDelimiter(String delimiter) {
        this.delimiter = delimiter;
    }

    public String getPrefix() {
        return prefix;
    }

    public String getIncludePrefix() {
        return includePrefix;
    }

    public String getExcludePrefix() {
        return excludePrefix;
    }

    public String getIncludeSuffix() {
        return includeSuffix;
    }

    public String getExcludeSuffix() {
        return excludeSuffix;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ExternalFileConfiguration)) {
            return false;
        }
        ExternalFileConfiguration other = (ExternalFileConfiguration) obj;
        // Objects.equals lets a null field match only null, so a null setting differs from an
        // empty one.
        return Objects.equals(fileName, other.fileName) && Objects.equals(delimiter, other.delimiter)
                && Objects.equals(prefix, other.prefix) && Objects.equals(includePrefix, other.includePrefix)
                && Objects.equals(excludePrefix, other.excludePrefix)
                && Objects.equals(includeSuffix, other.includeSuffix)
                && Objects.equals(excludeSuffix, other.excludeSuffix);
    }

    @Override
    public int hashCode() {
        return Objects.hash(fileName, delimiter, prefix, includePrefix, excludePrefix, includeSuffix, excludeSuffix);
    }

    @Override
    public String toString() {
        return "ExternalFileConfiguration [fileName=" + fileName + ", delimiter=" + delimiter + ", prefix=" + prefix
                + ", includePrefix=" + includePrefix + ", excludePrefix=" + excludePrefix + ", includeSuffix="
                + includeSuffix + ", excludeSuffix=" + excludeSuffix + "]";
    }
}
