/*
 * Turns one section of a CommSettings object into label and value rows for the base
 * DataDisplayFragment. Both setSettings and setSection must be called before the rows are built.
 * onResume calls refresh so getRows runs at that point, and a later change through either setter
 * shows only after another refresh. Each row is a map with a "title" key, holding the label plus a
 * tab-and-space suffix, and a "data" key, holding the value. The value is "-" where it is null or
 * matches the number that row checks for.
 */
package eu.alvavan.zonescan.install.device.maintenance.alpha;

import app.ui.base2.DataDisplayFragment;
import device.link.BufferWriter;
import app.galnezo.CommSettings;

import eu.alvavan.zonescan.install.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * @brief Fragment to display ALPHA settings
 */
public class AlphaSettingsListFragment extends DataDisplayFragment {

    /**
     * Source of every value shown; while it is null, getRows returns null.
     */
    private CommSettings settings;
    /**
     * Chooses which rows getRows builds; while it is null, getRows also returns null.
     */
    private SettingsSection section;

    @Override
    protected List<Map<String, String>> getRows() {
        // Both must be set; otherwise no list is built at all, not even an empty one.
        if(settings==null||section==null){
            return null;
        }
        List<Map<String, String>> data = new ArrayList<>();
        Map<String, String> entry;
        switch (section) {
            case SMTP_SETTINGS:
                entry = new HashMap<>();
                entry.put("title", getString(R.string.SMTP_Server) + "\t\t  ");
                entry.put("data", settings.getSmtpServer() == null ? "-" : settings.getSmtpServer());
                data.add(entry);
                entry = new HashMap<>();
                entry.put("title", getString(R.string.Port) + "\t\t  ");
                // A port of -1 is shown as "-", and any other number is shown in decimal.
                entry.put("data", settings.getSmtpPort() == -1 ? "-" : Integer.toString(settings.getSmtpPort()));
                data.add(entry);
                entry = new HashMap<>();
                entry.put("title", getString(R.string.Server_user_name) + "\t\t  ");
                entry.put("data", settings.getSmtpUser() == null ? "-" : settings.getSmtpUser());
                data.add(entry);
                entry = new HashMap<>();
                entry.put("title", getString(R.string.Server_user_password) + "\t\t  ");
                entry.put("data", settings.getSmtpPassword() != null ? settings.getSmtpPassword() : "-");
                data.add(entry);
                break;
            case POP3_SETTINGS:
                entry = new HashMap<>();
                entry.put("title", getString(R.string.POP3_Server) + "\t\t  ");
                entry.put("data", settings.getPop3Server() == null ? "-" : settings.getPop3Server());
                data.add(entry);
                entry = new HashMap<>();
                entry.put("title", getString(R.string.Port) + "\t\t  ");
                entry.put("data", settings.getPop3Port() == -1 ? "-" : Integer.toString(settings.getPop3Port()));
                data.add(entry);
                entry = new HashMap<>();
                entry.put("title", getString(R.string.Server_user_name) + "\t\t  ");
                entry.put("data", settings.getPop3User() == null ? "-" : settings.getPop3User());
                data.add(entry);
                entry = new HashMap<>();
                entry.put("title", getString(R.string.Server_user_password) + "\t\t  ");
                entry.put("data", settings.getPop3Password() != null ? settings.getPop3Password() : "-");
                data.add(entry);
                break;
            case MODEM_SETTINGS:
                entry = new HashMap<>();
                entry.put("title", getString(R.string.APN) + "\t\t  ");
                entry.put("data", settings.getApn() == null ? "-" : settings.getApn());
                data.add(entry);
                entry = new HashMap<>();
                entry.put("title", getString(R.string.APN_UserId) + "\t\t  ");
                entry.put("data", settings.getApnUser() == null ? "-" : settings.getApnUser());
                data.add(entry);
                entry = new HashMap<>();
                entry.put("title", getString(R.string.APN_Password) + "\t\t  ");
                entry.put("data", settings.getApnPassword() == null ? "-" : settings.getApnPassword());
                data.add(entry);
                entry = new HashMap<>();
                entry.put("title", getString(R.string.APN_Pin) + "\t\t  ");
                entry.put("data", settings.getPin() == null ? "-" : settings.getPin());
                data.add(entry);
                entry = new HashMap<>();
                entry.put("title", getString(R.string.APN_Band) + "\t\t  ");
                entry.put("data",
                        (settings.getGsmBand() >= 0 && settings.getGsmBand() <= 3) ?
                                getResources().getStringArray(R.array.APN_Bands)[settings.getGsmBand()] : "-");
                data.add(entry);
                break;
            // This section adds no rows, so it yields an empty list rather than null.
            case ETHERNET_SETTINGS:
                break;
            case COMMUNICATION_SETTINGS:
                entry = new HashMap<>();
                entry.put("title", getString(R.string.Preparation) + "\t\t  ");
                // A value of exactly 3000 is shown as "-" instead of being passed to
                // formatTime. The same rule applies to the following interval rows and to the
                // timezone offset.
                entry.put("data", settings.getStartPrepare() == 3000 ? "-" :
                        BufferWriter.formatTime(settings.getStartPrepare()));
                data.add(entry);

                entry = new HashMap<>();
                entry.put("title", getString(R.string.Measurement) + "\t\t  ");
                entry.put("data", settings.getCorrelationTime() == 3000 ? "-" :
                        BufferWriter.formatTime(settings.getCorrelationTime()));
                data.add(entry);

                entry = new HashMap<>();
                entry.put("title", getString(R.string.Read_Out) + "\t\t  ");
                entry.put("data", settings.getStartReadout() == 3000 ? "-" :
                        BufferWriter.formatTime(settings.getStartReadout()));
                data.add(entry);

                entry = new HashMap<>();
                entry.put("title", getString(R.string.Email) + "\t\t  ");
                entry.put("data", settings.getReadDailyMail() == 3000 ? "-" :
                        BufferWriter.formatTime(settings.getReadDailyMail()));
                data.add(entry);

                entry = new HashMap<>();
                entry.put("title", getString(R.string.Timezone_Offset) + "\t\t  ");
                // The offset is shown as the number, a space and the mins text; for example, 60
                // appears as 60 followed by that text.
                entry.put("data", settings.getTimezoneOffset() == 3000 ? "-" : settings.getTimezoneOffset() + " " + getString(R.string.mins));
                data.add(entry);
                break;
        }

        return data;
    }

    /**
     * Stores the reference only; the rows are rebuilt on the next refresh.
     */
    public void setSettings(CommSettings device2) {
        this.settings = device2;
    }

    public void setSection(SettingsSection section) {
        this.section = section;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds the rows each time the fragment resumes, picking up the settings and section
        // set before it was shown.
        refresh();
    }


    /**
     * Selects the row group. SMTP and POP3 give four rows each, MODEM and COMMUNICATION give five
     * each, and ETHERNET gives none.
     */
    public enum SettingsSection {
        SMTP_SETTINGS,
        POP3_SETTINGS,
        MODEM_SETTINGS,
        ETHERNET_SETTINGS,
        COMMUNICATION_SETTINGS
    }
}
