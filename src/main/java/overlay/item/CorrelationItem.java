/*
 * Overlay item for a GPS fix, drawn as a styled circle at the fix's position. The constructor
 * chooses yellow or red by comparing the fix's accuracy with the "threshold_red" preference. It
 * then fills a StyleBase with the heading as offset, the chosen colour and a reduced scale.
 * getValue exposes the fix's satellite count.
 */
package overlay.item;

import android.content.Context;
import android.content.res.Resources;

import app.pipe.config.PrefsUtil;
import app.resources2.AppColors;
import app.gps.GpsFix;
import app.style.StyleBase;

public class CorrelationItem extends OverlayItem {
    private GpsFix correlationData;
    private StyleBase style;

    CorrelationItem(String uid, String name, GpsFix correlationData, Context context, double scale) {
        super(uid, name, correlationData.getPosition(), context);
        this.correlationData = correlationData;

        double accuracy = correlationData.getAccuracy();
        Resources rez = getContext().getResources();

        int circleColor = rez.getColor(AppColors.correlation_color_yellow);

        // Red once the value reaches the "threshold_red" preference
        String prefVal = PrefsUtil.getPrefString(context, "threshold_red");
        // A missing or empty preference keeps yellow, while a non-numeric one makes parseDouble
        // throw NumberFormatException. With a threshold of 10, accuracy 10.0 turns red and 9.9
        // stays yellow.
        if (prefVal != null && !prefVal.isEmpty()) {
            double thresholdRed = Double.parseDouble(prefVal);
            if (accuracy >= thresholdRed) {

                circleColor = rez.getColor(AppColors.correlation_color_red);
            }
        }

        style = new StyleBase();

        style.setOffset(correlationData.getHeading());
        style.setColor(circleColor);
        style.setRadius(circleColor);

        // The given scale is multiplied by 0.005, so a scale of 200 becomes 1.0.
        style.setScale(scale * .005);
    }

    public Integer getValue() {
        return correlationData.getSatelliteCount();
    }

    public StyleBase getStyle() {
        return this.style;
    }
}
