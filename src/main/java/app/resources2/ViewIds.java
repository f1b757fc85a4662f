/*
 * Declares a flat table of named int constants and nothing else, so there is no state to share and
 * no call order to respect. Every field is a static final int set from a literal, which makes it a
 * compile-time constant: Java copies the number into each class that reads it, so changing a value
 * here only reaches callers once they are recompiled. The values are neither contiguous nor always
 * in the same order as the declarations, so code must refer to them by name and never compute one
 * from a neighbour.
 */
package app.resources2;

/** @noinspection ALL*/
public final class ViewIds {

    /**
     * BOTTOM_END and BOTTOM_START are distinct from the lower-case bottom declared further down
     * (0x7f090001 and 0x7f090002 against 0x7f0900d1), so a reference must use the exact spelling
     * it means.
     */
    public static final int BOTTOM_END = 0x7f090001;

    public static final int BOTTOM_START = 0x7f090002;

    /**
     * Bluetooth_settings_label (0x7f090003) and bluetooth_settings_button (0x7f0900d0) differ in
     * more than case and hold different values; swapping them would silently refer to another
     * entry.
     */
    public static final int Bluetooth_settings_label = 0x7f090003;

    public static final int Body = 0x7f090004;

    /**
     * The table skips from Body at 0x7f090004 to LinearLayout1 at 0x7f09000a, so the difference
     * between two neighbouring fields says nothing about how many entries lie between them.
     * LinearLayout1 and linearLayout are separate constants with different values.
     */
    public static final int LinearLayout1 = 0x7f09000a;

    public static final int NO_DEBUG = 0x7f09000c;

    public static final int SHOW_ALL = 0x7f09000e;

    public static final int SHOW_PATH = 0x7f09000f;

    public static final int SHOW_PROGRESS = 0x7f090010;

    public static final int TOP_END = 0x7f090013;

    public static final int TOP_START = 0x7f090014;

    public static final int about_body = 0x7f090015;

    public static final int about_content_icon = 0x7f090016;

    public static final int about_copyright = 0x7f090017;

    public static final int about_footer = 0x7f090018;

    public static final int about_header = 0x7f090019;

    public static final int about_headline = 0x7f09001a;

    public static final int about_ok = 0x7f09001b;

    public static final int about_third_party = 0x7f09001c;

    public static final int accelerate = 0x7f09001d;

    public static final int accessibility_action_clickable_span = 0x7f09001e;

    /**
     * The accessibility_custom_action_N values follow the text order of their names, not the
     * numeric order of N. Tracing it, _0 is 0x7f09001f, _1 is 0x7f090020, and _10 comes next at
     * 0x7f090021, so adding a base to N does not give the constant for N.
     */
    public static final int accessibility_custom_action_0 = 0x7f09001f;

    public static final int accessibility_custom_action_1 = 0x7f090020;

    public static final int accessibility_custom_action_10 = 0x7f090021;

    public static final int accessibility_custom_action_11 = 0x7f090022;

    public static final int accessibility_custom_action_12 = 0x7f090023;

    public static final int accessibility_custom_action_13 = 0x7f090024;

    public static final int accessibility_custom_action_14 = 0x7f090025;

    public static final int accessibility_custom_action_15 = 0x7f090026;

    public static final int accessibility_custom_action_16 = 0x7f090027;

    public static final int accessibility_custom_action_17 = 0x7f090028;

    public static final int accessibility_custom_action_18 = 0x7f090029;

    public static final int accessibility_custom_action_19 = 0x7f09002a;

    /**
     * Continuing that ordering, _2 is 0x7f09002b, one above _19 at 0x7f09002a, which confirms that
     * the suffix and the value run in different orders.
     */
    public static final int accessibility_custom_action_2 = 0x7f09002b;

    public static final int accessibility_custom_action_20 = 0x7f09002c;

    public static final int accessibility_custom_action_21 = 0x7f09002d;

    public static final int accessibility_custom_action_22 = 0x7f09002e;

    public static final int accessibility_custom_action_23 = 0x7f09002f;

    public static final int accessibility_custom_action_24 = 0x7f090030;

    public static final int accessibility_custom_action_25 = 0x7f090031;

    public static final int accessibility_custom_action_26 = 0x7f090032;

    public static final int accessibility_custom_action_27 = 0x7f090033;

    public static final int accessibility_custom_action_28 = 0x7f090034;

    public static final int accessibility_custom_action_29 = 0x7f090035;

    public static final int accessibility_custom_action_3 = 0x7f090036;

    public static final int accessibility_custom_action_30 = 0x7f090037;

    public static final int accessibility_custom_action_31 = 0x7f090038;

    public static final int accessibility_custom_action_4 = 0x7f090039;

    public static final int accessibility_custom_action_5 = 0x7f09003a;

    public static final int accessibility_custom_action_6 = 0x7f09003b;

    public static final int accessibility_custom_action_7 = 0x7f09003c;

    public static final int accessibility_custom_action_8 = 0x7f09003d;

    public static final int accessibility_custom_action_9 = 0x7f09003e;

    /**
     * action0 (0x7f090040) is followed by action_add_device at 0x7f090041 and then action_bar at
     * 0x7f090052; the jump of 0x11 is another gap, not a missing declaration that can be inferred.
     */
    public static final int action0 = 0x7f090040;

    public static final int action_add_device = 0x7f090041;

    public static final int action_bar = 0x7f090052;

    public static final int action_bar_activity_content = 0x7f090053;

    public static final int action_bar_container = 0x7f090054;

    public static final int action_bar_root = 0x7f090055;

    public static final int action_bar_spinner = 0x7f090056;

    public static final int action_bar_subtitle = 0x7f090057;

    public static final int action_bar_title = 0x7f090058;

    public static final int action_container = 0x7f09005a;

    public static final int action_context_bar = 0x7f09005b;

    public static final int action_delete = 0x7f09005c;

