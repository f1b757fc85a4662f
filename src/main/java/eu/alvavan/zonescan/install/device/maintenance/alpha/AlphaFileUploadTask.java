/*
 * Timer task that, when it fires, shows a received log file in the maintenance activity. Nothing
 * happens unless the result carries a LogItemList payload and a file is given. The display call is
 * posted to the UI thread because Timer runs tasks on a background thread.
 */
package eu.alvavan.zonescan.install.device.maintenance.alpha;

import app.galnezo.LogItemList;

import eu.alvavan.zonescan.install.device.communication.ConnectionTestResult;

import java.io.File;
import java.util.TimerTask;

class AlphaFileUploadTask extends TimerTask {

    final AlphaMaintenanceActivity activity;
    final ConnectionTestResult result;
    final File file;

    AlphaFileUploadTask(AlphaMaintenanceActivity activity, ConnectionTestResult result, File file){
        this.activity = activity;
        this.result = result;
        this.file = file;
    }

    @Override
    public void run() {
        if (result.getPayload() != null && (result.getPayload() instanceof LogItemList) && file != null) {
            activity.runOnUiThread(()-> activity.showLogFile((LogItemList) result.getPayload(),file));
        }
    }
}
