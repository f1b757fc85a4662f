/*
 * Gives readable names to fixed int values that other code passes wherever such an identifier is
 * expected, so callers can write a name like Cancel or Save instead of a raw number. There is no
 * logic, state or call order here: every member is a public static final int set from a literal,
 * and other code simply reads it. In source order each value is larger than the one before, from
 * 2131820544 at the top to 2131821639 at the bottom, so no two names share a value. The numbering
 * has gaps, so callers must take each identifier by its name and never work one out from another
 * by arithmetic.
 */
package app.resources2;

// String resource identifiers.
public final class StringResources {
    public static final int AC = 2131820544;
    /**
     * Every field in this class is a compile-time constant, because it is static, final, primitive
     * and set from a literal. The Java compiler therefore copies the number into each class that
     * reads it. If a value here changes, classes already compiled against the old value keep the
     * old number until they are rebuilt. The same property lets these names appear as switch case
     * labels and as annotation values.
     */
    public static final int AR_Settings = 2131820550;
    /**
     * AR_Settings and AR_Settings_Summary differ by exactly one (2131820550 and 2131820551), and
     * so do Account_Settings and Account_Settings_Summary. General and General_Summary, however,
     * are 2131820873 and 2131820875, two apart. Adjacency comes only from where a name falls in
     * the table, so each summary identifier must be looked up by its own name and not computed as
     * its partner plus one.
     */
    public static final int AR_Settings_Summary = 2131820551;
    public static final int AR_Support_Mode = 2131820552;
    public static final int AR_Supported_Message = 2131820553;
    public static final int Abort = 2131820554;
    /**
     * Abort is 2131820554 and Abort_Measurement is 2131820556, so names that share a stem can sit
     * more than one apart. Adding 1 to Abort gives 2131820555, which no constant in this table
     * holds.
     */
    public static final int Abort_Measurement = 2131820556;
    public static final int About = 2131820557;
    public static final int Accept_Licence_Agreement = 2131820558;
    public static final int Accept_Terms_And_Conditions = 2131820559;
    public static final int Account_Settings = 2131820560;
    public static final int Account_Settings_Summary = 2131820561;
    public static final int Add = 2131820565;
    public static final int Add_New_Node = 2131820566;
    public static final int Adjust_Node_Position = 2131820567;
    /**
     * Agreement_0 through Agreement_3b are ten consecutive values, 2131820568 to 2131820577. Their
     * suffixes (0, 1, 2, 2a to 2d, 3, 3a, 3b) do not map onto offsets, though. For example,
     * Agreement_3 is 2131820575, seven above Agreement_0 rather than three, so a suffix cannot be
     * turned into an identifier by adding it to the first value.
     */
    public static final int Agreement_0 = 2131820568;
    public static final int Agreement_1 = 2131820569;
    public static final int Agreement_2 = 2131820570;
    public static final int Agreement_2a = 2131820571;
    public static final int Agreement_2b = 2131820572;
    public static final int Agreement_2c = 2131820573;
    public static final int Agreement_2d = 2131820574;
    public static final int Agreement_3 = 2131820575;
    public static final int Agreement_3a = 2131820576;
    public static final int Agreement_3b = 2131820577;
    public static final int All_Connected_Loggers = 2131820578;
    public static final int Allow = 2131820579;
    /**
     * Alphas is 2131820609, thirty above Allow at 2131820579, and the 29 numbers strictly between
     * them match no name here. Code that steps through identifiers by one, or keeps them in an
     * array indexed by distance from the first value, would meet many numbers with no constant
     * behind them.
     */
    public static final int Alphas = 2131820609;
    public static final int Amplitude_Measurement = 2131820611;
    public static final int Antenna = 2131820612;
    public static final int App_Problem = 2131820615;
    public static final int Apply = 2131820616;
    public static final int Area = 2131820617;
    public static final int Area_Already_Exists = 2131820618;
    public static final int Area_Name_Empty = 2131820619;
    public static final int Area_Not_Selected = 2131820620;
    public static final int Attach_Sensor = 2131820631;
    public static final int Auto = 2131820633;
    public static final int Back_To_Menu = 2131820637;
    public static final int Back_To_Settings = 2131820638;
    public static final int Battery = 2131820640;
    public static final int Battery_Info_Not_Available = 2131820641;
    /**
     * Blue_Sensor and its two variants (2131820642 to 2131820644) line up with Red_Sensor and its
     * two variants (2131821150 to 2131821152) at a shared offset of 508. That offset follows only
     * from table position and is not a rule to reuse. For example, Battery plus 508 is 2131821148,
     * which no constant here holds.
     */
    public static final int Blue_Sensor = 2131820642;
    public static final int Blue_Sensor_6_Or_7_Digits = 2131820643;
    public static final int Blue_Sensor_7_Digits = 2131820644;
    public static final int Bluetooth_off = 2131820645;
    public static final int Busy = 2131820646;
    /**
     * Upper-case names such as CAST_IRON, CLOSED and COPPER are ordinary int fields like the rest,
     * and their case gives them no numbering of their own. They fall between Busy and
     * Calc_logger_connections because upper-case letters have lower character codes than
     * lower-case ones. So "COPPER" comes before "Calc", just as value 2131820649 comes before
     * 2131820650.
     */
    public static final int CAST_IRON = 2131820647;
    public static final int CLOSED = 2131820648;
    public static final int COPPER = 2131820649;
    public static final int Calc_logger_connections = 2131820650;
    public static final int Calculate_Correlations_LeakScores = 2131820651;
    public static final int Calculating_Result = 2131820652;
    public static final int Calculation = 2131820653;
    public static final int Calculation_Failed = 2131820654;
    public static final int Calculation_Failed_Due_To = 2131820655;
    public static final int Calculation_Finished = 2131820656;
    public static final int Cancel = 2131820657;
    public static final int Cancel_Download = 2131820658;
    public static final int Cancel_New_Area = 2131820659;
    public static final int Cannot_Delete_Online_Map = 2131820661;
    public static final int Check_Bluetooth_Connection = 2131820662;
    public static final int Choose_Listening_Device = 2131820667;
    public static final int Client_Connected = 2131820668;
    public static final int Client_Disconnected = 2131820669;
    public static final int Close_Without_Saving = 2131820670;
    public static final int Collect_loggers_for = 2131820672;
    public static final int Comment = 2131820673;
    public static final int Comment_Field_Should_Not_Be_Empty = 2131820674;
    /**
     * Name order and value order part here. The four constants from 2131820675 to 2131820678 sit
     * between Comment_Field_Should_Not_Be_Empty and Communication_Lost by value, although their
     * names would sort later by character codes. Neither order can be used to predict the other.
     */
    public static final int Galnezo_Paired = 2131820675;
    public static final int Galnezo_Serial_No2 = 2131820676;
    public static final int Galnezo_not_found = 2131820677;
    public static final int Galnezo_not_paired = 2131820678;
    public static final int Communication_Lost = 2131820679;
    public static final int Configure_Project_Settings = 2131820681;
    public static final int Confirm_Download = 2131820682;
    public static final int Confirm_Sensor_Position = 2131820683;
    public static final int Connect_Loggers = 2131820684;
    public static final int Connect_link = 2131820685;
    public static final int Connect_to_Internet = 2131820686;
    public static final int Connected = 2131820687;
    public static final int Connected_Loggers = 2131820688;
    public static final int Connecting = 2131820689;
    public static final int Connecting_GalneZo = 2131820690;
    public static final int Connecting_Loggers = 2131820691;
    public static final int Connection_Failed = 2131820692;
    /**
     * Contact, at 2131820698, opens a run of 32 values with no gap that ends at Delete with
     * 2131820729. Just before it, the values jump by six from Connection_Failed at 2131820692.
     * Runs like this one can end at any name, so even inside a run an identifier must be taken by
     * name.
     */
    public static final int Contact = 2131820698;
    public static final int Contact_Alpha = 2131820699;
    public static final int Contact_Device = 2131820700;
    public static final int Contact_Logger = 2131820701;
    public static final int Contact_Repeater = 2131820702;
    public static final int Contact_at = 2131820703;
    public static final int Contacting_mail_server = 2131820704;
    public static final int Continue = 2131820705;
    public static final int Continue_Anyways = 2131820706;
    public static final int Continue_Without_GPS = 2131820707;
    public static final int Copyright_and = 2131820708;
    public static final int Correlation = 2131820709;
    public static final int Correlation_Calculation = 2131820710;
    public static final int Correlation_Filter = 2131820711;
    public static final int Correlation_Will_Start_In = 2131820712;
    public static final int Correlation_at = 2131820713;
    public static final int Correlation_failed = 2131820714;
    public static final int Correlation_recording_stored = 2131820715;
    public static final int Could_not_connect = 2131820716;
    public static final int Could_not_send = 2131820717;
    public static final int Could_not_upload = 2131820718;
    public static final int Count = 2131820719;
    public static final int Create_Deployments = 2131820720;
    public static final int Create_New_Project = 2131820721;
    public static final int Current_firmware = 2131820722;
    /**
     * DUCTILE_IRON and DUCTILE_IRON_CL (2131820723 and 2131820724) differ by a suffix and by one
     * in value, as do STEEL and STEEL_CL further down. Each is a separate identifier, so a
     * comparison or switch case written for one of them never matches the other.
     */
    public static final int DUCTILE_IRON = 2131820723;
    public static final int DUCTILE_IRON_CL = 2131820724;
    public static final int Data_Available_Logger = 2131820725;
    public static final int Data_Base_is_too_big = 2131820726;
    public static final int Day = 2131820727;
    public static final int Default_Pipe_Depth = 2131820728;
    public static final int Delete = 2131820729;
    public static final int Delete_Area = 2131820731;
    public static final int Delete_Kml = 2131820733;
    public static final int Delete_Kml_Before_Import = 2131820734;
    public static final int Delete_Map = 2131820736;
    public static final int Delete_Project = 2131820737;
    public static final int Delete_area_measurements = 2131820739;
    public static final int Delete_project_measurements = 2131820740;
    public static final int Deleting_Kml_Project = 2131820744;
    public static final int Deleting_Project = 2131820745;
    public static final int Deny = 2131820746;
    public static final int Deploy_manual_mode = 2131820751;
    public static final int Deployed = 2131820752;
    public static final int Deselect = 2131820753;
    public static final int Deselect_Area = 2131820754;
    public static final int Device = 2131820755;
    public static final int Device_Added = 2131820756;
    /**
     * Device_Type is 2131820777, twenty-one above Device_Added at 2131820756. The twenty numbers
     * between them belong to no name in this table.
     */
    public static final int Device_Type = 2131820777;
    public static final int Diameter = 2131820779;
    public static final int Disconnect_Loggers = 2131820780;
    public static final int Disconnected = 2131820781;
    public static final int Disconnected_Loggers = 2131820782;
    public static final int Disconnecting_Loggers = 2131820783;
    /**
     * Download through Downloading_Kml_Project take fourteen consecutive values, 2131820785 to
     * 2131820798. Downloading_Map then skips to 2131820800, so a count of names in this stretch
     * does not equal the span of their values.
     */
    public static final int Download = 2131820785;
    public static final int Download_Canceled = 2131820786;
    public static final int Download_Failed = 2131820787;
    public static final int Download_Finished = 2131820788;
    public static final int Download_Firmware = 2131820789;
    public static final int Download_Map = 2131820790;
    public static final int Download_New_Maps = 2131820791;
    public static final int Download_data_huge = 2131820792;
    public static final int Download_size = 2131820793;
    public static final int Download_size_less = 2131820794;
    public static final int Downloaded = 2131820795;
    public static final int Downloading_Firmware_Metadata = 2131820796;
    public static final int Downloading_Index = 2131820797;
    public static final int Downloading_Kml_Project = 2131820798;
    public static final int Downloading_Map = 2131820800;
    public static final int Downloading_project = 2131820803;
    public static final int Downloading_project_finished = 2131820804;
    public static final int Downloading_project_metadata = 2131820805;
    public static final int Downloading_project_metadata_finished = 2131820806;
    public static final int Edit = 2131820816;
    public static final int Edit_Area = 2131820818;
    public static final int Email = 2131820822;
    public static final int Email_Measurements_AttachmentSize = 2131820823;
    public static final int Enable = 2131820827;
    public static final int Enable_Account_Settings = 2131820828;
    public static final int Enable_Bluetooth = 2131820829;
    public static final int Enable_Bluetooth_Pair = 2131820830;
    public static final int Enable_GPS_Location = 2131820831;
    public static final int Enable_Location_Service = 2131820833;
    public static final int Enable_Permissions = 2131820834;
    public static final int Enter_Area_Name = 2131820835;
    public static final int Enter_Information = 2131820836;
    public static final int Enter_Pipe_Properties = 2131820837;
    public static final int Enter_diameter = 2131820838;
    public static final int Enter_serial_number = 2131820839;
    public static final int Enter_the_name_of_the_area = 2131820840;
    public static final int Equipment_Not_Found = 2131820841;
    public static final int Equipment_Setup = 2131820842;
    public static final int Error_contacting_mail_server = 2131820843;
    public static final int Et_Area = 2131820844;
    public static final int Event_Already_Exits = 2131820850;
    public static final int Event_Status = 2131820851;
    public static final int Exit_Pipe_Wizard = 2131820852;
    public static final int Exit_Without_Saving = 2131820853;
    public static final int Export_Project = 2131820854;
    public static final int Fetching_firmware = 2131820855;
    public static final int Filter = 2131820856;
    public static final int Filter_By = 2131820857;
    public static final int Finish = 2131820858;
    public static final int Firmware = 2131820859;
    /**
     * Firmware_Update (2131820860) and Firmware_update_successful (2131820865) differ in the case
     * of one letter. Java names are case-sensitive, so they are distinct fields with distinct
     * values. The upper-case Update forms come first because 'U' has a lower character code than
     * 'd', 'o' and 'u'.
     */
    public static final int Firmware_Update = 2131820860;
    public static final int Firmware_Update_Abort = 2131820861;
    public static final int Firmware_Update_Complete = 2131820862;
    public static final int Firmware_disabled = 2131820863;
    public static final int Firmware_on_Device = 2131820864;
    public static final int Firmware_update_successful = 2131820865;
    public static final int GPS_Tracking_Not_Available = 2131820867;
    public static final int GRP = 2131820868;
    public static final int General = 2131820873;
    public static final int General_Summary = 2131820875;
    public static final int Get_Equipment = 2131820876;
    /**
     * The four constants from 2131820878 to 2131820881 sit after Get_Equipment and before HDPE by
     * value, even though their names start with a letter that sorts near the top of the table.
     * Code that keeps its own sorted copy of these names must not expect it to follow value order.
     */
    public static final int Alvavan_cloud_upload = 2131820878;
    public static final int Alvavan_cloud_upload_success = 2131820879;
    public static final int Alvavan_cloud_upload_warning = 2131820880;
    public static final int Alvavan_cloud_warnings = 2131820881;
    public static final int HDPE = 2131820882;
    public static final int Help = 2131820883;
    public static final int HiScan_Project = 2131820884;
    public static final int Hide_Kml = 2131820885;
    public static final int Hide_Tooltips = 2131820886;
    public static final int Hide_device_numbers = 2131820887;
    public static final int Histograms_stored = 2131820888;
    public static final int How_To_Draw_Pipe = 2131820889;
    public static final int INVESTIGATION = 2131820890;
    public static final int I_Agree = 2131820891;
    public static final int I_Dont_Agree = 2131820892;
    public static final int Imperial = 2131820894;
    public static final int Import_Database = 2131820895;
    public static final int Import_From_ZSNet = 2131820896;
    public static final int Import_Kml = 2131820897;
    public static final int Import_Kml_Cloud = 2131820898;
    public static final int Import_Kml_Cloud_Finished = 2131820899;
    public static final int Import_Kml_Storage = 2131820900;
    public static final int Import_Project = 2131820901;
    public static final int Import_Successful = 2131820902;
    public static final int Include_All_Areas = 2131820903;
    public static final int Initializing = 2131820904;
    public static final int Initializing_Communication = 2131820905;
    public static final int Initializing_Device = 2131820906;
    public static final int Input_Error = 2131820907;
    public static final int Insufficient_memory = 2131820910;
    public static final int Internet_Address = 2131820911;
    /**
     * Invalid_Cloud_Project through Invalid_until_date are twelve consecutive values, 2131820912
     * to 2131820923. The names whose second word is upper-case come first, so Invalid_area_name
     * (2131820921) follows Invalid_Serial_No (2131820920) rather than coming near the start of the
     * group.
     */
    public static final int Invalid_Cloud_Project = 2131820912;
    public static final int Invalid_Company = 2131820913;
    public static final int Invalid_Credentials = 2131820914;
    public static final int Invalid_Device_Nr = 2131820915;
    public static final int Invalid_IP = 2131820916;
    public static final int Invalid_Pipe_Diameter = 2131820917;
    public static final int Invalid_Pipe_Segment_Length = 2131820918;
    public static final int Invalid_Project_Email = 2131820919;
    public static final int Invalid_Serial_No = 2131820920;
    public static final int Invalid_area_name = 2131820921;
    public static final int Invalid_project_name = 2131820922;
    public static final int Invalid_until_date = 2131820923;
    public static final int Kml = 2131820924;
    public static final int Kml_Import_Not_Possible = 2131820925;
    public static final int LEAD = 2131820926;
    public static final int LEAK = 2131820927;
    /**
     * Leak_Score is 2131820940, thirteen above LEAK at 2131820927. LEAK, NO_LEAK (2131821021) and
     * Leak_Score are separate fields that never share a value, so a check against one of them
     * covers none of the others.
     */
    public static final int Leak_Score = 2131820940;
    public static final int Leak_Values = 2131820941;
    public static final int Length = 2131820942;
    public static final int Length_Metric = 2131820943;
    public static final int Length_unit = 2131820944;
    public static final int Licence_Agreement = 2131820945;
    public static final int Link_Serial_No = 2131820946;
    public static final int Link_Setup = 2131820947;
    public static final int Link_found = 2131820948;
    public static final int List = 2131820949;
    public static final int Listening = 2131820950;
    public static final int Listening_Saved = 2131820951;
    public static final int Listening_Setup = 2131820952;
    public static final int Listening_Updated = 2131820953;
    public static final int Live_Listening = 2131820954;
    public static final int Loading_Data = 2131820955;
    public static final int Location_Data_Available = 2131820956;
    public static final int Log_Descriptor_on_Device = 2131820957;
    /**
     * Logger is 2131820962, Logger_Noise is 2131820969 and Logger_not_collected is 2131820977.
     * Those are gaps of 7 and then 8 inside one name stem, so where a name sits within its stem
     * says nothing about how far its value is from the stem's first entry.
     */
    public static final int Logger = 2131820962;
    public static final int Logger_Noise = 2131820969;
    public static final int Logger_not_collected = 2131820977;
    public static final int Logger_not_deployed = 2131820978;
    public static final int Logger_was_not_deployed = 2131820979;
    public static final int Loggers = 2131820980;
    public static final int Low_battery = 2131820982;
    public static final int MDPE = 2131820983;
    public static final int Manual = 2131820991;
    public static final int Manual_Correlation = 2131820992;
    public static final int Map = 2131820993;
    public static final int Map_Selection = 2131820994;
    public static final int Map_name_exists = 2131820995;
    public static final int Map_name_not_empty = 2131820996;
    public static final int Material = 2131820997;
    public static final int Measurement_Completes_In = 2131820999;
    public static final int Measurement_Finished = 2131821000;
    public static final int Measurement_skipped = 2131821002;
    public static final int Measurement_starts_In = 2131821003;
    public static final int Measurements = 2131821004;
    public static final int Metric = 2131821009;
    public static final int Minutes = 2131821010;
    public static final int Move_Device = 2131821011;
    public static final int Move_Map_To_Adjust_Position = 2131821012;
    public static final int Move_Redeploy_Info = 2131821013;
    public static final int Move_Within_Area = 2131821014;
    public static final int Multiple_Pipes = 2131821015;
    public static final int NO_LEAK = 2131821021;
    public static final int Navigate_to_Location = 2131821024;
    public static final int New_Area = 2131821031;
    public static final int New_Diameter = 2131821032;
    public static final int New_Meas = 2131821033;
    public static final int New_Project = 2131821034;
    public static final int Next = 2131821035;
    public static final int Next_Pipe = 2131821036;
    /**
     * No is 2131821037 and Yes is 2131821340, 303 apart, because each falls at its own name's
     * place in the table. Paired answers are not neighbours and must be referenced individually.
     */
    public static final int No = 2131821037;
    public static final int No_Connected_Loggers = 2131821040;
    public static final int No_Connection_To_Equipment = 2131821041;
    public static final int No_GPS_deploy_manual = 2131821042;
    public static final int No_Internet = 2131821043;
    public static final int No_Logger_In_Vicinity = 2131821044;
    public static final int No_Measurements = 2131821045;
    public static final int No_Pipe_Segments = 2131821046;
    public static final int No_measurements_to_calculate = 2131821048;
    public static final int Noise_Level_Meas = 2131821049;
    public static final int Non_correlating = 2131821050;
    public static final int Not_Available = 2131821051;
    public static final int Not_Deployed = 2131821052;
    /**
     * OK (2131821053) and dialog_ok (2131821444) are separate identifiers with different values.
     * Cancel (2131820657), dialog_cancel (2131821443), mtrl_picker_cancel (2131821516) and
     * new_folder_cancel (2131821569) are likewise four separate values. Any comparison must use
     * the exact field that was set, because similarly named entries never compare equal.
     */
    public static final int OK = 2131821053;
    public static final int OPEN = 2131821054;
    public static final int Offline = 2131821055;
    public static final int Online = 2131821056;
    public static final int Open_Bluetooth_settings = 2131821057;
    public static final int Open_Setting = 2131821058;
    public static final int Other = 2131821059;
    public static final int Overnight = 2131821060;
    public static final int Overview = 2131821061;
    public static final int PCCP = 2131821062;
    public static final int PE_AL_PE = 2131821063;
    public static final int Pair_Link4 = 2131821070;
    public static final int Pairing_Galnezo = 2131821071;
    public static final int Pairing_Galnezo_Failed = 2131821072;
    public static final int Password = 2131821073;
    public static final int Pipe_Data = 2131821074;
    public static final int Pipe_Data_Saved = 2131821075;
    public static final int Pipe_Segment_Length = 2131821076;
    public static final int Pipe_Wizard = 2131821077;
    public static final int Please_Enable_Bluetooth = 2131821078;
    public static final int Please_Wait = 2131821079;
    public static final int Position_Visible = 2131821081;
    public static final int Preparing_Share = 2131821083;
    public static final int Preparing_Sync = 2131821084;
    public static final int Preparing_Upload = 2131821085;
    public static final int Problem_Report_Path = 2131821086;
    public static final int Proceed = 2131821087;
    public static final int Program = 2131821089;
    public static final int Program_Logger = 2131821090;
    public static final int Program_Loggers = 2131821091;
    public static final int Programmed = 2131821092;
    public static final int Programming = 2131821093;
    public static final int Programming_complete = 2131821094;
    public static final int Programming_loggers_finished = 2131821095;
    public static final int Project = 2131821096;
    public static final int Project_Email = 2131821097;
    public static final int Project_Management = 2131821098;
    public static final int Project_Name = 2131821099;
    public static final int Project_Name_Empty = 2131821100;
    public static final int Project_Settings = 2131821101;
    public static final int Project_Type = 2131821102;
    public static final int Quick = 2131821103;
    public static final int RSSI_Range = 2131821104;
    public static final int Radio_Active = 2131821105;
    public static final int Radio_Regulations = 2131821107;
    public static final int Radio_signal = 2131821108;
    public static final int Read = 2131821110;
    public static final int Read_Loggers = 2131821124;
    public static final int Read_Measurements = 2131821125;
    public static final int Read_at = 2131821135;
    public static final int Reading_Correlation = 2131821136;
    public static final int Reading_Histogram = 2131821137;
    public static final int Reading_loggers_finished = 2131821138;
    public static final int Ready = 2131821139;
    public static final int Recalculate = 2131821140;
    public static final int Recalculate_Measurements_Area = 2131821141;
    public static final int Recalculate_Measurements_Project = 2131821142;
    public static final int Received_Result = 2131821149;
    public static final int Red_Sensor = 2131821150;
    public static final int Red_Sensor_6_Or_7_Digits = 2131821151;
    public static final int Red_Sensor_7_Digits = 2131821152;
    public static final int Redeploy = 2131821153;
    public static final int Refresh = 2131821154;
    public static final int Refresh_Data = 2131821155;
    public static final int Remaining_Battery = 2131821156;
    public static final int Remove_Area = 2131821157;
    public static final int Repeat_Download = 2131821158;
    public static final int Repeat_Synchronization = 2131821159;
    public static final int Repeaters = 2131821167;
    public static final int Replace = 2131821168;
    public static final int Restart = 2131821174;
    public static final int Restart_Synchronize = 2131821175;
    /**
     * STEEL through Searching_repeater form a gapless run of seventeen values, 2131821191 to
     * 2131821207, which crosses from upper-case names into lower-case ones. Select, at 2131821209,
     * then skips one number.
     */
    public static final int STEEL = 2131821191;
    public static final int STEEL_CL = 2131821192;
    public static final int Same_Sensors = 2131821193;
    public static final int Save = 2131821194;
    public static final int Save_And_Continue = 2131821195;
    public static final int Save_And_Exit = 2131821196;
    public static final int Save_Correlation = 2131821197;
    public static final int Save_Database = 2131821198;
    public static final int Save_Listening = 2131821199;
    /**
     * No two constants share a value, so any mix of them can serve as case labels in one switch
     * without a duplicate-label compile error. Scan (2131821201) and Search (2131821202), adjacent
     * in both name and value, still need their own cases.
     */
    public static final int Scan = 2131821200;
    public static final int Search = 2131821201;
    public static final int Search_Link = 2131821202;
    public static final int Searching_Link = 2131821203;
    public static final int Searching_alpha = 2131821204;
    public static final int Searching_device = 2131821205;
    public static final int Searching_logger = 2131821206;
    public static final int Searching_repeater = 2131821207;
    public static final int Select = 2131821209;
    public static final int Select_Alpha = 2131821210;
    public static final int Select_Firmware = 2131821211;
    public static final int Select_Json_File = 2131821212;
    public static final int Select_Kml_File = 2131821213;
    public static final int Select_Logger = 2131821214;
    public static final int Select_Loggers = 2131821215;
    public static final int Select_Pipe_Segment = 2131821216;
    public static final int Select_Repeater = 2131821217;
    public static final int Select_after_deploy = 2131821219;
    public static final int Send_Database = 2131821220;
    public static final int Send_Measurements = 2131821221;
    public static final int Send_Measurements_Progress_Message = 2131821222;
    public static final int Send_Problem_Report = 2131821223;
    public static final int Server_project_name = 2131821225;
    public static final int Server_user_name = 2131821226;
    public static final int Server_user_password = 2131821227;
    public static final int Settings = 2131821228;
    public static final int Share_All_Areas = 2131821233;
    public static final int Share_LoggerSets = 2131821234;
    public static final int Share_Map = 2131821235;
    public static final int Share_Measurements = 2131821236;
    public static final int Share_Measurements_Area = 2131821237;
    public static final int Share_Measurements_Project = 2131821238;
    public static final int Share_via = 2131821239;
    public static final int Show_Kml = 2131821241;
    public static final int Show_On_Map = 2131821242;
    public static final int Show_Tutorial = 2131821243;
    public static final int Show_device_numbers = 2131821244;
    public static final int Similarity = 2131821245;
    public static final int Single_Pipe = 2131821246;
    public static final int Skip = 2131821247;
    /**
     * Sort through Sort_device_desc_numbers take six consecutive values, 2131821248 to 2131821253.
     * Sort_Device_Color precedes Sort_device_GPS only because 'D' sorts before 'd', so the
     * variants' order carries no meaning of its own.
     */
    public static final int Sort = 2131821248;
    public static final int Sort_By = 2131821249;
    public static final int Sort_Device_Color = 2131821250;
    public static final int Sort_device_GPS = 2131821251;
    public static final int Sort_device_asc_numbers = 2131821252;
    public static final int Sort_device_desc_numbers = 2131821253;
    public static final int Sound_Playback = 2131821254;
    public static final int Sound_Playback_Stopped = 2131821255;
    public static final int Spectrum = 2131821256;
    public static final int Start_Gps = 2131821264;
    public static final int Start_Listening_To_Create_Event = 2131821265;
    public static final int Start_Measurement = 2131821266;
    public static final int Start_Sync_Button = 2131821267;
    public static final int Start_at = 2131821268;
    public static final int Start_in = 2131821269;
    public static final int Status = 2131821270;
    public static final int Stop = 2131821271;
    public static final int Successful = 2131821273;
    public static final int Switch_on_Link3 = 2131821274;
    public static final int Synchronization_Failed = 2131821276;
    public static final int Synchronize = 2131821277;
    public static final int Synchronize_Equipment = 2131821278;
    public static final int Tap_Again_Exit = 2131821280;
    public static final int Tap_To_Reload = 2131821281;
    public static final int Tap_on_other_location = 2131821282;
    public static final int Tap_on_pipe_node = 2131821283;
    public static final int Temperature = 2131821284;
    public static final int Test_Connection = 2131821285;
    public static final int Test_link_communication5 = 2131821288;
    public static final int Time = 2131821290;
    public static final int Total_Pipe_Length = 2131821293;
    public static final int Track_Off = 2131821294;
    public static final int Track_On = 2131821295;
    public static final int Transfer_To_Galnezo = 2131821299;
    public static final int Transfer_To_Device = 2131821300;
    public static final int UPVC = 2131821301;
    public static final int Undefined = 2131821307;
    public static final int Update_Firmware = 2131821308;
    public static final int Update_file = 2131821309;
    public static final int Updated_firmware = 2131821310;
    public static final int Updating_Meas_Periods = 2131821311;
    public static final int Updating_firmware = 2131821312;
    /**
     * Upload through Upload_Project are seven consecutive values, 2131821313 to 2131821319.
     * Upload_Measurements_Area and Upload_Measurements_Project sit one apart here and also one
     * apart in the Share_Measurements group (2131821237 and 2131821238), but the two groups start
     * 76 apart.
     */
    public static final int Upload = 2131821313;
    public static final int Upload_All_Areas = 2131821314;
    public static final int Upload_Measurements = 2131821315;
    public static final int Upload_Measurements_Area = 2131821316;
    public static final int Upload_Measurements_Project = 2131821317;
    public static final int Upload_Pipes = 2131821318;
    public static final int Upload_Project = 2131821319;
    public static final int Use_Vector_Maps = 2131821321;
    public static final int Use_Vector_Maps_Info = 2131821322;
    public static final int Use_Vector_Maps_Warning = 2131821323;
    /**
     * Velocity, Waiting_For_Client and Waiting_For_Result are consecutive (2131821325 to
     * 2131821327), and then Waking_up jumps six to 2131821333.
     */
    public static final int Velocity = 2131821325;
    public static final int Waiting_For_Client = 2131821326;
    public static final int Waiting_For_Result = 2131821327;
    public static final int Waking_up = 2131821333;
    public static final int Walk_To_Sensor_Position = 2131821334;
    public static final int Warning_On_Clear_Database = 2131821335;
    public static final int Warning_On_Delete_Project = 2131821337;
    public static final int Warning_Pipe_Data = 2131821339;
    public static final int Yes = 2131821340;
    public static final int Your_Company1 = 2131821341;
    public static final int ZS_net_Upload_Success = 2131821343;
    public static final int Zonescan_Smart_Problem = 2131821344;
    /**
     * The abc_ prefixed names occupy 27 consecutive values, 2131821345 to 2131821371, in the same
     * name-then-value order as the rest of the table. After this block, lower-case names continue
     * the numbering rather than starting a new one.
     */
    public static final int abc_action_bar_home_description = 2131821345;
    public static final int abc_action_bar_up_description = 2131821346;
    public static final int abc_action_menu_overflow_description = 2131821347;
    public static final int abc_action_mode_done = 2131821348;
    public static final int abc_activity_chooser_view_see_all = 2131821349;
    public static final int abc_activitychooserview_choose_application = 2131821350;
    public static final int abc_capital_off = 2131821351;
    public static final int abc_capital_on = 2131821352;
    public static final int abc_menu_alt_shortcut_label = 2131821353;
    public static final int abc_menu_ctrl_shortcut_label = 2131821354;
    public static final int abc_menu_delete_shortcut_label = 2131821355;
    public static final int abc_menu_enter_shortcut_label = 2131821356;
    public static final int abc_menu_function_shortcut_label = 2131821357;
    public static final int abc_menu_meta_shortcut_label = 2131821358;
    public static final int abc_menu_shift_shortcut_label = 2131821359;
    public static final int abc_menu_space_shortcut_label = 2131821360;
    public static final int abc_menu_sym_shortcut_label = 2131821361;
    public static final int abc_prepend_shortcut_label = 2131821362;
    public static final int abc_search_hint = 2131821363;
    public static final int abc_searchview_description_clear = 2131821364;
    public static final int abc_searchview_description_query = 2131821365;
    public static final int abc_searchview_description_search = 2131821366;
    public static final int abc_searchview_description_submit = 2131821367;
    public static final int abc_searchview_description_voice = 2131821368;
    public static final int abc_shareactionprovider_share_with = 2131821369;
    public static final int abc_shareactionprovider_share_with_application = 2131821370;
    public static final int abc_toolbar_collapse_description = 2131821371;
    /**
     * Names sharing a stem with the suffixes btnlabel, btnlabel_2, headline and text always appear
     * in that order and take consecutive values. For example, abort_measurement runs 2131821375 to
     * 2131821377, and delete_project runs 2131821436 to 2131821439. A stem may lack some suffixes,
     * so code must not assume all four exist.
     */
    public static final int abort_measurement_btnlabel = 2131821375;
    public static final int abort_measurement_btnlabel_2 = 2131821376;
    public static final int abort_measurement_headline = 2131821377;
    /**
     * appbar_scrolling_view_behavior is 2131821391, fourteen above abort_measurement_headline at
     * 2131821377. The numbers in between match no name here.
     */
    public static final int appbar_scrolling_view_behavior = 2131821391;
    public static final int between = 2131821392;
    public static final int bottom_sheet_behavior = 2131821393;
    public static final int calc_failed_btnlabel = 2131821394;
    public static final int calc_failed_headline = 2131821395;
    public static final int character_counter_content_description = 2131821396;
    public static final int character_counter_overflowed_content_description = 2131821397;
    public static final int character_counter_pattern = 2131821398;
    public static final int chip_text = 2131821399;
    public static final int choose_file = 2131821400;
    /**
     * The clear_database family has btnlabel, headline and text (2131821401 to 2131821403) but no
     * btnlabel_2. Its text entry is therefore two above its btnlabel rather than three, as in a
     * full four-member family.
     */
    public static final int clear_database_btnlabel = 2131821401;
    public static final int clear_database_headline = 2131821402;
    public static final int clear_database_text = 2131821403;
    public static final int clear_text_end_icon_content_description = 2131821404;
    public static final int company_name = 2131821405;
    public static final int completing_correlations = 2131821406;
    public static final int completing_leak_scores = 2131821407;
    /**
     * Four confirm_ families fill eleven consecutive values, 2131821408 to 2131821418.
     * confirm_link_firmware_update has only btnlabel and headline, so its headline is one above
     * its btnlabel. In the three-member families before it, the headline is two above the
     * btnlabel.
     */
    public static final int confirm_download_btnlabel = 2131821408;
    public static final int confirm_download_btnlabel_2 = 2131821409;
    public static final int confirm_download_headline = 2131821410;
    public static final int confirm_firmware_download_btnlabel = 2131821411;
    public static final int confirm_firmware_download_btnlabel_2 = 2131821412;
    public static final int confirm_firmware_download_headline = 2131821413;
    public static final int confirm_firmware_update_btnlabel = 2131821414;
    public static final int confirm_firmware_update_btnlabel_2 = 2131821415;
    public static final int confirm_firmware_update_headline = 2131821416;
    public static final int confirm_link_firmware_update_btnlabel = 2131821417;
    public static final int confirm_link_firmware_update_headline = 2131821418;
    public static final int correlations_count = 2131821426;
    /**
     * days (2131821435) and Day (2131820727) differ in case and in a trailing s, and they are 708
     * apart. The lower-case entries form their own stretch after every upper-case name, so similar
     * words in different case never sit near each other.
     */
    public static final int days = 2131821435;
    public static final int delete_project_btnlabel = 2131821436;
    public static final int delete_project_btnlabel_2 = 2131821437;
    public static final int delete_project_headline = 2131821438;
    public static final int delete_project_text = 2131821439;
    public static final int dialog_cancel = 2131821443;
    public static final int dialog_ok = 2131821444;
    public static final int download_vector_maps_btnlabel = 2131821445;
    public static final int download_vector_maps_btnlabel_2 = 2131821446;
    public static final int download_vector_maps_headline = 2131821447;
    public static final int download_vector_maps_text = 2131821448;
    public static final int empty_directory = 2131821449;
    public static final int enable_bluetooth_btnlabel = 2131821450;
    public static final int enable_bluetooth_btnlabel_2 = 2131821451;
    public static final int enable_bluetooth_headline = 2131821452;
    public static final int enable_bluetooth_text = 2131821453;
    /**
     * enable_gps and enable_gps_dialog are adjacent (2131821454 and 2131821455), but
     * Enable_GPS_Location is 2131820831, because upper-case Enable sorts into the earlier part of
     * the table.
     */
    public static final int enable_gps = 2131821454;
    public static final int enable_gps_dialog = 2131821455;
    public static final int enable_location_btnlabel = 2131821456;
    public static final int enable_location_btnlabel_2 = 2131821457;
    public static final int enable_location_headline = 2131821458;
    public static final int enable_location_text = 2131821459;
    public static final int enable_tracking_btnlabel = 2131821460;
    public static final int enable_tracking_btnlabel_2 = 2131821461;
    public static final int enable_tracking_headline = 2131821462;
    public static final int error_icon_content_description = 2131821463;
    public static final int error_selecting_file = 2131821464;
    public static final int exposed_dropdown_menu_content_description = 2131821465;
    public static final int fab_transformation_scrim_behavior = 2131821466;
    public static final int fab_transformation_sheet_behavior = 2131821467;
    /**
     * firmware_update_aborted has three members (2131821468 to 2131821470) and
     * firmware_update_finished has two (2131821471 and 2131821472). So the finished headline is
     * one above its btnlabel, while the aborted headline is two above its btnlabel.
     */
    public static final int firmware_update_aborted_btnlabel = 2131821468;
    public static final int firmware_update_aborted_btnlabel_2 = 2131821469;
    public static final int firmware_update_aborted_headline = 2131821470;
    public static final int firmware_update_finished_btnlabel = 2131821471;
    public static final int firmware_update_finished_headline = 2131821472;
    public static final int found = 2131821473;
    public static final int from = 2131821474;
    public static final int hide_bottom_view_on_scroll_behavior = 2131821478;
    /**
     * The singular and plural forms are separate fields that happen to be adjacent: hour and hours
     * (2131821479 and 2131821480), min and mins (2131821503 and 2131821504), and
     * measurement_period and measurement_periods (2131821500 and 2131821501). Choosing between
     * them means choosing the field, not adding a count.
     */
    public static final int hour = 2131821479;
    public static final int hours = 2131821480;
    public static final int icon_content_description = 2131821481;
    public static final int import_kml_choice_btnlabel = 2131821482;
    public static final int import_kml_choice_btnlabel_2 = 2131821483;
    public static final int import_kml_choice_headline = 2131821484;
    public static final int internal_storage = 2131821489;
    public static final int item_view_role_description = 2131821490;
    public static final int leave_pipewizard_btnlabel = 2131821491;
    public static final int leave_pipewizard_btnlabel_2 = 2131821492;
    public static final int leave_pipewizard_headline = 2131821493;
    public static final int leave_pipewizard_text = 2131821494;
    public static final int link_serial_number = 2131821495;
    public static final int logger_positions = 2131821496;
    /**
     * material_slider_range_end (2131821497) precedes material_slider_range_start (2131821498)
     * because 'e' sorts before 's'. Start and end therefore come in the reverse of their natural
     * order here.
     */
    public static final int material_slider_range_end = 2131821497;
    public static final int material_slider_range_start = 2131821498;
    /**
     * max is 2131821499 and min is 2131821503, with measurement_period, measurement_periods and
     * middle_between in between. Bounds that read as a pair are four apart and not consecutive.
     */
    public static final int max = 2131821499;
    public static final int measurement_period = 2131821500;
    public static final int measurement_periods = 2131821501;
    public static final int middle_between = 2131821502;
    public static final int min = 2131821503;
    public static final int mins = 2131821504;
    /**
     * The mtrl_ prefixed names occupy 35 consecutive values, 2131821509 to 2131821543.
     * new_folder_cancel then jumps 26 to 2131821569, so the block's end is not followed by the
     * next number.
     */
    public static final int mtrl_badge_numberless_content_description = 2131821509;
    public static final int mtrl_chip_close_icon_content_description = 2131821510;
    public static final int mtrl_exceed_max_badge_number_content_description = 2131821511;
    public static final int mtrl_exceed_max_badge_number_suffix = 2131821512;
    public static final int mtrl_picker_a11y_next_month = 2131821513;
    public static final int mtrl_picker_a11y_prev_month = 2131821514;
    public static final int mtrl_picker_announce_current_selection = 2131821515;
    public static final int mtrl_picker_cancel = 2131821516;
    public static final int mtrl_picker_confirm = 2131821517;
    public static final int mtrl_picker_date_header_selected = 2131821518;
    public static final int mtrl_picker_date_header_title = 2131821519;
    public static final int mtrl_picker_date_header_unselected = 2131821520;
    public static final int mtrl_picker_day_of_week_column_header = 2131821521;
    public static final int mtrl_picker_invalid_format = 2131821522;
    public static final int mtrl_picker_invalid_format_example = 2131821523;
    public static final int mtrl_picker_invalid_format_use = 2131821524;
    public static final int mtrl_picker_invalid_range = 2131821525;
    public static final int mtrl_picker_navigate_to_year_description = 2131821526;
    public static final int mtrl_picker_out_of_range = 2131821527;
    public static final int mtrl_picker_range_header_only_end_selected = 2131821528;
    public static final int mtrl_picker_range_header_only_start_selected = 2131821529;
    public static final int mtrl_picker_range_header_selected = 2131821530;
    public static final int mtrl_picker_range_header_title = 2131821531;
    public static final int mtrl_picker_range_header_unselected = 2131821532;
    public static final int mtrl_picker_save = 2131821533;
    public static final int mtrl_picker_text_input_date_hint = 2131821534;
    public static final int mtrl_picker_text_input_date_range_end_hint = 2131821535;
    public static final int mtrl_picker_text_input_date_range_start_hint = 2131821536;
    public static final int mtrl_picker_text_input_day_abbr = 2131821537;
    public static final int mtrl_picker_text_input_month_abbr = 2131821538;
    public static final int mtrl_picker_text_input_year_abbr = 2131821539;
    public static final int mtrl_picker_toggle_to_calendar_input_mode = 2131821540;
    public static final int mtrl_picker_toggle_to_day_selection = 2131821541;
    public static final int mtrl_picker_toggle_to_text_input_mode = 2131821542;
    public static final int mtrl_picker_toggle_to_year_selection = 2131821543;
    public static final int new_folder_cancel = 2131821569;
    public static final int new_folder_ok = 2131821570;
    public static final int not_found = 2131821577;
    public static final int not_read = 2131821578;
    /**
     * The online_maps_warning family is complete, with btnlabel, btnlabel_2, headline and text at
     * 2131821579 to 2131821582. Its text entry is three above its first button label.
     */
    public static final int online_maps_warning_btnlabel = 2131821579;
    public static final int online_maps_warning_btnlabel_2 = 2131821580;
    public static final int online_maps_warning_headline = 2131821581;
    public static final int online_maps_warning_text = 2131821582;
    public static final int option_create_folder = 2131821583;
    public static final int options_delete = 2131821584;
    public static final int outside_radio_window = 2131821585;
    public static final int password_toggle_content_description = 2131821586;
    /**
     * path_password_eye, its two mask variants and path_password_strike_through take 2131821587 to
     * 2131821590. The mask variants sit between the two plain names because "_eye_mask" sorts
     * after "_eye" and before "_strike".
     */
    public static final int path_password_eye = 2131821587;
    public static final int path_password_eye_mask_strike_through = 2131821588;
    public static final int path_password_eye_mask_visible = 2131821589;
    public static final int path_password_strike_through = 2131821590;
    /**
     * pipe_data and pipe_drawing each have body_text1, body_text2, btnlabel and headline, filling
     * eight consecutive values from 2131821592 to 2131821599. Here the body texts come before the
     * button label, unlike families that end in text.
     */
    public static final int pipe_data_body_text1 = 2131821592;
    public static final int pipe_data_body_text2 = 2131821593;
    public static final int pipe_data_btnlabel = 2131821594;
    public static final int pipe_data_headline = 2131821595;
    public static final int pipe_drawing_body_text1 = 2131821596;
    public static final int pipe_drawing_body_text2 = 2131821597;
    public static final int pipe_drawing_btnlabel = 2131821598;
    public static final int pipe_drawing_headline = 2131821599;
    public static final int read = 2131821600;
    public static final int search_menu_title = 2131821605;
    /**
     * The segment_length family runs 2131821606 to 2131821609, and setup_failed (2131821615 to
     * 2131821618) and sync_failed (2131821627 to 2131821630) have the same four-member layout.
     * Each family starts at a different offset from the previous one.
     */
    public static final int segment_length_btnlabel = 2131821606;
    public static final int segment_length_btnlabel_2 = 2131821607;
    public static final int segment_length_headline = 2131821608;
    public static final int segment_length_text = 2131821609;
    public static final int selected = 2131821610;
    public static final int setup_failed_btnlabel = 2131821615;
    public static final int setup_failed_btnlabel_2 = 2131821616;
    public static final int setup_failed_headline = 2131821617;
    public static final int setup_failed_text = 2131821618;
    public static final int show_result = 2131821622;
    public static final int starting_correlations = 2131821623;
    public static final int starting_leak_scores = 2131821624;
    public static final int status_bar_notification_info_overflow = 2131821625;
    public static final int storage_removed = 2131821626;
    public static final int sync_failed_btnlabel = 2131821627;
    public static final int sync_failed_btnlabel_2 = 2131821628;
    public static final int sync_failed_headline = 2131821629;
    public static final int sync_failed_text = 2131821630;
    /**
     * The timer_expired family has btnlabel, headline and text at 2131821634 to 2131821636, with
     * no btnlabel_2, so its text entry is two above its btnlabel.
     */
    public static final int timer_expired_btnlabel = 2131821634;
    public static final int timer_expired_headline = 2131821635;
    public static final int timer_expired_text = 2131821636;
    public static final int title_choose = 2131821637;
    public static final int title_choose_dict_file = 2131821638;
    /**
     * until holds the table's highest value, 2131821639, which is 15662008 below Integer.MAX_VALUE
     * (2147483647). Every constant here is therefore a positive int, so 0 or any negative number
     * never equals one of them. The whole table spans 1095 from its first value, 2131820544.
     */
    public static final int until = 2131821639;
}
