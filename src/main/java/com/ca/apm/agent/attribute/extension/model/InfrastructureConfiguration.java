package com.ca.apm.agent.attribute.extension.model;

/**
 * An entry of the JSON file's infraStrcutureConfiguration section. Nothing is read from it yet.
 */
public class InfrastructureConfiguration {
}
