package com.wily.util.properties.hot;

import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.feedback.Module;

/**
 * Stand-in for the agent's hot property with a Long value.
 */
public abstract class LongConfigurationProperty extends ConfigurationProperty {

    public LongConfigurationProperty(String name, Long defaultValue, String description, Object validator,
            boolean hot, boolean required, IModuleFeedbackChannel log, Module module, Object localizer) {
        super(name, defaultValue);
    }

    @Override
    protected Object parse(String text) {
        return Long.valueOf(text.trim());
    }
}
