package com.wily.util.feedback;

/**
 * Stand-in for the agent's log: the overloads that the extension calls.
 */
public interface IModuleFeedbackChannel {

    boolean isDebugEnabled(Module module);

    void debug(Module module, String message);

    void debug(Module module, String message, Throwable error);

    void debug(String message);

    void debug(Throwable error);

    void info(Module module, String message);

    void warn(Module module, String message);

    void warn(String message);

    void error(Module module, String message);

    void error(String message);
}
