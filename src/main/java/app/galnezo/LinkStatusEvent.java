/*
 * Event that carries nothing but its source.
 */
package app.galnezo;

import java.util.EventObject;

public class LinkStatusEvent extends EventObject {
    public LinkStatusEvent(Object source) {
        super(source);
    }
}
