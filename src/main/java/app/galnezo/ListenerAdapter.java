package app.galnezo;

/**
 * Empty callbacks, so subclasses override only the ones they need.
 */
public class ListenerAdapter implements AlphaListener {

    @Override
    public void onMessage(MessageEvent evt) {
    }

    @Override
    public void onVersion(VersionEvent evt) {
    }

    @Override
    public void onStatus(StatusEvent evt) {
    }

}