    public static final int action_divider = 0x7f09005d;

    public static final int action_filter = 0x7f09005e;

    public static final int action_image = 0x7f09005f;

    public static final int action_menu_divider = 0x7f09006a;

    public static final int action_menu_presenter = 0x7f09006b;

    public static final int action_mode_bar = 0x7f09006c;

    public static final int action_mode_bar_stub = 0x7f09006d;

    public static final int action_mode_close_button = 0x7f09006e;

    public static final int action_refresh = 0x7f090072;

    public static final int action_search = 0x7f09007d;

    public static final int action_share = 0x7f09007f;

    public static final int action_sort = 0x7f090080;

    public static final int action_text = 0x7f090083;

    public static final int actions = 0x7f090084;

    public static final int activity_chooser_view_content = 0x7f090085;

    public static final int add = 0x7f090086;

    public static final int agree_button = 0x7f09008b;

    public static final int alertTitle = 0x7f09008c;

    public static final int aligned = 0x7f09008d;

    public static final int always = 0x7f090092;

    public static final int animateToEnd = 0x7f090093;

    public static final int animateToStart = 0x7f090094;

    public static final int app_support_dialog = 0x7f090095;

    public static final int areaList = 0x7f090096;

    public static final int asConfigured = 0x7f090098;

    public static final int async = 0x7f09009b;

    public static final int auto = 0x7f09009c;

    public static final int autoBtn = 0x7f09009d;

    public static final int autoComplete = 0x7f09009e;

    public static final int autoCompleteToEnd = 0x7f09009f;

    public static final int autoCompleteToStart = 0x7f0900a0;

    public static final int bAbortDownload = 0x7f0900a1;

    public static final int bAbout = 0x7f0900a2;

    public static final int bAddEvent = 0x7f0900a3;

    public static final int bAddNodeAfter = 0x7f0900a4;

    public static final int bAddNodeBefore = 0x7f0900a5;

    public static final int bAdditionalHelp = 0x7f0900a6;

    public static final int bCalcFinished = 0x7f0900a7;

    public static final int bCheckAgreement = 0x7f0900a8;

    public static final int bGalnezoPairedContinue = 0x7f0900a9;

    public static final int bContactDevice = 0x7f0900aa;

    public static final int bContinue = 0x7f0900ab;

    public static final int bCreate_Event = 0x7f0900ac;

    public static final int bDeleteNode = 0x7f0900ad;

    public static final int bDownloadFinished = 0x7f0900af;

    public static final int bEnableGpsTracking = 0x7f0900b0;

    /**
     * bImportDb is 0x7f0900b3 while the field before it is 0x7f0900b0, so values between them are
     * simply absent from this table; code must not assume any value in that range names something
     * here.
     */
    public static final int bImportDb = 0x7f0900b3;

    public static final int bLeftNode = 0x7f0900b4;

    public static final int bNewEventAreaName = 0x7f0900b5;

    public static final int bNext = 0x7f0900b6;

    public static final int bNextPipe = 0x7f0900b7;

    public static final int bOpenBluetoothSettings = 0x7f0900b8;

    /**
     * bOpenBluetoothSettings2 is a separate constant (0x7f0900b9) from bOpenBluetoothSettings
     * (0x7f0900b8); the trailing 2 is part of the name, not an index, and the two are not
     * interchangeable.
     */
    public static final int bOpenBluetoothSettings2 = 0x7f0900b9;

    public static final int bPreviousPipe = 0x7f0900ba;

    public static final int bProgramLoggers = 0x7f0900bb;

    public static final int bRepeatDownload = 0x7f0900bc;

    public static final int bRightNode = 0x7f0900bd;

    public static final int bSaveComLinkData = 0x7f0900be;

    public static final int bSaveDb = 0x7f0900bf;

    public static final int bSaveMixedPipeData = 0x7f0900c0;

    public static final int bSavePipe = 0x7f0900c1;

    public static final int bSaveProjectData = 0x7f0900c2;

    public static final int bSearchComLink = 0x7f0900c3;

    public static final int bSelectNextPipe = 0x7f0900c4;

    public static final int bSendDb = 0x7f0900c5;

    public static final int bSendProblemReport = 0x7f0900c6;

    public static final int bShareDS = 0x7f0900c7;

    public static final int bStartSync = 0x7f0900c8;

    public static final int bUpload = 0x7f0900c9;

    public static final int barView = 0x7f0900ca;

    public static final int baseline = 0x7f0900cc;

    public static final int beginning = 0x7f0900ce;

    public static final int blocking = 0x7f0900cf;

    public static final int bluetooth_settings_button = 0x7f0900d0;

    public static final int bottom = 0x7f0900d1;

    public static final int bounce = 0x7f0900d3;

    public static final int btAddPipe = 0x7f0900d4;

    public static final int btMapCancel = 0x7f0900d5;

    public static final int btMapDelete = 0x7f0900d6;

    public static final int btMapSelect = 0x7f0900d7;

    public static final int btNext = 0x7f0900d8;

    /**
     * btOk, bt_dialog_ok, btn_ok and okBtn are four distinct constants (0x7f0900d9, 0x7f0900dd,
     * 0x7f0900de and 0x7f090262), so a lookup has to use the one that matches the element actually
     * being addressed.
     */
    public static final int btOk = 0x7f0900d9;

    /**
     * btn_ok is declared before bt_dialog_cancel yet holds the larger value (0x7f0900de against
     * 0x7f0900dc), so declaration order is not value order here. A binary search over the fields
     * in source order would not hold.
     */
    public static final int btn_ok = 0x7f0900de;

    public static final int bt_dialog_cancel = 0x7f0900dc;

    public static final int bt_dialog_ok = 0x7f0900dd;

    public static final int btn_restart = 0x7f0900df;

    public static final int btn_send_problem_report = 0x7f0900e0;

    public static final int buttonBar = 0x7f0900e1;

    public static final int buttonPanel = 0x7f0900e2;

