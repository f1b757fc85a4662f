/*
 * Android resource ids for colours, each packing the app package byte 0x7f, the type byte and an
 * entry index counting up from 0x0000 in alphabetical name order.
 */
package app.resources2;

/**
 * Colour resource ids (type byte 0x05). res/values/public.xml pins each value, so the
 * generated R holds the same number under the same name.
 */
public final class AppColors {
    /**
     * These are compile-time constants, so javac copies each value into the classes that use it,
     * and changing a value needs those classes recompiled.
     */
    public static final int black = 0x7f050000;
    public static final int colorAccent = 0x7f050001;
    public static final int colorPrimaryDark = 0x7f050002;
    public static final int correlation_color_red = 0x7f050003;
    public static final int correlation_color_yellow = 0x7f050004;
    public static final int gray_dark = 0x7f050005;
    public static final int list_background_selected = 0x7f050006;
    public static final int white = 0x7f050007;
}
