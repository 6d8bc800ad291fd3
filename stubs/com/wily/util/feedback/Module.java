package com.wily.util.feedback;

/**
 * Stand-in for the agent's log module: the name that a log line is filed under.
 */
public class Module {

    private final String name;

    public Module(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
