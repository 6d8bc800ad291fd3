/*
 * Holds the eight sections of the attribute decoration configuration, each a list that starts out
 * empty. The getters return the live lists, and the properties reader fills the file, sentinel,
 * application and manifest sections by adding to them. The system property, environment variable
 * and static attribute sections can also be replaced whole through setters, which is how the hot
 * properties update them.
 */
package com.ca.apm.agent.attribute.extension.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Attribute decoration configuration: what the JSON file holds, or what the agent properties give.
 * A section that the JSON lacks stays an empty list.
 */
public class Configuration {

    /**
     * The initializers make every section an empty list rather than null when nothing fills it. A
     * setter called with null would undo this for that section.
     */
    private List<String> environmentProperties = new ArrayList<>();
    private List<String> systemProperties = new ArrayList<>();
    private List<StaticAttributeConfiguration> staticAttributeConfiguration = new ArrayList<>();
    private List<ExternalFileConfiguration> externalFileConfiguration = new ArrayList<>();
    private List<SentinelFileConfiguration> sentinelFileConfiguration = new ArrayList<>();
    private List<ApplicationAttributeConfiguration> applicationConfiguration = new ArrayList<>();
    private List<ManifestFileConfiguration> manifestFileConfiguration = new ArrayList<>();
    private List<InfrastructureConfiguration> infraStrcutureConfiguration = new ArrayList<>();

    public List<String> getEnvironmentProperties() {
        return environmentProperties;
    }

    /**
     * Replaces the list reference without copying, so later changes to the caller's list show
     * through here.
     */
    public void setEnvironmentProperties(List<String> environmentProperties) {
        this.environmentProperties = environmentProperties;
    }

    public List<String> getSystemProperties() {
        return systemProperties;
    }

    public void setSystemProperties(List<String> systemProperties) {
        this.systemProperties = systemProperties;
    }

    public List<StaticAttributeConfiguration> getStaticAttributeConfiguration() {
        return staticAttributeConfiguration;
    }

    public void setStaticAttributeConfiguration(List<StaticAttributeConfiguration> staticAttributeConfiguration) {
        this.staticAttributeConfiguration = staticAttributeConfiguration;
    }

    /**
     * This section has no setter and is filled only by adding to the returned list.
     */
    public List<ExternalFileConfiguration> getExternalFileConfiguration() {
        return externalFileConfiguration;
    }

    public List<SentinelFileConfiguration> getSentinelFileConfiguration() {
        return sentinelFileConfiguration;
    }

    public List<ApplicationAttributeConfiguration> getApplicationConfiguration() {
        return applicationConfiguration;
    }

    public List<ManifestFileConfiguration> getManifestFileConfiguration() {
        return manifestFileConfiguration;
    }

    public List<InfrastructureConfiguration> getInfraStrcutureConfiguration() {
        return infraStrcutureConfiguration;
    }

    @Override
    public String toString() {
        return "Configuration [environmentProperties=" + environmentProperties + ", systemProperties="
                + systemProperties + ", staticAttributeConfiguration=" + staticAttributeConfiguration
                + ", externalFileConfiguration=" + externalFileConfiguration + ", sentinelFileConfiguration="
                + sentinelFileConfiguration + ", applicationConfiguration=" + applicationConfiguration
                + ", manifestFileConfiguration=" + manifestFileConfiguration + "]";
    }
}