    public static final int calculate_result = 0x7f0900e3;

    public static final int cancelBtn = 0x7f0900e4;

    public static final int cancel_action = 0x7f0900e5;

    public static final int cancel_button = 0x7f0900e6;

    public static final int cbAgreementAccepted = 0x7f0900e7;

    public static final int cbHiScan = 0x7f0900ec;

    public static final int cbSelectItem = 0x7f0900ed;

    public static final int cbShareAreas = 0x7f0900ee;

    public static final int cbUploadAreas = 0x7f0900f0;

    public static final int cbUploadPipes = 0x7f0900f1;

    public static final int center = 0x7f0900f2;

    public static final int chain = 0x7f0900f7;

    /**
     * chartContainer (0x7f0900f9) and chart_container (0x7f0900fa) differ only in spelling style
     * but are adjacent, distinct values; code that mixes them refers to two different entries.
     */
    public static final int chartContainer = 0x7f0900f9;

    public static final int chart_container = 0x7f0900fa;

    /**
     * checkBox (0x7f0900fb) and checkbox (0x7f090100) are different fields because Java
     * identifiers are case-sensitive, and their values are not even adjacent.
     */
    public static final int checkBox = 0x7f0900fb;

    public static final int check_communication_1 = 0x7f0900fc;

    public static final int check_communication_2 = 0x7f0900fd;

    public static final int check_communication_3 = 0x7f0900fe;

    public static final int checkbox = 0x7f090100;

    public static final int checked = 0x7f090101;

    public static final int chip = 0x7f090102;

    public static final int chip1 = 0x7f090103;

    public static final int chip2 = 0x7f090104;

    public static final int chip3 = 0x7f090105;

    public static final int chip_group = 0x7f090106;

    public static final int chronometer = 0x7f090107;

    public static final int clear_text = 0x7f090109;

    public static final int collapseActionView = 0x7f09010c;

    public static final int collection_process = 0x7f09010d;

    public static final int confirm_button = 0x7f09010e;

    public static final int confused_image = 0x7f09010f;

    public static final int connect_loggers = 0x7f090110;

    public static final int contactLoggerLayout = 0x7f090112;

    public static final int container = 0x7f090113;

    public static final int content = 0x7f090114;

    public static final int contentPanel = 0x7f090115;

    /**
     * continue_button (0x7f090116) and bContinue (0x7f0900ab) are unrelated values despite the
     * similar names, so switching a reference between them changes which entry is meant.
     */
    public static final int continue_button = 0x7f090116;

    public static final int coordinator = 0x7f090118;

    public static final int correlationQualityText = 0x7f090119;

    public static final int correlation_filter_menu = 0x7f09011a;

    public static final int cos = 0x7f09011b;

    public static final int custom = 0x7f090126;

    public static final int customBody = 0x7f090127;

    public static final int customPanel = 0x7f090128;

    public static final int cut = 0x7f090129;

    public static final int cvProject = 0x7f09012b;

    public static final int date_picker_actions = 0x7f09012c;

    public static final int decelerate = 0x7f09012d;

    public static final int decelerateAndComplete = 0x7f09012e;

    public static final int decor_content_parent = 0x7f09012f;

    public static final int default_activity_button = 0x7f090130;

    public static final int deleteAreaBtn = 0x7f090131;

    public static final int delete_kml = 0x7f090132;

    public static final int deltaRelative = 0x7f090133;

    public static final int design_bottom_sheet = 0x7f090135;

    public static final int design_menu_item_action_area = 0x7f090136;

    public static final int design_menu_item_action_area_stub = 0x7f090137;

    public static final int design_menu_item_text = 0x7f090138;

    public static final int design_navigation_view = 0x7f090139;

    public static final int dialog_button = 0x7f09013c;

    public static final int disableHome = 0x7f09013f;

    public static final int disconnect_loggers = 0x7f090142;

    public static final int divider12 = 0x7f090143;

    public static final int divider1264 = 0x7f090144;

    public static final int dont_agree_button = 0x7f090145;

    public static final int download_map = 0x7f090146;

    public static final int download_project = 0x7f090147;

    public static final int dragDown = 0x7f090148;

    public static final int dragEnd = 0x7f090149;

    public static final int dragLeft = 0x7f09014a;

    public static final int dragRight = 0x7f09014b;

    public static final int dragStart = 0x7f09014c;

    public static final int dragUp = 0x7f09014d;

    public static final int drawerLayout = 0x7f09014e;

    public static final int dropdown_menu = 0x7f09014f;

    public static final int eComments = 0x7f090150;

    public static final int easeIn = 0x7f090151;

    public static final int easeInOut = 0x7f090152;

    public static final int easeOut = 0x7f090153;

    public static final int editAreaBtn = 0x7f090154;

    public static final int editAreaName = 0x7f090155;

    public static final int editDialog = 0x7f090156;

    public static final int editFromButton = 0x7f090157;

    public static final int editTextView = 0x7f090158;

    public static final int editUntilButton = 0x7f090159;

    public static final int edit_query = 0x7f09015a;

    public static final int edit_red = 0x7f09015b;

    public static final int edit_yellow = 0x7f09015c;

    public static final int end = 0x7f09015d;

    public static final int end_padder = 0x7f09015e;

    public static final int etCloudProjectName = 0x7f090161;

    public static final int etComLinkSerial = 0x7f090162;

    public static final int etCompanyName = 0x7f090163;

    public static final int etCompanyNamehl = 0x7f090164;

    public static final int etContactDevice = 0x7f090165;

    public static final int etNewDia = 0x7f090167;

    public static final int etPipeLength = 0x7f090168;

    public static final int etProjectEmail = 0x7f090169;

    public static final int etProjectName = 0x7f09016a;

    public static final int etVelocity = 0x7f09016c;

    public static final int event_dialog = 0x7f09016d;

    public static final int expand_activities_button = 0x7f09016f;

