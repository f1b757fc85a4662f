/*
 * Android resource ids for drawables, each combining the package byte 0x7f, the type byte and an
 * entry index. Entries follow alphabetical name order, so related images sit on neighbouring
 * indices: the dots by colour and size, the install markers by kind and tint, and the status icons
 * together. All values are compile-time constants, so users of a changed id must be recompiled to
 * see it.
 */
package app.resources2;

/**
 * Drawable resource ids (type byte 0x07). res/values/public.xml pins each value, so the
 * generated R holds the same number under the same name.
 */
public final class DrawableIds {
    public static final int alvavan_notify = 0x7f070000;
    /**
     * Five dot colours (blue, green, grey, red, yellow) each have a _med and a _sml entry, filling
     * indices 0x01 to 0x0a in pairs.
     */
    public static final int dot_blue_med = 0x7f070001;
    public static final int dot_blue_sml = 0x7f070002;
    public static final int dot_green_med = 0x7f070003;
    public static final int dot_green_sml = 0x7f070004;
    public static final int dot_grey_med = 0x7f070005;
    public static final int dot_grey_sml = 0x7f070006;
    public static final int dot_red_med = 0x7f070007;
    public static final int dot_red_sml = 0x7f070008;
    public static final int dot_yellow_med = 0x7f070009;
    public static final int dot_yellow_sml = 0x7f07000a;
    public static final int gps = 0x7f07000b;
    public static final int gps_active = 0x7f07000c;
    public static final int ic_done = 0x7f07000d;
    public static final int ic_file_download = 0x7f07000e;
    public static final int ic_notify = 0x7f07000f;
    public static final int marker_blue = 0x7f070010;
    public static final int marker_event_investigation = 0x7f070011;
    public static final int marker_event_leak = 0x7f070012;
    public static final int marker_event_no_leak = 0x7f070013;
    /**
     * The four install marker kinds (alpha, logger, nbiot, repeater) each take three consecutive
     * indices: plain, then _green, then _yellow. For example, alpha covers 0x14 to 0x16 and
     * repeater covers 0x1d to 0x1f.
     */
    public static final int marker_install_alpha = 0x7f070014;
    public static final int marker_install_alpha_green = 0x7f070015;
    public static final int marker_install_alpha_yellow = 0x7f070016;
    public static final int marker_install_logger = 0x7f070017;
    public static final int marker_install_logger_green = 0x7f070018;
    public static final int marker_install_logger_yellow = 0x7f070019;
    public static final int marker_install_nbiot = 0x7f07001a;
    public static final int marker_install_nbiot_green = 0x7f07001b;
    public static final int marker_install_nbiot_yellow = 0x7f07001c;
    public static final int marker_install_repeater = 0x7f07001d;
    public static final int marker_install_repeater_green = 0x7f07001e;
    public static final int marker_install_repeater_yellow = 0x7f07001f;
    /**
     * The leak markers take the next four indices, 0x20 to 0x23, and sort by suffix: plain, _red,
     * _region, _yellow.
     */
    public static final int marker_leak = 0x7f070020;
    public static final int marker_leak_red = 0x7f070021;
    public static final int marker_leak_region = 0x7f070022;
    public static final int marker_leak_yellow = 0x7f070023;
    public static final int marker_node = 0x7f070024;
    public static final int marker_pos = 0x7f070025;
    public static final int marker_red = 0x7f070026;
    public static final int marker_shadow = 0x7f070027;
    public static final int project = 0x7f070028;
    public static final int project_cloud = 0x7f070029;
    /**
     * The three status icons sit on consecutive indices, 0x2a to 0x2c, in alphabetical order:
     * error, ok, warning.
     */
    public static final int status_error = 0x7f07002a;
    public static final int status_ok = 0x7f07002b;
    public static final int status_warning = 0x7f07002c;
    public static final int timer = 0x7f07002d;
    public static final int timer_minus_selector = 0x7f07002e;
    /**
     * 0x2f is 47 and is the highest index, so there are 48 drawables, numbered 0x00 to 0x2f.
     */
    public static final int timer_plus_selector = 0x7f07002f;
}
