/*
 * Static helpers around the app's default SharedPreferences, plus utilities for intents, charsets,
 * scanner targets and drawable scaling. The preference getters return a fixed fallback ("" or
 * false) when the context is null or the key is missing, and the setters do nothing on a null
 * context. Writes go through apply, which updates the in-memory values at once and saves them to
 * disk asynchronously.
 */
package eu.alvavan.common.android.ui.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;

import com.google.zxing.integration.android.IntentIntegrator;

import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class PreferenceHelper {
    private static org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(PreferenceHelper.class);

    /**
     * Returns the stored set joined with commas in the set's iteration order, e.g. {a, b} becomes
     * "a,b". It returns "" when the context is null or the key holds no set.
     */
    public static String getStringSetAsString(Context context, String prefKey) {
        
        if(context != null) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            Set<String> value = preferences.getStringSet(prefKey, null);
            
            if(value != null) {
                return joinStrings(",", value);
            }
        }
        
        return "";
    }
    
    public static boolean getBooleanPref(Context context, String prefKey) {
        
        if(context != null) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            try {
                // A value of another type stored under this key makes getBoolean throw
                // ClassCastException. The key is then overwritten with false, so later reads
                // succeed.
                return preferences.getBoolean(prefKey, false);
            } catch(Exception e) {
                
                LOG.error("wrong pref value {}", e);
                
                /* Fallback to default. */
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean(prefKey, false);
                editor.apply();
            }
        }
        
        return false;
    }    
    
    public static String getStringPref(Context context, String prefKey) {
        
        if(context != null) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            // A missing key yields "" instead of null, so callers can use isEmpty or trim on the
            // result directly.
            return preferences.getString(prefKey, "");
        }
        
        return "";
    }    
    
    /**
     * Copies the scanner library's known target list before reversing it, so the library's own
     * list keeps its order.
     */
    public static List<String> getReversedScanTargets() {
        List<String> scanTargets = new ArrayList<>(IntentIntegrator.TARGET_ALL_KNOWN);
        Collections.reverse(scanTargets);
        
        return scanTargets;
    }
    
    public static boolean hasPref(Context context, String prefKey) {
        
        if(context != null) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            return preferences.contains(prefKey);
        }
        
        return false;
    }
    
    /**
     * True when at least one activity matches the intent with MATCH_DEFAULT_ONLY, i.e. among
     * activities that accept the default category. Unlike the preference helpers, this one
     * requires a non-null context.
     */
    public static boolean isIntentResolvable(Context context, Intent intent) {
        PackageManager pkManager = context.getPackageManager();
        List<ResolveInfo> actResolveInfo = pkManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

        return actResolveInfo.size() > 0;
    }
    
    /**
     * True if every character of s can be encoded in ISO-8859-1; a new encoder is created on each
     * call.
     */
    public static boolean isIso88591Encodable(String s) {
        final CharsetEncoder iso88591CharsetEncoder = Charset.forName("iso-8859-1").newEncoder();
        return iso88591CharsetEncoder.canEncode(s);
    }    
    
    /**
     * The delimiter follows every element except the last, tracked by index, e.g. three elements
     * give "x,y,z". A null or empty set gives "".
     */
    private static String joinStrings(String delim, Set<String> strings) {
        if(strings != null && strings.size() > 0) {
            
            StringBuilder builder = new StringBuilder();
            
            int index = 0;
            for(String next : strings) {
                builder.append(next);
                if(index != strings.size() - 1) {
                    builder.append(delim);
                }
                index++;
            }
            
            return builder.toString();
        }
        
        return "";
    }
    
    /**
     * Only a BitmapDrawable is rescaled; any other drawable is returned unchanged. The new size is
     * the intrinsic size times the factor, rounded, e.g. 48x48 with 1.5 gives 72x72, and scaling
     * runs without bitmap filtering.
     */
    public static Drawable scaleDrawable(Context context, Drawable image, float scaleFactor) {

        if (!(image instanceof BitmapDrawable)) {
            return image;
        }

        Bitmap b = ((BitmapDrawable)image).getBitmap();

        int sizeX = Math.round(image.getIntrinsicWidth() * scaleFactor);
        int sizeY = Math.round(image.getIntrinsicHeight() * scaleFactor);

        Bitmap bitmapResized = Bitmap.createScaledBitmap(b, sizeX, sizeY, false);

        return new BitmapDrawable(context.getResources(), bitmapResized);
    }
    
    public static void putStringSetPref(Context context, String prefKey, Set<String> prefValue) {
        
        if(context != null) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putStringSet(prefKey, prefValue);
            editor.apply();
        }
    }
        
    public static void putStringPref(Context context, String prefKey, String prefValue) {
        
        if(context != null) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(prefKey, prefValue);
            editor.apply();
        }
    }    
    
    public static void putBooleanPref(Context context, String prefKey, boolean prefValue) {
        
        if(context != null) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(prefKey, prefValue);
            editor.apply();
        }
    }    
}
