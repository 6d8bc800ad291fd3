/*
 * Pairs a jar file name with the application that receives its manifest attributes; both are plain
 * strings fixed at construction.
 */
package com.ca.apm.agent.attribute.extension.model;

import java.util.Objects;

/**
 * A jar whose main manifest attributes decorate the transaction events of an application.
 */
public class ManifestFileConfiguration {

    private String fileName;
    private String applicationName;

    public ManifestFileConfiguration(String fileName, String applicationName) {
        this.fileName = fileName;
        this.applicationName = applicationName;
    }

    public String getFileName() {
        return fileName;
    }

    public String getApplicationName() {
        return applicationName;
    }

    @Override
    public boolean equals(Object obj) {
        // Two entries are equal only when both the file and the application match. One jar listed
        // for two applications therefore makes two entries.
        return obj instanceof ManifestFileConfiguration
                && Objects.equals(fileName, ((ManifestFileConfiguration) obj).fileName)
                && Objects.equals(applicationName, ((ManifestFileConfiguration) obj).applicationName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(fileName, applicationName);
    }

    @Override
    public String toString() {
        return "ManifestFileConfiguration [fileName=" + fileName + ", applicationName=" + applicationName + "]";
    }
}
