/*
 * Checks a serial number and company name entered during setup, stores them and a link flag in the
 * default shared preferences, and opens or closes a sync connection through a controller. Failed
 * checks are logged and also shown to the user, through the status listener when one was given or
 * as a toast otherwise. connect() creates the controller. disconnect() and release() use it, and
 * release() also drops the context and listener.
 */
package app.serial.setup;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Toast;

import app.data.export.MeasurementConverter;
import app.resources2.StringResources;
import app.settings.sync.ConnectionType;
import app.settings.sync.StatusListener;
import app.settings.sync.SyncController;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.Locale;

public class SerialSetupManager {
    private Context context;
    private SyncController connection;
    private Logger logger = LoggerFactory.getLogger(SerialSetupManager.class);
    private StatusListener callback;


    public SerialSetupManager(Context context, StatusListener callback) {
        this.context = context;
        this.callback = callback;
    }

    /**
     * Sends feedback to the listener when one is present; with no listener it falls back to a
     * short toast on the stored context.
     */
    private void showMessage(String msg) {
        if (callback != null) {
            callback.showStatus(msg);
        } else {
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
        }
    }


    public boolean isValidSerial(String serialNo) {
        if (serialNo == null) {
            logger.error("Serial Number is null ");
            showMessage(context.getString(StringResources.Invalid_Serial_No));
            return false;
        }
        // The value is lower-cased with a fixed locale and trimmed before matching, so " ZS9 "
        // becomes "zs9" and passes, while "123456" has only six digits and fails.
        serialNo = serialNo.toLowerCase(Locale.US).trim();
        // accepted: a "cl" or "zs" prefix, or exactly seven digits
        boolean result = serialNo.matches("(cl|zs).*") || serialNo.matches("^\\d{7}$");

        if (!result) {
            logger.error("Invalid Serial Number :" + serialNo);
            showMessage(context.getString(StringResources.Invalid_Serial_No));
        }

        return result;
    }

    public boolean isValidCompany(String companyName) {
        // A name made only of spaces counts as empty once trimmed.
        if (companyName == null || companyName.trim().length() == 0) {
            logger.error("Invalid company name :" + companyName);
            showMessage(context.getString(StringResources.Invalid_Company));
            return false;
        }
        return true;
    }

    public void release() {
        if (connection != null)
            connection.disconnectGalnezo();
        callback = null;
        context = null;
    }

    public void setLinkFound(boolean status) {
        SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor ed = shared.edit();
        ed.putBoolean("isLinkFound", status);
        ed.apply();
    }

    public void saveCompany(String company, String serial) {
        SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor ed = shared.edit();
        // The company must not be null because it is trimmed before it is stored; a null serial
        // only skips saving the link preference.
        ed.putString("company.name", company.trim());
        ed.apply();

        if (serial != null) {
            MeasurementConverter.saveLinkPref(context, serial);
        }
    }

    public void connect() {
        // Each call builds a new controller that replaces any earlier one, and it binds only if
        // the controller's service is not already connected.
        connection = new SyncController(ConnectionType.CONNECT_GALNEZO, context, callback);
        if (!connection.isServiceConnected())
            connection.bindGalnezoService();
    }

    public void disconnect() {
        // Does nothing if connect() was never called.
        if (connection != null) {
            connection.disconnectGalnezo();
            connection.unbindFromService();
        }
    }
}
