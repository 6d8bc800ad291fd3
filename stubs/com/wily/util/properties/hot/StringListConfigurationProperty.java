package com.wily.util.properties.hot;

import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.feedback.Module;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the agent's hot property with a list value: the text split on commas, each item
 * trimmed; a blank text is an empty list.
 */
public abstract class StringListConfigurationProperty extends ConfigurationProperty {

    public StringListConfigurationProperty(String name, List<String> defaultValue, String description,
            Object validator, boolean hot, boolean required, IModuleFeedbackChannel log, Module module,
            Object localizer) {
        super(name, defaultValue);
    }

    @Override
    protected Object parse(String text) {
        List<String> items = new ArrayList<>();
        if (!text.trim().isEmpty()) {
            for (String item : text.split(",", -1)) {
                items.add(item.trim());
            }
        }
        return items;
    }
}
