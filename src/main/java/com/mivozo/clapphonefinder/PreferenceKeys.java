/*
 * Keys and default values for the entries the settings screen stores in the SharedPreferences file
 * named after the package; readers pass each key together with its default.
 */
package com.mivozo.clapphonefinder;

import android.graphics.Color;

public class PreferenceKeys {
    public static String flashKey              = "flash";
    public static boolean flashDefault         = true;
    public static String ringtoneKey           = "ringtone";
    /**
     * A spinner position in the loaded ringtone list, not a ringtone id.
     */
    public static int ringtoneDefault          = 0;
    public static String screenKey             = "screen";
    public static boolean screenDefault        = false;
    public static String soundKey              = "sound";
    public static boolean soundDefault         = true;
    public static String vibrateKey            = "vibrate";
    public static boolean vibrateDefault       = true;
    /**
     * Has no default here; the settings screen falls back to the volume seek bar's maximum.
     */
    public static String volumeKey             = "volume";
    public static String screenColorKey        = "screencolor";
    public static int screenColorDefault       = Color.WHITE;
    public static String showcaseKey           = "showcase";
    public static boolean showcaseDefault      = false;
}
