package eu.alvavan.zonescan.install.nbiot.ui;

import java.io.File;
import java.util.TimerTask;

/**
 * A simple timer task that handles updating the content of an activity with new log messages.
 *
 */
class LogFileRefreshTask extends TimerTask {
    final NBIoTLoggerMaintenanceActivity activity;
    final File file;

    LogFileRefreshTask(NBIoTLoggerMaintenanceActivity activity, File file) {
        this.activity = activity;
        this.file = file;
    }

    @Override
    public void run() {
        // This runs on the Timer thread, so the checks and drawing are posted to the UI thread.
        // It skips ticks with no messages or no file.
        if (file!=null) {
            activity.runOnUiThread(() -> {
                if (activity.logMessages != null && !activity.logMessages.isEmpty()) {
                    activity.showLogFiles(activity.logMessages, file);
                }
            });
        }
    }
}
