/*
 * Immutable event carrying a new link connection state and a text naming the link;
 * LinkEventDispatcher.onConnectionState sends it to every general listener.
 */
package app.galnezo;

import java.util.EventObject;

/**
 * A change of the link state; info names the link.
 */
public class ConnectionStateEvent extends EventObject {
    private final ConnState state;
    private final String info;

    public ConnectionStateEvent(Object source, ConnState state, String info) {
        super(source);
        this.state = state;
        this.info = info;
    }

    public ConnState getState() {
        return state;
    }

    public String getInfo() {
        return info;
    }
}
