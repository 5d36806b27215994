package app.level;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Utility methods for premium-related checks.
 */
public abstract class PremiumUtils {

    /**
     * Checks if a temporary premium period is currently active.
     * <p>
     * Compares the current time against the stored start time
     * in shared preferences, with a 1-hour validity window.
     * 
     * @param ctx The context used to access shared preferences.
     * @return {@code true} if the temporary premium period is still active.
     */
    public static boolean isTemporaryPremium(final Context ctx) {
        // calculate time for temporary premium check
        long premiumTime = 1 * 60 * 60 * 1000;
        long currentTime = System.currentTimeMillis();
        long premiumStartTime = PreferenceManager.getDefaultSharedPreferences(ctx).getLong("temporary_premium_start_time", 0);
        // The window is 3,600,000 ms. With no stored start time the default 0 makes the difference
        // huge, so the result is false. A start time in the future gives a negative difference and
        // returns true.
        return (currentTime - premiumStartTime) < premiumTime;
    }
}