    public static final int expanded_menu = 0x7f090170;

    public static final int fade = 0x7f090171;

    /**
     * fill (0x7f090172) and filled (0x7f090175) are separate entries three apart. The values in
     * between are not declared here, so the difference cannot be used to reach another named
     * constant.
     */
    public static final int fill = 0x7f090172;

    public static final int filled = 0x7f090175;

    public static final int filterText = 0x7f090176;

    public static final int filterdata_container = 0x7f090177;

    public static final int fixed = 0x7f09017b;

    public static final int flCalcProgress = 0x7f09017c;

    public static final int flContent = 0x7f09017d;

    public static final int flNoLeakFoundFrame = 0x7f09017e;

    public static final int flTimer2 = 0x7f09017f;

    public static final int fl_details_content = 0x7f090181;

    public static final int fl_device_details = 0x7f090182;

    public static final int fl_device_firmware = 0x7f090184;

    public static final int fl_measurement = 0x7f090187;

    public static final int fl_project_management = 0x7f090189;

    public static final int flip = 0x7f09018c;

    public static final int floating = 0x7f09018d;

    public static final int forever = 0x7f09018e;

    public static final int frame_communication_1 = 0x7f09018f;

    public static final int frame_communication_2 = 0x7f090190;

    public static final int frame_communication_3 = 0x7f090191;

    public static final int fromText = 0x7f090193;

    public static final int ghost_view = 0x7f090195;

    public static final int ghost_view_holder = 0x7f090196;

    public static final int gone = 0x7f090197;

    public static final int graph_middle = 0x7f09019a;

    public static final int graph_middle_top = 0x7f09019b;

    public static final int group_divider = 0x7f09019d;

    public static final int headerImage = 0x7f09019f;

    public static final int home = 0x7f0901a2;

    public static final int homeAsUp = 0x7f0901a3;

    public static final int honorRequest = 0x7f0901a4;

    public static final int iEventMarker = 0x7f0901a5;

    public static final int ibCorrelationSettings = 0x7f0901a8;

    public static final int ibDownload = 0x7f0901a9;

    public static final int ibFinished = 0x7f0901aa;

    public static final int ibSelectArea = 0x7f0901ab;

    public static final int ibUpload = 0x7f0901ad;

    public static final int ibZoomIn = 0x7f0901ae;

    public static final int ibZoomOut = 0x7f0901af;

    public static final int icon = 0x7f0901b0;

    public static final int icon_group = 0x7f0901b1;

    public static final int ifRoom = 0x7f0901b2;

    public static final int ignore = 0x7f0901b3;

    public static final int ignoreRequest = 0x7f0901b4;

    public static final int image = 0x7f0901b5;

    public static final int imgSpinner = 0x7f0901b6;

    public static final int import_kml = 0x7f0901b7;

    public static final int info = 0x7f0901b8;

    public static final int initialize_gear_container = 0x7f0901b9;

    public static final int invisible = 0x7f0901bb;

    public static final int italic = 0x7f0901bc;

    public static final int item_delete = 0x7f0901bd;

    public static final int item_edit = 0x7f0901be;

    public static final int item_touch_helper_previous_elevation = 0x7f0901bf;

    public static final int ivBluetoothIcon = 0x7f0901c0;

    public static final int ivCalcFailed = 0x7f0901c1;

    public static final int ivCalcSuccess = 0x7f0901c2;

    public static final int ivCustomBody_1 = 0x7f0901c3;

    public static final int ivCustomBody_2 = 0x7f0901c4;

    public static final int ivCustomBody_3 = 0x7f0901c5;

    public static final int ivCustomBody_4 = 0x7f0901c6;

    public static final int ivDeploymentFinished = 0x7f0901c7;

    public static final int ivDownloadFailed = 0x7f0901c9;

    public static final int ivDownloadFileImage = 0x7f0901ca;

    public static final int ivDownloadFinished = 0x7f0901cb;

    public static final int ivEditCenterBlue = 0x7f0901cc;

    public static final int ivEditCenterNode = 0x7f0901cd;

    public static final int ivEditCenterRed = 0x7f0901ce;

    public static final int ivEditCenterRing = 0x7f0901cf;

    public static final int ivGraphNodeLeft = 0x7f0901d0;

    public static final int ivGraphNodeMiddle = 0x7f0901d1;

    public static final int ivGraphNodeRight = 0x7f0901d2;

    public static final int ivGraphPipeLeft = 0x7f0901d3;

    public static final int ivGraphPipeRight = 0x7f0901d4;

    public static final int ivMapCenterGps = 0x7f0901d6;

    public static final int ivNavigationBackward = 0x7f0901d7;

    public static final int ivNavigationForward = 0x7f0901d8;

    /**
     * ivPairingFailed and ivPairingSuccess sit at 0x7f0901d9 and 0x7f0901da. They are distinct
     * from rlPairingFailed and rlPairingSuccess further down, whose names share the same suffixes.
     */
    public static final int ivPairingFailed = 0x7f0901d9;

    public static final int ivPairingSuccess = 0x7f0901da;

    public static final int ivProject = 0x7f0901dc;

    public static final int ivSplash = 0x7f0901dd;

    public static final int ivTutorial = 0x7f0901df;

    public static final int jumpToEnd = 0x7f0901e0;

    public static final int jumpToStart = 0x7f0901e1;

    public static final int lMapZoomControls = 0x7f0901e6;

    public static final int lMapZoomControlsTop = 0x7f0901e7;

    public static final int labeled = 0x7f0901e8;

    public static final int largeLabel = 0x7f0901e9;

    public static final int layout = 0x7f0901ea;

    public static final int layout_pipewizardDatalayout = 0x7f0901eb;

    public static final int layout_pipewizardEditlayout = 0x7f0901ec;

    public static final int left = 0x7f0901ed;

    public static final int licenseAgreement = 0x7f0901ee;

    public static final int license_agreement_header = 0x7f0901ef;

