package com.wily.introscope.agent.connection;

import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the agent's server connection: it holds the server's address, and tells its
 * observers when the connection comes up or goes down. An observer added while connected hears
 * connectionUp at once.
 */
public class IsengardServerConnectionManager {

    private final List<IServerConnectionNotification> observers = new CopyOnWriteArrayList<>();
    private volatile URL server;

    public void addConnectionObserver(IServerConnectionNotification observer) {
        observers.add(observer);
        if (server != null) {
            observer.connectionUp();
        }
    }

    public boolean shouldSendData() {
        return server != null;
    }

    /** The server connected to: here this manager, which holds its address. */
    public IsengardServerConnectionManager getConnectedServer() {
        return this;
    }

    /** The address that the server takes HTTP requests on. */
    public URL getPostOffice() {
        return server;
    }

    /** Connects to the server at that address, or disconnects with null. */
    public void setServer(URL address) {
        server = address;
        for (IServerConnectionNotification observer : observers) {
            if (address == null) {
                observer.connectionDown();
            } else {
                observer.connectionUp();
            }
        }
    }
}
