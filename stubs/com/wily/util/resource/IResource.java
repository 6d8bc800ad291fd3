package com.wily.util.resource;

/**
 * Stand-in for the agent's resource: where a configuration resource such as the profile lies.
 */
public interface IResource {

    boolean IResource_isFileResource();

    /** The file's path, for a file resource. */
    String IResource_getLocation();
}