    public static final int license_agreement_text = 0x7f0901f0;

    public static final int license_validation_label = 0x7f0901f1;

    public static final int line1 = 0x7f0901f2;

    public static final int line3 = 0x7f0901f3;

    public static final int linear = 0x7f0901f4;

    public static final int linearLayout = 0x7f0901f5;

    public static final int linkSetupLayout = 0x7f0901f6;

    public static final int link_communication_status_text = 0x7f0901f7;

    public static final int link_no_label = 0x7f0901f8;

    public static final int listMode = 0x7f0901fa;

    public static final int list_item = 0x7f0901fb;

    public static final int listening_bottom_container = 0x7f0901fc;

    public static final int listening_start_stop_btn = 0x7f0901fd;

    public static final int listening_status_container = 0x7f0901fe;

    public static final int listening_top_container = 0x7f0901ff;

    public static final int llVelocity = 0x7f090200;

    public static final int loggerNumberLayout = 0x7f090201;

    public static final int loggerOnPipe_filterButton = 0x7f090202;

    public static final int loggerTableLayout = 0x7f090203;

    public static final int lvContactDevice = 0x7f090207;

    public static final int lvDeviceInfo = 0x7f090208;

    public static final int lvDeviceSets = 0x7f09020a;

    public static final int lvDeviceSubType = 0x7f09020b;

    public static final int lvDevices = 0x7f09020c;

    public static final int lvExpandableMapfiles = 0x7f09020d;

    public static final int lvLoggers = 0x7f09020e;

    public static final int lvMapfiles = 0x7f09020f;

    public static final int lvPipeDetails = 0x7f090211;

    public static final int lvProjectContainer = 0x7f090212;

    public static final int lvRow = 0x7f090213;

    public static final int lvSelectData = 0x7f090214;

    public static final int lvWarning_List = 0x7f090215;

    public static final int lv_meas_navi_id = 0x7f090216;

    public static final int manualBtn = 0x7f090219;

    public static final int mapFrame = 0x7f09021b;

    public static final int mapFrameWizard = 0x7f09021c;

    public static final int mapList = 0x7f09021d;

    public static final int map_menu = 0x7f09021e;

    public static final int map_selection = 0x7f09021f;

    /**
     * mapview (0x7f090220), mapview_container (0x7f090221) and mapview_top_container (0x7f090222)
     * are three separate constants, so a change to one name's value leaves the other two
     * untouched.
     */
    public static final int mapview = 0x7f090220;

    public static final int mapview_container = 0x7f090221;

    public static final int mapview_top_container = 0x7f090222;

    public static final int masked = 0x7f090223;

    public static final int measPeriodImage = 0x7f090224;

    public static final int media_actions = 0x7f090225;

    public static final int menu_kml = 0x7f090226;

    public static final int menu_project = 0x7f090227;

    public static final int message = 0x7f090228;

    public static final int middle = 0x7f090229;

    public static final int mini = 0x7f09022a;

    public static final int month_grid = 0x7f09022b;

    public static final int month_navigation_bar = 0x7f09022c;

    public static final int month_navigation_fragment_toggle = 0x7f09022d;

    public static final int month_navigation_next = 0x7f09022e;

    public static final int month_navigation_previous = 0x7f09022f;

    public static final int month_title = 0x7f090230;

    public static final int motion_base = 0x7f090231;

    public static final int move_device = 0x7f090232;

    public static final int mtrl_calendar_day_selector_frame = 0x7f090234;

    public static final int mtrl_calendar_days_of_week = 0x7f090235;

    public static final int mtrl_calendar_frame = 0x7f090236;

    public static final int mtrl_calendar_main_pane = 0x7f090237;

    public static final int mtrl_calendar_months = 0x7f090238;

    public static final int mtrl_calendar_selection_frame = 0x7f090239;

    public static final int mtrl_calendar_text_input_frame = 0x7f09023a;

    public static final int mtrl_calendar_year_selector_frame = 0x7f09023b;

    public static final int mtrl_card_checked_layer_id = 0x7f09023c;

    public static final int mtrl_child_content_container = 0x7f09023d;

    public static final int mtrl_internal_children_alpha_tag = 0x7f09023e;

    public static final int mtrl_motion_snapshot_view = 0x7f09023f;

    public static final int mtrl_picker_fullscreen = 0x7f090240;

    public static final int mtrl_picker_header = 0x7f090241;

    public static final int mtrl_picker_header_selection_text = 0x7f090242;

    public static final int mtrl_picker_header_title_and_selection = 0x7f090243;

    public static final int mtrl_picker_header_toggle = 0x7f090244;

    public static final int mtrl_picker_text_input_date = 0x7f090245;

    public static final int mtrl_picker_text_input_range_end = 0x7f090246;

    public static final int mtrl_picker_text_input_range_start = 0x7f090247;

    public static final int mtrl_picker_title_text = 0x7f090248;

    public static final int multiply = 0x7f090249;

    public static final int nameLabel = 0x7f09024a;

    public static final int nameText = 0x7f09024b;

    public static final int navigate_to = 0x7f090250;

    public static final int navigationView = 0x7f090251;

    public static final int navigation_header_container = 0x7f090252;

    public static final int never = 0x7f090256;

    public static final int newAreaBtn = 0x7f090257;

    public static final int none = 0x7f09025b;

    public static final int normal = 0x7f09025c;

    public static final int notification_background = 0x7f09025d;

    public static final int notification_main_column = 0x7f09025e;

    public static final int notification_main_column_container = 0x7f09025f;

    public static final int numberPicker = 0x7f090260;

    public static final int off = 0x7f090261;

    public static final int okBtn = 0x7f090262;

    public static final int on = 0x7f090263;

    public static final int outline = 0x7f090265;

    public static final int packed = 0x7f090268;

    public static final int parallax = 0x7f090269;

    public static final int parent = 0x7f09026a;

    public static final int parentPanel = 0x7f09026b;

