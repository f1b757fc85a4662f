/*
 * Static helpers for the install workflow that share no state except the SelectionManager
 * singleton. provisionMailSettings reads a project's stored email setting, fills SMTP and POP3
 * entries into the given Records and writes them to the project's store. deviceFromLayer turns a
 * typed map item layer into a DeviceItem holding its grid position. scaleBitmap resizes an image
 * so that its longer side becomes 400 pixels.
 */
package eu.alvavan.zonescan.install;

import android.graphics.Bitmap;

import app.selection.SelectionManager;
import app.mail.fetch.MailSecurity;
import overlay.layer.ItemLayer;
import overlay.layer.TypedLayer;
import overlay.item.DeploymentSymbol;
import overlay.item.OverlayItem;
import app.sensor.deployment.Project2;
import app.sensor.deployment.device.DeviceType;
import app.model.store.Records;

import eu.alvavan.zonescan.install.device.status.DeviceItem;

import org.slf4j.LoggerFactory;

import org.mapsforge.map.layer.Layer;

/**
 * Helper methods for the installation workflow: mail settings of a project,
 * devices from map layers and bitmap scaling.
 */
public class InstallHelper {

    static {
        LoggerFactory.getLogger(InstallHelper.class);
    }

    /**
     * Does nothing when the project has no project.email setting. Otherwise the whole params
     * object is passed to putRecords under the project id, including any entries the caller had
     * already put there, and the keys set below replace earlier values.
     */
    public static void provisionMailSettings(Project2 project, Records params) {
        String projectEmail = (String) SelectionManager.getInstance().getMeasStore().getProjectSetting(
                project.getId(), "project.email");
        if (projectEmail != null) {
            // The local part is everything before the first @, trimmed and lower-cased, so "
            // Site.North@x" gives "site.north". An address without @ makes indexOf return -1, and
            // substring then throws StringIndexOutOfBoundsException.
            String localPart = projectEmail.substring(0, projectEmail.indexOf("@")).trim().toLowerCase();
            String[] credentials = deriveMailCredentials(localPart);
            // The SMTP and POP3 port entries below come from this constant's getSmtpPort and
            // getPop3Port and are stored as strings.
            MailSecurity mailSecurity = MailSecurity.NONE;
            // The system property mail.host names another mail server (a local test server).
            params.put("settings_alvavan_mail", Boolean.TRUE);
            params.put("settings_smtp_server", System.getProperty("mail.host", "mail.vendor.example"));
            params.put("settings_smtp_port",
                    Integer.toString(mailSecurity.getSmtpPort()));
            // The same user id serves as the SMTP login, the sender address and the POP3 login.
            params.put("settings_smtp_userid", credentials[0]);
            params.put("settings_smtp_password",
                    credentials[1]);
            params.put("settings_smtp_auth", Boolean.TRUE);
            params.put("settings_smtp_sender_address",
                    credentials[0]);
            params.put("settings_pop3_server", System.getProperty("mail.host", "mail.vendor.example"));
            params.put("settings_pop3_port",
                    Integer.toString(mailSecurity.getPop3Port()));
            params.put("settings_pop3_userid", credentials[0]);
            params.put("settings_pop3_password",
                    credentials[1]);

            SelectionManager.getInstance().getMeasStore().putRecords(
                    project.getId(), params);
        }

    }

    /**
     * Convert an ItemLayer of a well-known device type to a DeviceItem.
     */
    static DeviceItem deviceFromLayer(Layer layer) {
        // Returns null unless the layer is both an ItemLayer and a TypedLayer, its type is one of
        // the three install types and its item is a DeploymentSymbol.
        DeviceItem result = null;
        if (layer instanceof ItemLayer) {
            if (layer instanceof TypedLayer) {
                DeviceType type = null;
                switch (
                        ((TypedLayer) layer).getType()
                        ) {
                    case ALPHA_INSTALL:
                        type = DeviceType.ALPHA;
                        break;
                    case REPEATER_INSTALL:
                        type = DeviceType.REPEATER;
                        break;
                    case LOGGER_INSTALL:
                        type = DeviceType.LOGGER;
                        break;
                    // Any other layer type leaves type null, so the method returns null.
                    default:
                        break;
                }
                OverlayItem item = ((ItemLayer) layer).getItem();
                if (type != null && item instanceof DeploymentSymbol) {
                    DeploymentSymbol symbol = (DeploymentSymbol) item;
                    // The device keeps only the mapped type and the symbol's grid coordinates.
                    result = new DeviceItem(type, symbol.getGridX(), symbol.getGridY());
                }
            }
        }
        return result;
    }

    /**
     * Returns the mail user id at index 0 and the password at index 1.
     */
    private static String[] deriveMailCredentials(String projectEmail) {
        String[] params = new String[2];
        String trimmedLowerCase = projectEmail.trim().toLowerCase();
        params[0] = trimmedLowerCase + "_a@vendor.example";
        params[1] = "ALPHA_" + trimmedLowerCase + "_a";
        return params;
    }

    public static Bitmap scaleBitmap(Bitmap source) {
        double targetSize
                = 400d;
        // The same factor is applied to both sides, so the aspect ratio is kept. For example,
        // 1600x1200 gives 0.25 and becomes 400x300, while 200x100 gives 2.0 and is enlarged to
        // 400x200.
        double largestSide = Math.max(source.getWidth(), source.getHeight());
        double factor = targetSize / largestSide;
        // The int casts truncate, so 1000x3 becomes 400x1. The true flag requests filtered
        // scaling.
        return Bitmap.createScaledBitmap(source, (int) (source.getWidth() * factor), (int) (source.getHeight() * factor), true);
    }
}
