package com.wily.util.properties.hot;

/**
 * Stand-in for the agent's hot property: an agent property whose value the ConfigurationManager
 * hands to set, at registration and again on each change. Subclasses turn the property's text
 * into a value; the registering code overrides set.
 */
public abstract class ConfigurationProperty {

    private final String name;
    private final Object defaultValue;

    protected ConfigurationProperty(String name, Object defaultValue) {
        this.name = name;
        this.defaultValue = defaultValue;
    }

    public String getName() {
        return name;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    /** The value of the property's text. */
    protected abstract Object parse(String text);

    public abstract void set(Object value);
}