    public static final int parentRelative = 0x7f09026c;

    public static final int parent_matrix = 0x7f09026d;

    public static final int password_toggle = 0x7f09026e;

    public static final int path = 0x7f09026f;

    public static final int pathRelative = 0x7f090270;

    public static final int pbCalcProgress = 0x7f090271;

    public static final int pbDownloadingProgress = 0x7f090272;

    public static final int pbRecordingProgress = 0x7f090273;

    public static final int pb_communication_1 = 0x7f090274;

    public static final int pb_communication_2 = 0x7f090275;

    public static final int pb_communication_3 = 0x7f090276;

    public static final int percent = 0x7f090279;

    public static final int pin = 0x7f09027a;

    /**
     * pipeSelectionFrame (0x7f09027b) and pipeSelectionFrame2 (0x7f09027c) are independent fields.
     * The 2 is part of the identifier, and nothing here links the two values beyond their
     * adjacency.
     */
    public static final int pipeSelectionFrame = 0x7f09027b;

    public static final int pipeSelectionFrame2 = 0x7f09027c;

    public static final int pipe_filterButton = 0x7f09027d;

    public static final int pipewizard_fragment_container = 0x7f09027e;

    public static final int pipewizard_map_container = 0x7f09027f;

    public static final int pointCreationContainer2 = 0x7f090280;

    public static final int position = 0x7f090281;

    public static final int postLayout = 0x7f090282;

    public static final int progressFrame = 0x7f090284;

    public static final int progress_circular = 0x7f090285;

    public static final int progress_horizontal = 0x7f090286;

    public static final int projectLayout = 0x7f090287;

    public static final int project_settings = 0x7f09028a;

    public static final int radio = 0x7f09028c;

    public static final int rbOffline = 0x7f09028e;

    public static final int rbOnline = 0x7f09028f;

    public static final int rectangles = 0x7f090291;

    public static final int recycler_view = 0x7f090292;

    public static final int relativeLayout = 0x7f090293;

    public static final int reverseSawtooth = 0x7f090294;

    public static final int rgMapType = 0x7f090295;

    public static final int right = 0x7f090296;

    public static final int right_icon = 0x7f090297;

    public static final int right_side = 0x7f090298;

    public static final int rlCalcFinished = 0x7f090299;

    public static final int rlControlDownload = 0x7f09029a;

    public static final int rlListitem2 = 0x7f09029b;

    public static final int rlMeasPeriodList = 0x7f09029c;

    public static final int rlNewMeasHeadline = 0x7f09029d;

    public static final int rlPairGalnezo = 0x7f09029e;

    public static final int rlPairingFailed = 0x7f09029f;

    public static final int rlPairingSuccess = 0x7f0902a0;

    public static final int rlTryPairing = 0x7f0902a1;

    public static final int road_filterButton = 0x7f0902a2;

    public static final int root = 0x7f0902a3;

    public static final int rounded = 0x7f0902a4;

    public static final int row_index_key = 0x7f0902a5;

    /**
     * save_menu_item (0x7f0902a6) and save_menu_item2 (0x7f0902a7) are two constants with their
     * own values; code must not derive one from the other by adding one, because other pairs such
     * as text and textView are not adjacent.
     */
    public static final int save_menu_item = 0x7f0902a6;

    public static final int save_menu_item2 = 0x7f0902a7;

    public static final int save_non_transition_alpha = 0x7f0902a8;

    public static final int save_overlay_view = 0x7f0902a9;

    public static final int sawtooth = 0x7f0902aa;

    public static final int scale = 0x7f0902ab;

    public static final int screen = 0x7f0902ac;

    public static final int scrollIndicatorDown = 0x7f0902ae;

    public static final int scrollIndicatorUp = 0x7f0902af;

    public static final int scrollView = 0x7f0902b0;

    public static final int scrollable = 0x7f0902b1;

    public static final int search_badge = 0x7f0902b2;

    public static final int search_bar = 0x7f0902b3;

    public static final int search_button = 0x7f0902b4;

    public static final int search_close_btn = 0x7f0902b5;

    public static final int search_edit_frame = 0x7f0902b6;

    public static final int search_go_btn = 0x7f0902b7;

    public static final int search_mag_icon = 0x7f0902b8;

    public static final int search_plate = 0x7f0902b9;

    public static final int search_src_text = 0x7f0902ba;

    public static final int search_voice_btn = 0x7f0902bb;

    public static final int select_dialog_listview = 0x7f0902bc;

    public static final int selected = 0x7f0902bd;

    public static final int send_meas_scrollview_id = 0x7f0902be;

    public static final int settings_fragment_container = 0x7f0902c0;

    public static final int setup_label = 0x7f0902c1;

    public static final int share_button = 0x7f0902c2;

    public static final int shortcut = 0x7f0902c3;

    public static final int showCustom = 0x7f0902c4;

    public static final int showHome = 0x7f0902c5;

    public static final int showTitle = 0x7f0902c6;

    public static final int show_device_numbers_map = 0x7f0902c7;

    public static final int sin = 0x7f0902c8;

    public static final int slide = 0x7f0902ca;

    public static final int smallLabel = 0x7f0902cb;

    public static final int snackbar_action = 0x7f0902cc;

    public static final int snackbar_text = 0x7f0902cd;

    public static final int soft_ground_filterButton = 0x7f0902d0;

    public static final int sound_progress = 0x7f0902d1;

    public static final int sound_progressBarFixed = 0x7f0902d2;

    public static final int sound_repeat_progress = 0x7f0902d3;

    public static final int sound_wait_progress = 0x7f0902d4;

    public static final int soundbarLayout = 0x7f0902d5;

    public static final int soundbarParentLayout = 0x7f0902d6;

    public static final int spDevice = 0x7f0902d8;

    public static final int spDeviceSubType = 0x7f0902d9;

    public static final int spEventAreaName = 0x7f0902db;

