package com.wily.util.feedback;

/**
 * Stand-in for the agent's log of one application: info, warnings and errors go to standard
 * error, with the application's name; debug is off.
 */
public class ApplicationFeedback implements IModuleFeedbackChannel {

    private final String name;

    public ApplicationFeedback(String name) {
        this.name = name;
    }

    private void print(String level, Object module, String message) {
        System.err.println("[" + level + "] [" + name + (module == null ? "" : "." + module) + "] " + message);
    }

    @Override
    public boolean isDebugEnabled(Module module) {
        // Debug stays off in this stub, and every debug overload below drops its message, whereas
        // the agent's log writes debug lines when its level allows them.
        return false;
    }

    @Override
    public void debug(Module module, String message) {
    }

    @Override
    public void debug(Module module, String message, Throwable error) {
    }

    @Override
    public void debug(String message) {
    }

    @Override
    public void debug(Throwable error) {
    }

    @Override
    public void info(Module module, String message) {
        print("INFO", module, message);
    }

    @Override
    public void warn(Module module, String message) {
        print("WARN", module, message);
    }

    @Override
    public void warn(String message) {
        print("WARN", null, message);
    }

    @Override
    public void error(Module module, String message) {
        print("ERROR", module, message);
    }

    @Override
    public void error(String message) {
        print("ERROR", null, message);
    }
}
