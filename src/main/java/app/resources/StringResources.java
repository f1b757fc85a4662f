/*
 * Holds integer resource ids for user-facing strings as public static final fields, so callers can
 * pass a named id instead of a raw number. Some ids are written in their declarations and others
 * are blank finals that the static block at the end assigns. The two forms behave differently: an
 * inline literal is a compile-time constant that the compiler copies into each class that reads
 * it, while a blank final is read from this class at run time, and the first such read initializes
 * the class. No field changes after initialization.
 */
package app.resources;

/**
 * String resource ids.
 */
public final class StringResources {

	/**
	 * Inline value, so this is a constant variable: other classes hold the number itself in their
	 * compiled code, reading it does not initialize this class, and a changed value only reaches a
	 * caller after that caller is recompiled.
	 */
	public final static int
		AR_Support_Mode = 2131820552;
	public final static int
		AR_Supported_Message = 2131820553;
	public final static int
		Alphas = 2131820609;
	/**
	 * No initializer, so this is a blank final assigned in the static block below; it is not a
	 * constant expression, cannot serve as a switch case label, and callers read its value from
	 * this class at run time.
	 */
	public final static int
		Bluetooth_off;
	public final static int
		Busy;
	public final static int
		Calc_logger_connections = 2131820650;
	public final static int
		Calculate_Correlations_LeakScores = 2131820651;
	public final static int
		Calculation = 2131820653;
	public final static int
		Client_Connected;
	public final static int
		Client_Disconnected = 2131820669;
	public final static int
		Collect_loggers_for = 2131820672;
	/**
	 * This pair is blank as well, while the nearby connection and error ids mix both forms, so two
	 * ids that look alike may still differ in whether callers can use them as case labels.
	 */
	public final static int
		Galnezo_not_found;
	public final static int
		Galnezo_not_paired;
	public final static int
		Communication_Lost;
	public final static int
		Connected;
	public final static int
		Connecting;
	public final static int
		Connection_Failed = 2131820692;
	public final static int
		Contact_at = 2131820703;
	public final static int
		Contacting_mail_server = 2131820704;
	public final static int
		Correlation_Calculation = 2131820710;
	public final static int
		Could_not_connect;
	public final static int
		Could_not_send = 2131820717;
	public final static int
		Could_not_upload;
	public final static int
		Create_Deployments = 2131820720;
	public final static int
		Data_Available_Logger = 2131820725;
	public final static int
		Data_Base_is_too_big = 2131820726;
	public final static int
		Day = 2131820727;
	public final static int
		Disconnected;
	public final static int
		Downloading_project = 2131820803;
	public final static int
		Downloading_project_finished = 2131820804;
	public final static int
		Downloading_project_metadata = 2131820805;
	public final static int
		Downloading_project_metadata_finished = 2131820806;
	public final static int
		Email_Measurements_AttachmentSize = 2131820823;
	public final static int
		Error_contacting_mail_server = 2131820843;
	public final static int
		Export_Project;
	/**
	 * The three upload ids here are blank finals, but the warnings id after them keeps its value
	 * inline; moving one id between the forms changes how callers compile against it.
	 */
	public final static int
		Alvavan_cloud_upload;
	public final static int
		Alvavan_cloud_upload_success;
	public final static int
		Alvavan_cloud_upload_warning;
	public final static int
		Alvavan_cloud_warnings = 2131820881;
	public final static int
		Import_Project = 2131820901;
	/**
	 * Import_Successful is blank while Import_Project above it is inline, so the two import ids
	 * differ in how callers compile them.
	 */
	public final static int
		Import_Successful;
	public final static int
		Initializing;
	public final static int
		Initializing_Communication;
	public final static int
		Invalid_Credentials;
	public final static int
		Loading_Data = 2131820955;
	public final static int
		Logger;
	public final static int
		Logger_was_not_deployed = 2131820979;
	public final static int
		Loggers = 2131820980;
	public final static int
		Measurement_skipped = 2131821002;
	public final static int
		New_Meas = 2131821033;
	public final static int
		No_Logger_In_Vicinity = 2131821044;
	public final static int
		Please_Wait = 2131821079;
	public final static int
		Preparing_Share;
	public final static int
		Preparing_Sync;
	public final static int
		Preparing_Upload;
	public final static int
		Program = 2131821089;
	public final static int
		Programmed = 2131821092;
	public final static int
		Programming_loggers_finished;
	public final static int
		Read = 2131821110;
	public final static int
		Read_Loggers = 2131821124;
	public final static int
		Read_at = 2131821135;
	public final static int
		Reading_Correlation;
	public final static int
		Reading_Histogram;
	public final static int
		Reading_loggers_finished;
	public final static int
		Ready;
	public final static int
		Received_Result = 2131821149;
	public final static int
		Repeaters = 2131821167;
	public final static int
		Restart;
	public final static int
		Restart_Synchronize = 2131821175;
	public final static int
		Searching_alpha = 2131821204;
	public final static int
		Searching_device = 2131821205;
	public final static int
		Searching_logger;
	public final static int
		Searching_repeater = 2131821207;
	public final static int
		Send_Measurements_Progress_Message = 2131821222;
	public final static int
		Share_LoggerSets = 2131821234;
	public final static int
		Share_Measurements = 2131821236;
	public final static int
		Share_via = 2131821239;
	public final static int
		Start_Sync_Button = 2131821267;
	public final static int
		Stop;
	public final static int
		Synchronize = 2131821277;
	public final static int
		Synchronize_Equipment = 2131821278;
	public final static int
		Test_Connection = 2131821285;
	public final static int
		Transfer_To_Galnezo = 2131821299;
	public final static int
		Transfer_To_Device = 2131821300;
	public final static int
		Updating_Meas_Periods = 2131821311;
	public final static int
		Upload_Project;
	public final static int
		Waiting_For_Client;
	public final static int
		Waiting_For_Result = 2131821327;
	public final static int
		Waking_up = 2131821333;
	public final static int
		ZS_net_Upload_Success = 2131821343;
	/**
	 * From here to the toolbar id, each field's value is one more than the previous field's, and
	 * all are inline constants.
	 */
	public final static int
		abc_action_bar_home_description = 2131821345;
	public final static int
		abc_action_bar_up_description = 2131821346;
	public final static int
		abc_action_menu_overflow_description = 2131821347;
	public final static int
		abc_action_mode_done = 2131821348;
	public final static int
		abc_activity_chooser_view_see_all = 2131821349;
	public final static int
		abc_activitychooserview_choose_application = 2131821350;
	public final static int
		abc_capital_off = 2131821351;
	public final static int
		abc_capital_on = 2131821352;
	public final static int
		abc_menu_alt_shortcut_label = 2131821353;
	public final static int
		abc_menu_ctrl_shortcut_label = 2131821354;
	public final static int
		abc_menu_delete_shortcut_label = 2131821355;
	public final static int
		abc_menu_enter_shortcut_label = 2131821356;
	public final static int
		abc_menu_function_shortcut_label = 2131821357;
	public final static int
		abc_menu_meta_shortcut_label = 2131821358;
	public final static int
		abc_menu_shift_shortcut_label = 2131821359;
	public final static int
		abc_menu_space_shortcut_label = 2131821360;
	public final static int
		abc_menu_sym_shortcut_label = 2131821361;
	public final static int
		abc_prepend_shortcut_label = 2131821362;
	public final static int
		abc_search_hint = 2131821363;
	public final static int
		abc_searchview_description_clear = 2131821364;
	public final static int
		abc_searchview_description_query = 2131821365;
	public final static int
		abc_searchview_description_search = 2131821366;
	public final static int
		abc_searchview_description_submit = 2131821367;
	public final static int
		abc_searchview_description_voice = 2131821368;
	public final static int
		abc_shareactionprovider_share_with = 2131821369;
	public final static int
		abc_shareactionprovider_share_with_application = 2131821370;
	public final static int
		abc_toolbar_collapse_description = 2131821371;
	/**
	 * The correlation and leak-score ids are inline constants, so code may use them directly as
	 * switch case labels.
	 */
	public final static int
		completing_correlations = 2131821406;
	public final static int
		completing_leak_scores = 2131821407;
	public final static int
		correlations_count = 2131821426;
	public final static int
		dialog_cancel = 2131821443;
	public final static int
		dialog_ok = 2131821444;
	public final static int
		enable_gps = 2131821454;
	public final static int
		enable_gps_dialog = 2131821455;
	/**
	 * The four lowercase status ids from here are blank finals; each must appear once in the
	 * static block or compilation fails with an unassigned final field.
	 */
	public final static int
		found;
	public final static int
		not_found;
	public final static int
		not_read;
	public final static int
		read;
	public final static int
		search_menu_title = 2131821605;
	public final static int
		starting_correlations = 2131821623;
	public final static int
		starting_leak_scores = 2131821624;
	/**
	 * Last declaration; any new id added after it and left blank needs an assignment in the static
	 * block below.
	 */
	public final static int
		status_bar_notification_info_overflow = 2131821625;

