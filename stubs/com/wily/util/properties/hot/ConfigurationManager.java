package com.wily.util.properties.hot;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the agent's hot configuration: a registered property gets its current value at
 * once, or its default while the agent has none, and again each time the agent's property
 * changes. A property registered again under the same name replaces the earlier one.
 */
public class ConfigurationManager {

    private final Properties properties;
    private final Map<String, ConfigurationProperty> registered = new ConcurrentHashMap<>();

    public ConfigurationManager(Properties properties) {
        this.properties = properties;
    }

    public void add(ConfigurationProperty property) {
        registered.put(property.getName(), property);
        property.set(valueOf(property));
    }

    /** The host's side: changes an agent property, and hands its new value on. */
    public void setProperty(String name, String value) {
        properties.setProperty(name, value);
        ConfigurationProperty property = registered.get(name);
        if (property != null) {
            property.set(valueOf(property));
        }
    }

    private Object valueOf(ConfigurationProperty property) {
        String text = properties.getProperty(property.getName());
        return text == null ? property.getDefaultValue() : property.parse(text);
    }
}
