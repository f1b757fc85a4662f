/*
 * Reopens maintenance for the activity's current device on the UI thread each time the timer
 * fires, as Timer runs tasks on a background thread.
 */
package eu.alvavan.zonescan.install.device.maintenance.alpha;

import java.util.TimerTask;

class AlphaRefreshTask extends TimerTask {
    final AlphaMaintenanceActivity activity;

    AlphaRefreshTask(AlphaMaintenanceActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.runOnUiThread(() -> {
            activity.openMaintenance(activity.device);
        });
    }
}
