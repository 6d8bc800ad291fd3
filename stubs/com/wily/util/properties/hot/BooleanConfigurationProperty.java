package com.wily.util.properties.hot;

import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.feedback.Module;

/**
 * Stand-in for the agent's hot property with a Boolean value: "true" in any case is true.
 */
public abstract class BooleanConfigurationProperty extends ConfigurationProperty {

    public BooleanConfigurationProperty(String name, Boolean defaultValue, String description, boolean hot,
            boolean required, IModuleFeedbackChannel log, Module module, Object localizer) {
        super(name, defaultValue);
    }

    @Override
    protected Object parse(String text) {
        return Boolean.valueOf(text.trim());
    }
}
