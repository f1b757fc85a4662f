/*
 * Wraps a LogItemList so it can be delivered through AlphaListener.onLogList.
 */
package app.galnezo;

import java.util.EventObject;

public class LogListEvent extends EventObject
{
    private LogItemList list;

    public LogListEvent(Object source, LogItemList list)
    {
        super(source);
        this.list = list;
    }

    public LogItemList getList() {
        return list;
    }
}
