/*
 * Adds device discovery, selection, status-change and update-progress callbacks to ClientListener;
 * no shown code calls them.
 */
package app.settings.sync;

import java.util.Set;

public interface StatusListener extends ClientListener {

    void onDevicesFound(Set<Integer> deviceSet);

    void onDeviceSelected(int deviceNumber);

    void onStatusChanged(ContactRequest contactRequest, int what);

    /**
     * Takes progress as an int percent with a status text, unlike ClientListener.onProgress, which
     * takes a double value.
     */
    void onUpdateProgress(String status, int percent);

}
