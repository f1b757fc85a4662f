/*
 * Builds the command objects sent to a gateway from the project's stored settings. Each public
 * method reads the project's settings Records through SelectionManager, copies the relevant keys
 * into a ServerConfig, SettingsCommand or CredentialsCommand, logs it and returns it. The values
 * are the ones GatewaySettingsFragment writes, including the time zone offset it computes on each
 * resume. Nothing is cached, so each call reflects the settings stored at that moment.
 */
package eu.alvavan.zonescan.install.gateway;

import app.protocol.CredentialsCommand;
import app.protocol.ServerConfig;
import app.protocol.SettingsCommand;
import app.model.store.Records;
import app.selection.SelectionManager;
import app.sensor.deployment.Project2;

import datetime.DateFormats;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.Date;

public class GatewayConfig {
    private static Logger LOG = LoggerFactory.getLogger(GatewayConfig.class);

    public static ServerConfig getGatewayParameters(Project2 project) {
        ServerConfig serverConfig = new ServerConfig();
        // The settings are fetched fresh on every call, so edits saved by the settings screen are
        // picked up without restarting.
        Records meta = SelectionManager.getInstance().getMeasStore().getProjectSettings(project.getId());

        // The primary and secondary server slots both get the same address, and the two port slots
        // below get the same port.
        serverConfig.serverAddress1 = meta.getTypedValue("settings_gateway_address");
        serverConfig.serverAddress2 = meta.getTypedValue("settings_gateway_address");

        serverConfig.serverPort1 = meta.getTypedValue("settings_gateway_port");
        serverConfig.serverPort2 = meta.getTypedValue("settings_gateway_port");

        serverConfig.pdpContext = meta.getTypedValue("settings_gateway_apn");
        serverConfig.carrierId = "";
        serverConfig.networkOperator = meta.getTypedValue("settings_nw_operator");

        // For example "20,8,3" becomes "3,20,8,3"; a null or empty band setting yields an empty
        // string.
        serverConfig.usedBands = encodeBands((String)meta.getTypedValue("settings_nw_bands"));

        LOG.info("Gateway parameters :" + serverConfig.toString());

        return serverConfig;
    }

    // Prefixes the comma separated band list with the number of bands
    private static String encodeBands(String bandText) {
        if(bandText == null || bandText.isEmpty()) {
            return "";
        } else {
            // String.split drops trailing empty strings, so "20,8," counts 2 bands and gives
            // "2,20,8,".
            String[] strings = bandText.split(",");
            return strings.length + "," + bandText;
        }
    }

    public static SettingsCommand getNetworkTimeParameters(Project2 project) {
        SettingsCommand nwParams = new SettingsCommand();
        Records meta = SelectionManager.getInstance().getMeasStore().getProjectSettings(project.getId());

        String offset = meta.getTypedValue("settings_nw_contact_time_offset");
        String contactTime = meta.getTypedValue("settings_nw_contact_time");

        // A missing offset sends 0; a non-numeric value makes Integer.parseInt throw
        // NumberFormatException, as does a non-numeric contact time below.
        nwParams.tzOffset = (offset == null || offset.isEmpty()) ? 0 : Integer.parseInt(offset);
        int currentMinute = DateFormats.getMinuteOfDay(new Date());
        // The contact time is added to the current minute of the day, e.g. 600 plus "5" gives 605;
        // past midnight it wraps, 1438 plus "5" gives 3. If no contact time is set, 0 is sent.
        nwParams.minuteOfDay = (contactTime == null || contactTime.isEmpty()) ? 0 : (currentMinute + Integer.parseInt(contactTime)) % 1440;

        LOG.info("Network time parameters :" + nwParams.toString());
        return nwParams;
    }

    public static CredentialsCommand getNetworkCredentials(Project2 project) {
        CredentialsCommand credentials = new CredentialsCommand();
        Records meta = SelectionManager.getInstance().getMeasStore().getProjectSettings(project.getId());

        String user = meta.getTypedValue("settings_nw_username");
        String password = meta.getTypedValue("settings_nw_password");

        credentials.user = user;
        credentials.password = password;
        // Only the user name is written to the log, not the password.
        LOG.info("Network credentials :" + credentials.user);

        return credentials;
    }
}
