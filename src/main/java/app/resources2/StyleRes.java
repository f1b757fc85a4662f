/*
 * Three style ids on entries 0x0000 to 0x0002. As compile-time constants they are inlined into the
 * classes that use them.
 */
package app.resources2;

/**
 * Style resource ids (type byte 0x12). res/values/public.xml pins each value, so the
 * generated R holds the same number under the same name.
 */
public final class StyleRes {
    public static final int FileChooserStyle = 0x7f120000;
    public static final int Theme_AppCompat_Light_Dialog_Alert = 0x7f120001;
    public static final int widget_nr_text = 0x7f120002;
}
