/*
 * Android resource ids for layouts, each made of the package byte 0x7f, the type byte and a 16-bit
 * entry index. Names are listed alphabetically with indices rising by one. As static final ints
 * with constant values, they are copied into every class that reads them at compile time. A
 * renumbered entry is therefore only seen after those classes are rebuilt.
 */
package app.resources2;

/**
 * Layout resource ids (type byte 0x0c). res/values/public.xml pins each value, so the
 * generated R holds the same number under the same name.
 */
public final class AppLayouts {
    /**
     * The first entry index is 0x0000, so the lowest layout id is 0x7f0c0000.
     */
    public static final int activity_project_management = 0x7f0c0000;
    public static final int area_chooser_layout = 0x7f0c0001;
    public static final int custom_layout_dialog = 0x7f0c0002;
    public static final int data_row = 0x7f0c0003;
    public static final int dialog_about = 0x7f0c0004;
    public static final int dialog_app_support = 0x7f0c0005;
    public static final int dialog_licenses = 0x7f0c0006;
    public static final int edit_dialog = 0x7f0c0007;
    public static final int fragment_contact_device = 0x7f0c0008;
    public static final int fragment_data_display = 0x7f0c0009;
    public static final int fragment_device_selection = 0x7f0c000a;
    public static final int fragment_firmware_update = 0x7f0c000b;
    public static final int fragment_firmware_update_devicetype = 0x7f0c000c;
    public static final int fragment_map_controls_gps = 0x7f0c000d;
    public static final int fragment_new_project = 0x7f0c000e;
    public static final int fragment_status = 0x7f0c000f;
    public static final int list_download_file_element_layout = 0x7f0c0010;
    public static final int listview_with_checkbox = 0x7f0c0011;
    public static final int map_chooser_dialog_q = 0x7f0c0012;
    public static final int map_chooser_layout = 0x7f0c0013;
    public static final int new_area_layout = 0x7f0c0014;
    public static final int project_card_layout = 0x7f0c0015;
    public static final int project_list_fragment = 0x7f0c0016;
    public static final int settings_layout = 0x7f0c0017;
    public static final int time_picker_layout = 0x7f0c0018;
    /**
     * 0x19 is 25 and is the highest index, so the 26 layouts fill indices 0x00 to 0x19 with no
     * gap, and no two names share an id.
     */
    public static final int upload_warning_dialog = 0x7f0c0019;
}
