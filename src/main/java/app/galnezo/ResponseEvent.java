package app.galnezo;

import java.util.EventObject;

public class ResponseEvent extends EventObject {
    public ResponseEvent(Object source) {
        super(source);
    }
}
