/*
 * Moves the communication settings of an Alpha logger between stored records and a CommSettings
 * object. loadDeviceConfig fills CommSettings from the device's records (Ethernet or APN by model,
 * plus timing) and, when the project exists, adds SMTP and POP3 from the project settings.
 * receiveSettings writes timing values from a received config back as the device's records. Both
 * look up the device by number and throw IllegalStateException when none is returned.
 */
package app.settings.sync;

import app.galnezo.CommSettings;
import app.data.export.MeasurementConverter;
import app.db.repo.dao.ProjectDao;
import app.db.repo.dao.RangeDao;
import app.device.AlphaModel;
import app.model.store.Records;
import app.selection.SelectionManager;
import app.sensor.deployment.Project2;
import app.sensor.deployment.device.logger.LoggerDevice;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.Date;

public class AlphaSettingsSync {

  protected Logger log = LoggerFactory.getLogger(AlphaSettingsSync.class);

  /**
   * Each value is cast to String, so a record holding another type throws ClassCastException.
   */
  private void applyApnSettings(Records records, CommSettings config) {
    String apn = (String) records.getTypedValue("settings_apn");
    String user = (String) records.getTypedValue("settings_apn_user_id");
    String password = (String) records.getTypedValue("settings_apn_password");
    String pinCode = (String) records.getTypedValue("settings_apn_pin");
    String band = (String) records.getTypedValue("settings_apn_band");
    // A missing or empty band becomes -1, "8" becomes 8, and a non-numeric band throws
    // NumberFormatException.
    int intBand = band != null && !band.isEmpty() ? Integer.valueOf(band) : -1;
    config.setApn(pinCode, intBand, apn, user, password);
  }

  private void applyEthernetSettings(Records records, CommSettings config) {
    Boolean dhcp = (Boolean) records.getTypedValue("settings_ethernet_dhcp");
    String ip = (String) records.getTypedValue("settings_ethernet_ip");
    String subnet = (String) records.getTypedValue("settings_ethernet_net_mask");
    String gateway = (String) records.getTypedValue("settings_ethernet_router");
    String dns = (String) records.getTypedValue("settings_ethernet_dns");

    // The DHCP flag must be present, since unboxing null throws; with DHCP on, the stored
    // addresses are dropped and only nulls are converted.
    if (dhcp) {
      ip = null;
      dns = null;
      subnet = null;
      gateway = null;
    }

    config.setNetwork(dhcp,
        MeasurementConverter.toInet4Address(ip),
        MeasurementConverter.toInet4Address(subnet),
        MeasurementConverter.toInet4Address(gateway),
        MeasurementConverter.toInet4Address(dns));
  }

  private void applyPop3Settings(Records records, CommSettings config) {
    String serverStr = (String) records.getTypedValue("settings_pop3_server");
    String portStr = (String) records.getTypedValue("settings_pop3_port");
    String user = (String) records.getTypedValue("settings_pop3_userid");
    String password = (String) records.getTypedValue("settings_pop3_password");
    // A missing port becomes -1; a present but non-numeric port throws NumberFormatException.
    config.setPop3(serverStr, portStr != null ? Integer.valueOf(portStr) : -1, user, password);

  }

  /**
   * Each timing value is applied only when present, so absent ones keep what the CommSettings
   * object already holds.
   */
  private void applyTimingSettings(Records logValues, CommSettings conf) {
    String timezoneOffset = (String) logValues.getTypedValue("settings_time_offset");
    String readDailyMail = (String) logValues.getTypedValue("settings_read_daily_mail");
    String startReadOut = (String) logValues.getTypedValue("settings_start_read_out");
    String startPrepare = (String) logValues.getTypedValue("settings_start_prepare");
    String corrTime = (String) logValues.getTypedValue("settings_correlation_time");

    if (timezoneOffset != null) {
      conf.setTimezoneOffset(Integer.valueOf(timezoneOffset));
    }

    if (readDailyMail != null) {
      conf.setReadDailyMail(Integer.valueOf(readDailyMail));
    }

    if (startReadOut != null) {
      conf.setStartReadout(Integer.valueOf(startReadOut));
    }

    if (startPrepare != null) {
      conf.setStartPrepare(Integer.valueOf(startPrepare));
    }

    if (corrTime != null) {
      conf.setCorrelationTime(Integer.valueOf(corrTime));
    }
  }

