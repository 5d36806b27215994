/*
 * Static getters and setters over AppPrefs for the last interstitial time and whether the first
 * interstitial was shown, defaulting to 0 and false; setters save with apply, so writes finish
 * asynchronously.
 */
package app.level;

import android.content.Context;

import prefs.AppPrefs;

public abstract class InterstitialPrefs {
    public static long getLastInterstitialTime(Context ctx) {
        return AppPrefs.getPreferences(ctx).getLong("InterstitialTime", 0);
    }

    public static boolean isFirstInterstitialShown(Context ctx) {
        return AppPrefs.getPreferences(ctx).getBoolean("firstInterstitialShowed", false);
    }

    public static void setFirstInterstitialShown(Context ctx, boolean shown) {
        AppPrefs.getPreferences(ctx).edit().putBoolean("firstInterstitialShowed", shown).apply();
    }

    public static void setLastInterstitialTime(Context ctx, long time) {
        AppPrefs.getPreferences(ctx).edit().putLong("InterstitialTime", time).apply();
    }
}
