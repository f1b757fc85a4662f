package app.galnezo;

import java.util.EventObject;

/**
 * Signals that the connection test status changed
 */
public class ConnectionTestEvent extends EventObject {

    /**
     * Stores the given reference, not a copy, so later changes to the test object show through
     * getTest.
     */
    private ConnectionTest test;
    
    /**
     * CTOR
     * @param source The event source
     * @param test The current connection test state
     */
    public ConnectionTestEvent(Object source, ConnectionTest test) {
        super(source);
        this.test = test;
    }

    /**
     * Return the current test status
     * @return The current test status
     */
    public ConnectionTest getTest() {
        return test;
    }
}