  private void applySmtpSettings(Records logValues, CommSettings conf) {
    String serverStr = (String) logValues.getTypedValue("settings_smtp_server");
    String portStr = (String) logValues.getTypedValue("settings_smtp_port");
    // A missing auth flag counts as false.
    Boolean doAuth = (Boolean) logValues.getTypedValue("settings_smtp_auth");
    String userStr = (String) logValues.getTypedValue("settings_smtp_userid");
    String passwordStr = (String) logValues.getTypedValue("settings_smtp_password");
    String senderAddress = (String) logValues.getTypedValue("settings_smtp_sender_address");

    // Read from the same project records as the SMTP server settings.
    String projectMailAddress = (String) logValues.getTypedValue("project.email");

    conf.setSmtp(serverStr,
        portStr != null ? Integer.valueOf(portStr) : -1,
        doAuth != null ? doAuth : false,
        userStr, passwordStr,
        senderAddress, projectMailAddress);
  }

  /**
   * Writes back only the time offset, readout start, prepare start and correlation time, stored
   * under the device's id.
   */
  private void saveSettings(LoggerDevice<Date> device, CommSettings config) {
    Records records = new Records();

    putIfPresent("settings_time_offset", String.valueOf(config.getTimezoneOffset()), records);
    putIfPresent("settings_start_read_out", String.valueOf(config.getStartReadout()), records);
    putIfPresent("settings_start_prepare", String.valueOf(config.getStartPrepare()), records);
    putIfPresent("settings_correlation_time", String.valueOf(config.getCorrelationTime()), records);

    SelectionManager.getInstance().getPointStats().putRecords(device.getId(), records);
  }

  private <X> void putIfPresent(String name, X value, Records records) {
    if (value != null) {
      records.put(name, value);
    }
  }

  public CommSettings loadDeviceConfig(int projectNo, int alphaNo) {
    ProjectDao dao = SelectionManager.getInstance().getPointStats();

    // The result is still checked for null below before any use.
    LoggerDevice device = dao.getOrCreateAlpha(alphaNo);

    if (device == null) {
      throw new IllegalStateException("Alpha is null for alpha no " + alphaNo);
    }

    CommSettings conf = new CommSettings(
        device.getSerialNo(),
        device.getType());

    Records records = dao.getRecords(device.getId());
    // A device with no stored records cannot produce a config, so this throws before any settings
    // are applied.
    if (records == null || records.toList().isEmpty()) {
      throw new IllegalStateException("Settings not available for alpha no " + alphaNo);
    }

    // Only the AL820_ETH model takes Ethernet settings; every other model takes APN settings.
    if (device.getType() == AlphaModel.AL820_ETH) {
      applyEthernetSettings(records, conf);
    } else {
      applyApnSettings(records, conf);
    }

    applyTimingSettings(records, conf);

    RangeDao<Date> rangeDao = SelectionManager.getInstance().getMeasStore();
    Project2<Date> project = rangeDao.getProject(projectNo);

    // Without a project, the location, SMTP and POP3 values are never set on conf.
    if (project != null) {
      conf.setLocation(project.getName());

      // pop3  -  smtp
      records = rangeDao.getProjectSettings(project.getId());
      applySmtpSettings(records, conf);
      applyPop3Settings(records, conf);
    }

    log.info(conf.describe());
    return conf;
  }

  /**
   * Logs the received config, then stores its timing values for the device with this number.
   */
  public void receiveSettings(int projectNo, int alphaNo, CommSettings config) {
    log.info("Settings received - " + config.describe());

    ProjectDao dao = SelectionManager.getInstance().getPointStats();
    LoggerDevice<Date> device = dao.getOrCreateAlpha(alphaNo);

    if (device == null) {
      throw new IllegalStateException("Alpha is null for alpha no " + alphaNo);
    }

    boolean isSessionOne = device.getType() == AlphaModel.AL820_ETH;

    saveSettings(device, config);

    RangeDao<Date> dao2 = SelectionManager.getInstance().getMeasStore();
    Project2<Date> project = dao2.getProject(projectNo);

  }
}
