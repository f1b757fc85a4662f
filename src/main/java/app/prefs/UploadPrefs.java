/*
 * Holds the preference key string used for the last upload date.
 */
package app.prefs;

public class UploadPrefs {
	public static String lastUploadDateKey = "last.upload.date";
}
