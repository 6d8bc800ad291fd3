package com.ca.apm.agent.attribute.extension.util;

import com.ca.agent.attribute.extension.config.AttributeDecorationConfiguration;
import org.apache.commons.io.monitor.FileAlterationListenerAdaptor;

import java.io.File;

/**
 * Hands each file that the monitors see created, changed or deleted to the configuration, which
 * reloads when the file is one of its own.
 */
public class AttributeDecorationFileChangeListener extends FileAlterationListenerAdaptor {

    private final AttributeDecorationConfiguration attributeDecorationConfig;

    public AttributeDecorationFileChangeListener(AttributeDecorationConfiguration attributeDecorationConfig) {
        this.attributeDecorationConfig = attributeDecorationConfig;
    }

    @Override
    public void onFileCreate(File file) {
        attributeDecorationConfig.checkIfChangedFileIsPresentInConfiguration(file);
    }

    @Override
    public void onFileChange(File file) {
        attributeDecorationConfig.checkIfChangedFileIsPresentInConfiguration(file);
    }

    @Override
    public void onFileDelete(File file) {
        attributeDecorationConfig.checkIfChangedFileIsPresentInConfiguration(file);
    }
}
