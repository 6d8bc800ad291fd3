/*
 * Implements Gson's per-type hook for StaticAttributeConfiguration. It reads both fields by hand,
 * so that values can take either the single or the array form.
 */
package com.ca.apm.agent.attribute.extension.util;

import com.ca.apm.agent.attribute.extension.model.StaticAttributeConfiguration;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Type;

/**
 * Reads a static attribute from the JSON file. Its "values" may be one string or an array of
 * strings; without values the list is empty.
 */
public class StaticAttributeCfgDeserializer implements JsonDeserializer<StaticAttributeConfiguration> {

    @Override
    public StaticAttributeConfiguration deserialize(JsonElement json, Type typeOfT,
            JsonDeserializationContext context) {
        // getAsJsonObject throws IllegalStateException when the element is not a JSON object.
        JsonObject object = json.getAsJsonObject();
        StaticAttributeConfiguration staticAttribute = new StaticAttributeConfiguration();
        JsonElement name = object.get("attributeName");
        // A missing or JSON-null attributeName leaves the name null.
        staticAttribute.setAttributeName(name == null || name.isJsonNull() ? null : name.getAsString());
        JsonElement values = object.get("values");
        if (values != null && values.isJsonArray()) {
            for (JsonElement value : values.getAsJsonArray()) {
                staticAttribute.getValues().add(value.getAsString());
            }
        } else if (values != null && values.isJsonPrimitive()) {
            staticAttribute.getValues().add(values.getAsString());
        }
        return staticAttribute;
    }
}
