/*
 * Formats an epoch time in milliseconds as a time of day, choosing a 24-hour or 12-hour pattern
 * from the unit system reported by UnitFormatter.
 */
package app.ui.time;

import android.os.Build;
import android.text.format.DateFormat;

import app.units2.UnitFormatter;
import app.units2.UnitSystem;

import java.util.Date;

public class TimeFormatter {

	public static String formatTime(long time){
		if(UnitFormatter.getInstance().getSystem() == UnitSystem.METRIC){
			if(isApiAbove17())
				return DateFormat.format("HH:mm", time).toString();
			else
				return DateFormat.format("kk:mm", time).toString();
		}else{
			// Any system other than metric gets a 12-hour clock with a marker, such as 02:05 PM.
			return DateFormat.format("hh:mm a", time).toString();
		}
	}
	
	public static String formatDate(Date date){
		// Only the time of day is shown; the date part is dropped.
		return formatTime(date.getTime());
	}
	
	private static boolean isApiAbove17(){
		return Build.VERSION.SDK_INT > 17;
	}
}