    public static final int spEventTypeSelector = 0x7f0902dc;

    public static final int spListeningDevice = 0x7f0902dd;

    public static final int spPipeDiameterMixed = 0x7f0902de;

    public static final int spPipeMaterialMixed = 0x7f0902df;

    public static final int spProjectType = 0x7f0902e0;

    public static final int spTryPairing = 0x7f0902e1;

    public static final int spacer = 0x7f0902e2;

    public static final int spectrum_container = 0x7f0902e3;

    public static final int spinner = 0x7f0902e4;

    public static final int spline = 0x7f0902e5;

    public static final int split_action_bar = 0x7f0902e6;

    public static final int spread = 0x7f0902e7;

    public static final int spread_inside = 0x7f0902e8;

    public static final int square = 0x7f0902e9;

    public static final int src_atop = 0x7f0902ea;

    public static final int src_in = 0x7f0902eb;

    public static final int src_over = 0x7f0902ec;

    public static final int standard = 0x7f0902ed;

    /**
     * start (0x7f0902ee) is unrelated to TOP_START and BOTTOM_START near the top of the table,
     * whose values are far lower (0x7f090014 and 0x7f090002).
     */
    public static final int start = 0x7f0902ee;

    public static final int startHorizontal = 0x7f0902ef;

    public static final int startVertical = 0x7f0902f0;

    public static final int staticLayout = 0x7f0902f1;

    public static final int staticPostLayout = 0x7f0902f2;

    public static final int statusTextView = 0x7f0902f3;

    public static final int status_bar_latest_event_content = 0x7f0902f4;

    public static final int stop = 0x7f0902f5;

    public static final int stretch = 0x7f0902f6;

    public static final int submenuarrow = 0x7f0902f7;

    public static final int submit_area = 0x7f0902f8;

    public static final int switch_on_link_label = 0x7f0902fa;

    public static final int syncInfoLayout = 0x7f0902fb;

    public static final int tabLayout = 0x7f0902fc;

    public static final int tabMode = 0x7f0902fd;

    public static final int tag_accessibility_actions = 0x7f0902fe;

    public static final int tag_accessibility_clickable_spans = 0x7f0902ff;

    public static final int tag_accessibility_heading = 0x7f090300;

    public static final int tag_accessibility_pane_title = 0x7f090301;

    public static final int tag_screen_reader_focusable = 0x7f090302;

    public static final int tag_transition_group = 0x7f090303;

    public static final int tag_unhandled_key_event_manager = 0x7f090304;

    public static final int tag_unhandled_key_listeners = 0x7f090305;

    public static final int test_checkbox_android_button_tint = 0x7f090306;

    public static final int test_checkbox_app_button_tint = 0x7f090307;

    public static final int test_link_communication_button = 0x7f090308;

    public static final int test_link_communication_label = 0x7f090309;

    public static final int test_radiobutton_android_button_tint = 0x7f09030a;

    public static final int test_radiobutton_app_button_tint = 0x7f09030b;

    /**
     * text is 0x7f09030c and text2 is 0x7f09030d, but the next field, textSpacerNoButtons, jumps
     * to 0x7f09030f. This shows again that the numeric sequence has holes.
     */
    public static final int text = 0x7f09030c;

    public static final int text2 = 0x7f09030d;

    public static final int textSpacerNoButtons = 0x7f09030f;

    public static final int textSpacerNoTitle = 0x7f090310;

    /**
     * textView (0x7f090312) is a different constant from text and text2 above. Code holding one of
     * these ints cannot tell which name produced it unless it compares against the fields
     * themselves.
     */
    public static final int textView = 0x7f090312;

    public static final int text_input_end_icon = 0x7f090313;

    public static final int text_input_start_icon = 0x7f090314;

    public static final int textinput_counter = 0x7f090315;

    public static final int textinput_error = 0x7f090316;

    public static final int textinput_helper_text = 0x7f090317;

    public static final int textinput_placeholder = 0x7f090318;

    public static final int textinput_prefix_text = 0x7f090319;

    public static final int textinput_suffix_text = 0x7f09031a;

    public static final int time = 0x7f09031b;

    public static final int timePicker = 0x7f09031c;

    public static final int timerSettingOvernight = 0x7f09031d;

    public static final int timerSettingQuick = 0x7f09031e;

    public static final int timerSettingQuickMinutes = 0x7f09031f;

    public static final int title = 0x7f090320;

    public static final int titleDividerNoCustom = 0x7f090321;

    public static final int title_template = 0x7f090322;

    public static final int toolbar = 0x7f090324;

    public static final int top = 0x7f090325;

    public static final int topButtonBar = 0x7f090326;

    public static final int topLayout = 0x7f090327;

    public static final int topPanel = 0x7f090328;

    public static final int touch_outside = 0x7f090329;

    public static final int tour_btn_main = 0x7f09032a;

    public static final int tour_btn_secondary = 0x7f09032b;

    public static final int tour_footer = 0x7f09032c;

    public static final int tour_header = 0x7f09032d;

    public static final int transition_current_scene = 0x7f090330;

    public static final int transition_layout_save = 0x7f090331;

    public static final int transition_position = 0x7f090332;

    public static final int transition_scene_layoutid_cache = 0x7f090333;

    public static final int transition_transform = 0x7f090334;

    public static final int triangle = 0x7f090335;

    public static final int tutorial_content_container = 0x7f090336;

    public static final int tutorial_content_icon = 0x7f090337;

    public static final int tutorial_content_progress = 0x7f090338;

    public static final int tutorial_content_text = 0x7f090339;

    public static final int tutorial_headline = 0x7f09033a;

    public static final int tvAreaItem = 0x7f09033e;

    public static final int tvBlueLogger = 0x7f090340;

    public static final int tvCalcStatus = 0x7f090341;

    public static final int tvCloudProjectName = 0x7f090342;

    public static final int tvComLinkSerialNo = 0x7f090343;

