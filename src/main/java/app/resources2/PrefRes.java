/*
 * Maps names to int constants in alphabetical order. The values rise with gaps and, like the other
 * tables, are copied into callers at compile time.
 */
package app.resources2;

public final class PrefRes {
    public static final int account_settings = 2132017152;
    public static final int ar_general_pref = 2132017159;
    public static final int general_pref = 2132017162;
    public static final int provider_paths = 2132017167;
    public static final int standalone_badge = 2132017169;
    public static final int standalone_badge_gravity_bottom_end = 2132017170;
    public static final int standalone_badge_gravity_bottom_start = 2132017171;
    public static final int standalone_badge_gravity_top_start = 2132017172;
    public static final int standalone_badge_offset = 2132017173;
}
