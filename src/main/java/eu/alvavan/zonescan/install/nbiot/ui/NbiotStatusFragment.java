/*
 * Builds title/data rows for a data display from one of three sources, checked in a fixed order:
 * server configuration first, then settings, then device status. Credentials are added only when
 * the settings rows are shown. The setters only store references, and onResume calls the inherited
 * refresh so the rows reflect what was set. Missing values mostly show as "-".
 */
package eu.alvavan.zonescan.install.nbiot.ui;

import app.ui.base2.DataDisplayFragment;
import app.protocol.DeviceStatus;
import app.protocol.CredentialsCommand;
import app.protocol.ServerConfig;
import app.protocol.SettingsCommand;

import eu.alvavan.zonescan.install.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NbiotStatusFragment extends DataDisplayFragment {
    private DeviceStatus taskStatus;
    private ServerConfig gatewayInfo;
    private SettingsCommand timeInfo;
    private CredentialsCommand credentials;

    /**
     * Only the first non-null field among gatewayInfo, timeInfo and taskStatus produces rows, and
     * if all three are null the list is empty. Each row map uses the keys "title" and "data", and
     * every title gets a tab-and-space suffix.
     */
    @Override
    protected List<Map<String, String>> getRows() {
        List<Map<String, String>> rows = new ArrayList<>();
        Map<String, String> row1;
        Map<String, String> row2;
        Map<String, String> row3;
        Map<String, String> row4;
        Map<String, String> row5;
        if (gatewayInfo != null) {
            row1 = new HashMap<>();
            row1.put("title", getString(R.string.Gateway_Address) + "\t\t  ");
            row1.put("data", gatewayInfo.serverAddress1 == null ? "-" : gatewayInfo.serverAddress1);
            rows.add(row1);

            row2 = new HashMap<>();
            row2.put("title", getString(R.string.Port) + "\t\t  ");
            row2.put("data", gatewayInfo.serverPort1 == null ? "-" : gatewayInfo.serverPort1);
            rows.add(row2);

            row3 = new HashMap<>();
            row3.put("title", getString(R.string.APN) + "\t\t  ");
            row3.put("data", gatewayInfo.pdpContext == null ? "-" : gatewayInfo.pdpContext);
            rows.add(row3);
        } else if (timeInfo != null) {
            row1 = new HashMap<>();
            row1.put("title", getString(R.string.Time_Offset) + "\t\t  ");
            row1.put("data", timeInfo.tzOffset == -1 ? "-" : Integer.toString(timeInfo.tzOffset));
            rows.add(row1);

            row2 = new HashMap<>();
            row2.put("title", getString(R.string.Network_Contact_Time) + "\t\t  ");
            row2.put("data", timeInfo.minuteOfDay == -1 ? "-" : Integer.toString(timeInfo.minuteOfDay));
            rows.add(row2);

            // Credentials appear only in this branch, so they are ignored whenever gatewayInfo is
            // set. Their user and password are passed as they are, without the "-" substitution
            // used for the other rows.
            if (credentials != null) {
                row3 = new HashMap<>();
                row3.put("title", getString(R.string.NW_Username) + "\t\t  ");
                row3.put("data", credentials.user);
                rows.add(row3);

                row4 = new HashMap<>();
                row4.put("title", getString(R.string.NW_Password) + "\t\t  ");
                row4.put("data", credentials.password);
                rows.add(row4);
            }
        } else if (taskStatus != null) {
            row1 = new HashMap<>();
            row1.put("title", getString(R.string.LS_Current_Task) + "\t\t  ");
            row1.put("data", taskStatus.getTaskName() == null ? "-" : taskStatus.getTaskName());
            rows.add(row1);

            row2 = new HashMap<>();
            // When the status name is null the whole value becomes "-", and the uptime is not
            // shown either.
            row2.put("title", getString(R.string.LS_Next_Task) + "\t\t  ");
            // Shown as "<status> in <uptime>", e.g. "STAT_WAITING_NEXT_TASK in 1h:2m:5s".
            row2.put("data", taskStatus.getStatusName() == null ? "-" : taskStatus.getStatusName() + " in " + taskStatus.getUptimeText());
            rows.add(row2);

            row3 = new HashMap<>();
            // The four error rows read error slots 0 to 3 in order, and each shows "-" when
            // getErrorName returns null for its slot.
            row3.put("title", getString(R.string.LS_Error_1) + "\t\t  ");
            row3.put("data", taskStatus.getErrorName(0) == null ? "-" : taskStatus.getErrorName(0));
            rows.add(row3);

            row4 = new HashMap<>();
            row4.put("title", getString(R.string.LS_Error_2) + "\t\t  ");
            row4.put("data", taskStatus.getErrorName(1) == null ? "-" : taskStatus.getErrorName(1));
            rows.add(row4);

            row5 = new HashMap<>();
            row5.put("title", getString(R.string.LS_Error_3) + "\t\t  ");
            row5.put("data", taskStatus.getErrorName(2) == null ? "-" : taskStatus.getErrorName(2));
            rows.add(row5);

            Map<String, String> row6 = new HashMap<>();
            row6.put("title", getString(R.string.LS_Error_4) + "\t\t  ");
            row6.put("data", taskStatus.getErrorName(3) == null ? "-" : taskStatus.getErrorName(3));
            rows.add(row6);
        }
        return rows;
    }

    /**
     * None of the setters clears the other fields, so the priority in getRows decides what
     * appears. For example, setting both gateway info and task status shows only the three gateway
     * rows.
     */
    public void setTaskStatus(DeviceStatus taskStatus) {
        this.taskStatus = taskStatus;
    }

    public void setGatewayInfo(ServerConfig gatewayInfo) {
        this.gatewayInfo = gatewayInfo;
    }

    public void setTimeInfo(SettingsCommand timeInfo) {
        this.timeInfo = timeInfo;
    }

    public void setCredentials(CredentialsCommand credentials) {
        this.credentials = credentials;
    }

    /**
     * Refreshing here makes values passed to the setters while the fragment was not resumed show
     * when it comes back.
     */
    @Override
    public void onResume() {
        super.onResume();
        refresh();
    }
}
