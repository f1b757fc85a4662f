/*
 * A payload-free event: only the source object given to the constructor is kept.
 */
package app.galnezo;

import java.util.EventObject;

public class ParameterEvent extends EventObject {
    public ParameterEvent(Object source) {
        super(source);
    }
}
