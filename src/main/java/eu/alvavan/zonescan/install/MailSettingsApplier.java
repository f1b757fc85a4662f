/*
 * Copies a fixed set of mail settings from a Records object into the app's preferences under the
 * same key names, one key at a time. A boolean key missing from the records is stored as true and
 * a missing string key as an empty string. Every preference is therefore written each time, and
 * earlier values are replaced.
 */
package eu.alvavan.zonescan.install;

import android.content.Context;

import app.model.store.Records;

import eu.alvavan.common.android.ui.util.PreferenceHelper;

public class MailSettingsApplier {

    /**
     * A missing key means true, not false. A stored value that is not a Boolean makes the cast
     * throw ClassCastException.
     */
    private static boolean readBooleanSetting(String key, Records params) {
        Boolean typedValue = (Boolean) params.getTypedValue(key);
        if (typedValue == null) {
            return true;
        } else {
            return typedValue;
        }
    }

    /**
     * A missing key becomes an empty string. Stored values must already be strings, since the cast
     * fails for other types such as an Integer.
     */
    private static String readStringSetting(String key, Records params) {
        String typedValue = (String) params
                .getTypedValue(key);
        if (typedValue == null) {
            return "";
        } else {
            return typedValue;
        }
    }

    /**
     * Copy the values from mailParams to the internal preferences.
     *
     * @param mailParams data source
     */
    public static void applyMailSettings(final Context c, Records mailParams) {
        boolean gtmMailDefault = readBooleanSetting("settings_alvavan_mail", mailParams);
        PreferenceHelper
                .putBooleanPref(c, "settings_alvavan_mail", gtmMailDefault);

        String smtpServer = readStringSetting("settings_smtp_server", mailParams);
        PreferenceHelper
                .putStringPref(c, "settings_smtp_server", smtpServer);
        // Ports are read and stored as strings, which matches how provisionMailSettings writes
        // them with Integer.toString.
        String smtpPort = readStringSetting("settings_smtp_port", mailParams);
        PreferenceHelper
                .putStringPref(c, "settings_smtp_port", smtpPort);
        String smtpUser = readStringSetting("settings_smtp_userid", mailParams);
        PreferenceHelper
                .putStringPref(c, "settings_smtp_userid", smtpUser);
        String smtpPwd = readStringSetting("settings_smtp_password", mailParams);
        PreferenceHelper
                .putStringPref(c, "settings_smtp_password", smtpPwd);
        // Records without settings_smtp_auth still turn SMTP authentication on, because the reader
        // defaults to true.
        boolean smpauthDefault = readBooleanSetting("settings_smtp_auth", mailParams);
        PreferenceHelper
                .putBooleanPref(c, "settings_smtp_auth",
                        smpauthDefault);
        String smtpSender = readStringSetting("settings_smtp_sender_address", mailParams);
        PreferenceHelper
                .putStringPref(c,
                        "settings_smtp_sender_address", smtpSender);

        // POP3 entries follow the same pattern. An absent server name replaces any earlier one
        // with an empty string.
        String popServer = readStringSetting("settings_pop3_server", mailParams);
        PreferenceHelper
                .putStringPref(c, "settings_pop3_server", popServer);
        String popPort = readStringSetting("settings_pop3_port", mailParams);
        PreferenceHelper
                .putStringPref(c, "settings_pop3_port", popPort);
        String popUser = readStringSetting("settings_pop3_userid", mailParams);
        PreferenceHelper
                .putStringPref(c, "settings_pop3_userid", popUser);
        String popPwd = readStringSetting("settings_pop3_password", mailParams);
        PreferenceHelper
                .putStringPref(c, "settings_pop3_password", popPwd);
    }

}
