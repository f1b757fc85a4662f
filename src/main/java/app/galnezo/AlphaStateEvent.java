/*
 * Wraps an AlphaState so it can be delivered through AlphaListener.onAlphaState.
 */
package app.galnezo;

import java.util.EventObject;

public class AlphaStateEvent extends EventObject
{
    private AlphaState state;
    public AlphaStateEvent(Object source, AlphaState state)
    {
        super(source);
        this.state = state;
    }

    public AlphaState getState()
    {
        return  state;
    }

    @Override
    public String toString()
    {
        // Delegates to the wrapped state, so a null state makes this throw NullPointerException.
        return state.toString();
    }
}
