package app.settings.sync;

import app.galnezo.ConnectionStateEvent;

/**
 * Every method has an empty body and ignores its arguments, so calling one never reaches the
 * listener. BaseGalnezoHandler calls ClientListener directly instead.
 */
public final class ContactEvents {

    /**
     * Hook for connection status notifications; does nothing.
     *
     * @param listener      listener instance.
     * @param requestStatus protocol status.
     * @param event         status event.
     */
    public static void notifyStatus(final ClientListener listener, final ContactRequest requestStatus, final ConnectionStateEvent event) {
    }

    /**
     * Hook for progress notifications; does nothing.
     *
     * @param listener listener instance.
     * @param address  device address.
     * @param value    progress value.
     */
    public static void notifyProgress(final ClientListener listener, final int address, final double value) {
    }

    /**
     * Hook for wake up end notifications; does nothing.
     *
     * @param listener listener instance.
     * @param wakeup   wakeup instance.
     */
    public static void notifyWakeup(final ClientListener listener, final int wakeup) {
    }

}
