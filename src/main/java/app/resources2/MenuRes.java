/*
 * Maps menu names to int constants in alphabetical name order. Unlike the animation table, the
 * values skip numbers in several places, for example between correlation_filter_menu and
 * fragment_map_controls_deploy_menu.
 */
package app.resources2;

public final class MenuRes {
    public static final int correlation_filter_menu = 2131558400;
    public static final int fragment_map_controls_deploy_menu = 2131558402;
    public static final int fragment_new_measurement_menu = 2131558403;
    public static final int map_context_menu = 2131558404;
    public static final int map_menu = 2131558405;
    public static final int menu_add = 2131558406;
    public static final int menu_context_edit = 2131558413;
    public static final int menu_delete = 2131558414;
    public static final int menu_kml = 2131558416;
    public static final int menu_project = 2131558418;
    public static final int menu_refresh = 2131558419;
    public static final int menu_search = 2131558420;
    public static final int menu_share = 2131558422;
    public static final int sort_filter_menu = 2131558426;
}
