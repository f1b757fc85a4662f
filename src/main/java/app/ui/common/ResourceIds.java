package app.ui.common;

/**
 * Holds a fixed set of named integer constants in a final class with no methods, for code that
 * refers to them by name.
 */
public final class ResourceIds {
	public static final int Share_via = 2131821239;
	public static final int Data_Base_is_too_big = 2131820726;
	public static final int dialog_ok = 2131821444;
	public static final int dialog_cancel = 2131821443;
	public static final int enable_gps_dialog = 2131821455;
	public static final int enable_gps = 2131821454;
	public static final int status_bar_notification_info_overflow = 2131821625;
}
