package app.map;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.LruCache;

import static app.resources2.DrawableIds.*;

/**
 * A singleton class to cache commonly used map marker icons so that they are not
 * loaded from disk every time they are needed.  Generally only the icon drawables just
 * need to be loaded in one place, and after that they can be retrieved from this cache.
 */
public class MarkerIconCache {

    /**
     * The cache of marker icon drawables.
     */
    private LruCache<Integer, Drawable> cache = new LruCache<>(20);

    /**
     * The singleton instance of this class.
     */
    private static MarkerIconCache instance;

    /**
     * Constructor marked private to prevent instantiation.
     */
    private MarkerIconCache() {
    }

    /**
     * Gets the singleton instance of the {@link MarkerIconCache} class.
     * @return
     *      The singleton instance of the {@link MarkerIconCache} class.
     */
    public static MarkerIconCache getInstance() {

        // Created on the first call and reused afterwards, so loaded icons stay available to every
        // caller.
        if (instance == null) {

            instance = new MarkerIconCache();
        }

        return instance;
    }

    /**
     * Get a marker icon drawable.
     * @param icon
     *      The resource id of the icon drawable.
     * @return
     *      The drawable, or null if it isn't in the cache.
     */
    public Drawable getDrawable(int icon) {

        // Returns null until loadMarkerIcons has run. The cache holds at most 20 entries and 16
        // icons are loaded, so loading alone evicts none of them.
        return cache.get(icon);
    }

    /**
     * Load the marker icons into the cache.  This can be called repeatedly; each call
     * loads all icons again and replaces the cached ones.
     * @param context
     *          The Android context.
     */
    public void loadMarkerIcons(Context context) {

        // Create the icons for use on the map.
        cache.put(marker_leak, context.getResources().getDrawable(marker_leak));
        // The keys are the resource ids themselves. Putting an id that is already present replaces
        // the old drawable, so repeated loads keep one entry per icon.
        cache.put(marker_leak_region, context.getResources().getDrawable(marker_leak_region));
        cache.put(marker_pos, context.getResources().getDrawable(marker_pos));
        cache.put(marker_shadow, context.getResources().getDrawable(marker_shadow));
        cache.put(marker_install_alpha_green, context.getResources().getDrawable(marker_install_alpha_green));
        cache.put(marker_install_alpha, context.getResources().getDrawable(marker_install_alpha));
        cache.put(marker_install_alpha_yellow, context.getResources().getDrawable(marker_install_alpha_yellow));
        cache.put(marker_install_nbiot_green, context.getResources().getDrawable(marker_install_nbiot_green));
        cache.put(marker_install_nbiot, context.getResources().getDrawable(marker_install_nbiot));
        cache.put(marker_install_nbiot_yellow, context.getResources().getDrawable(marker_install_nbiot_yellow));
        cache.put(marker_install_logger_green, context.getResources().getDrawable(marker_install_logger_green));
        cache.put(marker_install_logger, context.getResources().getDrawable(marker_install_logger));
        cache.put(marker_install_logger_yellow, context.getResources().getDrawable(marker_install_logger_yellow));
        cache.put(marker_install_repeater_green, context.getResources().getDrawable(marker_install_repeater_green));
        cache.put(marker_install_repeater, context.getResources().getDrawable(marker_install_repeater));
        cache.put(marker_install_repeater_yellow, context.getResources().getDrawable(marker_install_repeater_yellow));
    }
}
