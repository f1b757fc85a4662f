/*
 * Alpha row that adds a connection type and two optional dates, which become a status text and an
 * icon. A measurement date takes precedence over a test email date. With neither date the item
 * shows the waiting text and a grey dot; with either date it shows a green dot.
 */
package eu.alvavan.zonescan.install.device.status;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;

import app.device.AlphaModel;

import app.sensor.deployment.device.DeviceType;

import eu.alvavan.zonescan.install.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MeasurementStatusItem extends DeviceItem {

    private Date testEmailDate;
    private Date alphaMeasurementDate;
    private AlphaModel connectionType;

    /**
     * Each item has its own formatter, built in the constructor with the device's default locale;
     * a time shows as day.month.year followed by hours and minutes, such as 14:05.
     */
    private SimpleDateFormat dateFormat;

    MeasurementStatusItem(DeviceType deviceType, AlphaModel connectionType, Integer id, Integer serialNo) {
        super(deviceType, id, serialNo);

        this.connectionType = connectionType;
        dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault());
    }

    private Date getTestEmailDate() {
        return testEmailDate;
    }

    private Date getAlphaMeasurementDate() {
        return alphaMeasurementDate;
    }

    /**
     * The lint suppression covers the format-argument check on these localized templates.
     */
    @SuppressLint("StringFormatInvalid")
    public String getStatusText(Context context) {

        // The measurement date is checked first, so an alpha that has both dates reports its
        // measurement time.
        if (getAlphaMeasurementDate() != null) {
            return String.format(
                    context.getResources().getString(R.string.Alpha_Measurement_Time),
                    dateFormat.format(getAlphaMeasurementDate()));
        }

        else if (getTestEmailDate() != null) {
            return String.format(
                    context.getResources().getString(R.string.Test_Email_Success),
                    dateFormat.format(getTestEmailDate()));
        }

        else {
            return context.getString(R.string.Test_Email_Waiting);
        }
    }

    /**
     * Green when either date is present, matching the two dated branches of getStatusText.
     */
    public Drawable getStatusIcon(Context context) {
        return context.getDrawable(
                getTestEmailDate() == null && getAlphaMeasurementDate() == null ?
                        R.drawable.dot_grey_lrg : R.drawable.dot_green_lrg);
    }

    public AlphaModel getConnectionType() { return connectionType; }

    void setTestEmailDate(Date testEmailDate) {
        this.testEmailDate = testEmailDate;
    }

    void setAlphaMeasurementDate(Date alphaMeasurementDate) {
        this.alphaMeasurementDate = alphaMeasurementDate;
    }

}