	static {
		// The block runs once during class initialization, before any other code can read these
		// fields, and assigns every blank final declared above; assigning one twice is a compile
		// error, as is leaving one out.
		Bluetooth_off = 2131820645;
		Busy = 2131820646;
		Client_Connected = 2131820668;
		Galnezo_not_found = 2131820677;
		Galnezo_not_paired = 2131820678;
		Communication_Lost = 2131820679;
		Connected = 2131820687;
		Connecting = 2131820689;
		Could_not_connect = 2131820716;
		Could_not_upload = 2131820718;
		Disconnected = 2131820781;
		Export_Project = 2131820854;
		Alvavan_cloud_upload = 2131820878;
		Alvavan_cloud_upload_success = 2131820879;
		Alvavan_cloud_upload_warning = 2131820880;
		Import_Successful = 2131820902;
		Initializing = 2131820904;
		Initializing_Communication = 2131820905;
		Invalid_Credentials = 2131820914;
		Logger = 2131820962;
		Preparing_Share = 2131821083;
		Preparing_Sync = 2131821084;
		Preparing_Upload = 2131821085;
		Programming_loggers_finished = 2131821095;
		Reading_Correlation = 2131821136;
		Reading_Histogram = 2131821137;
		Reading_loggers_finished = 2131821138;
		Ready = 2131821139;
		Restart = 2131821174;
		Searching_logger = 2131821206;
		Stop = 2131821271;
		Upload_Project = 2131821319;
		Waiting_For_Client = 2131821326;
		found = 2131821473;
		not_found = 2131821577;
		not_read = 2131821578;
		// Order inside this block is free, since each line assigns a distinct field from a literal
		// and none reads another.
		read = 2131821600;
	}
}