    public static final int tvContactDevice = 0x7f090345;

    public static final int tvCurrentFirmware = 0x7f090346;

    public static final int tvCurrentFirmwareHeader = 0x7f090347;

    public static final int tvCustomBody_1 = 0x7f090348;

    public static final int tvCustomBody_2 = 0x7f090349;

    public static final int tvDataKey = 0x7f09034a;

    public static final int tvDataValue = 0x7f09034b;

    public static final int tvDateItem = 0x7f09034c;

    public static final int tvDeploymentFinishedHeadline = 0x7f09034d;

    public static final int tvDeviceHeader = 0x7f090351;

    public static final int tvDeviceName = 0x7f090352;

    public static final int tvDeviceNo = 0x7f090353;

    public static final int tvDeviceSubType = 0x7f090354;

    public static final int tvDiaHeader = 0x7f090356;

    public static final int tvDiamUnit = 0x7f090357;

    public static final int tvDiameterMixed = 0x7f090358;

    public static final int tvDownloadFileInfo = 0x7f090359;

    public static final int tvDownloadFileLabel = 0x7f09035a;

    public static final int tvDownloadFileServerInfo = 0x7f09035b;

    public static final int tvDownloadFileSizeInfo = 0x7f09035c;

    public static final int tvDownloadingMapHeadline = 0x7f09035d;

    public static final int tvEnableBluetooth = 0x7f09035f;

    public static final int tvEnterPipeDataHeadline = 0x7f090360;

    public static final int tvLeftSegmentLength = 0x7f090362;

    public static final int tvLengthHeader = 0x7f090363;

    public static final int tvLicenseContent = 0x7f090364;

    public static final int tvMaterialHeader = 0x7f09036a;

    public static final int tvMaterialMixed = 0x7f09036b;

    public static final int tvMeasPeriodBottomLeft = 0x7f09036c;

    public static final int tvMeasPeriodBottomRight = 0x7f09036d;

    public static final int tvMeasPeriodTopLeft = 0x7f09036e;

    public static final int tvMeasPeriodTopRight = 0x7f09036f;

    public static final int tvNewDia = 0x7f090370;

    public static final int tvPCalcProgress = 0x7f090371;

    public static final int tvPairingFailed = 0x7f090375;

    public static final int tvPipeDiameter = 0x7f090376;

    public static final int tvPipeLength = 0x7f090377;

    public static final int tvPipeMaterial = 0x7f090378;

    public static final int tvPipeVelocity = 0x7f090379;

    public static final int tvProject = 0x7f09037a;

    public static final int tvProjectDesc = 0x7f09037b;

    public static final int tvProjectEmail = 0x7f09037c;

    public static final int tvProjectName = 0x7f09037e;

    public static final int tvProjectType = 0x7f09037f;

    public static final int tvRedLogger = 0x7f090383;

    public static final int tvRightSegmentLength = 0x7f090384;

    public static final int tvSelectItem = 0x7f090386;

    public static final int tvShareDSHeadline = 0x7f090387;

    public static final int tvShareMeasurementHeadline = 0x7f090388;

    public static final int tvSpinner = 0x7f090389;

    public static final int tvSyncInfoTitle = 0x7f09038c;

    public static final int tvUnit = 0x7f09038d;

    public static final int tvUpdatedFirmware = 0x7f09038e;

    public static final int tvUpdatedFirmwareHeader = 0x7f09038f;

    public static final int tvUploadMeasurementHeadline = 0x7f090390;

    public static final int tvUploadWarningHeadline = 0x7f090391;

    public static final int tvVelocityHeader = 0x7f090392;

    public static final int tvVelocityUnit = 0x7f090393;

    /**
     * tv_communication_1 to _3 run 0x7f090394 to 0x7f090396, and the matching pb_communication_,
     * frame_communication_ and check_communication_ series each have their own separate block of
     * values.
     */
    public static final int tv_communication_1 = 0x7f090394;

    public static final int tv_communication_2 = 0x7f090395;

    public static final int tv_communication_3 = 0x7f090396;

    public static final int tv_problem = 0x7f090398;

    public static final int tv_timer2 = 0x7f090399;

    public static final int tv_timer2_status = 0x7f09039a;

    /**
     * txt_date through txt_yellow are consecutive (0x7f09039b to 0x7f09039f) only because no other
     * entry falls between them. Adding a field here would not shift them, since each value is
     * fixed by its literal.
     */
    public static final int txt_date = 0x7f09039b;

    public static final int txt_enter_serial_num = 0x7f09039c;

    public static final int txt_red = 0x7f09039d;

    public static final int txt_size = 0x7f09039e;

    public static final int txt_yellow = 0x7f09039f;

    public static final int unchecked = 0x7f0903a0;

    public static final int uniform = 0x7f0903a1;

    public static final int unlabeled = 0x7f0903a2;

    public static final int untilText = 0x7f0903a3;

    public static final int up = 0x7f0903a4;

    public static final int upload_project = 0x7f0903a5;

    public static final int useLogo = 0x7f0903a6;

    public static final int validate_company_edit = 0x7f0903a7;

    public static final int validate_link_no_edit = 0x7f0903a8;

    public static final int verifyLicenseLayout = 0x7f0903a9;

    public static final int view_offset_helper = 0x7f0903aa;

    public static final int viewpager = 0x7f0903ab;

    public static final int visible = 0x7f0903ac;

    public static final int withText = 0x7f0903af;

    public static final int withinBounds = 0x7f0903b0;

    public static final int wrap = 0x7f0903b1;

    public static final int wrap_content = 0x7f0903b2;

    public static final int your_company_label = 0x7f0903b3;

    /**
     * zero_corner_chip is the last field, at 0x7f0903b4. The span from BOTTOM_END at 0x7f090001
     * covers 948 possible values, far more than the number of fields declared, because of the gaps
     * throughout the table.
     */
    public static final int zero_corner_chip = 0x7f0903b4;
}
