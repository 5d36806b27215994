package prefs;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

/**
 * The app's stored settings and states, all in the default shared preferences (the file the
 * settings screen writes).
 */
public abstract class AppPrefs {

    private static final String PREMIUM = "IS_PREMIUM";
    private static final String RATE_US_DONE = "RATE_US_DONE";
    private static final String LOCALE = "locale";
    private static final String CONSENT_ANSWERED = "CONSENT_ANSWERED";

    public static SharedPreferences getPreferences(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx);
    }

    /**
     * The premium flag: set from an owned purchase or a temporary premium period.
     */
    public static boolean isPremium(Context ctx) {
        return getPreferences(ctx).getBoolean(PREMIUM, false);
    }

    public static void setPremium(Context ctx, boolean premium) {
        getPreferences(ctx).edit().putBoolean(PREMIUM, premium).commit();
    }

    /**
     * The other screens (bubble, laser, clinometer) come with premium.
     */
    public static boolean hasFullVersion(Context ctx) {
        return isPremium(ctx);
    }

    /**
     * Premium removes the ads.
     */
    public static boolean isAdsDisabled(Context ctx) {
        return isPremium(ctx);
    }

    /**
     * Rate-us is offered until the user has rated the app.
     */
    public static boolean isRateUsAllowed(Context ctx) {
        return !getPreferences(ctx).getBoolean(RATE_US_DONE, false);
    }

    public static void setRateUsAllowed(Context ctx, boolean allowed) {
        getPreferences(ctx).edit().putBoolean(RATE_US_DONE, !allowed).commit();
    }

    /**
     * The language code chosen in the settings ("en", "pl"), or "" for the system language.
     */
    public static String getLocale(Context ctx) {
        return getPreferences(ctx).getString(LOCALE, "");
    }

    public static void setLocale(Context ctx, String locale) {
        getPreferences(ctx).edit().putString(LOCALE, locale).commit();
    }

    /**
     * True while no consent answer is stored, so the consent form is still to be shown. The
     * answer is stored by the consent service, which this build does not have.
     */
    public static boolean needsConsent(Context ctx) {
        return !getPreferences(ctx).getBoolean(CONSENT_ANSWERED, false);
    }

    /**
     * Asks for consent again: the stored answer is forgotten, so the form is shown next time.
     */
    public static void requestConsent(Context ctx) {
        getPreferences(ctx).edit().remove(CONSENT_ANSWERED).commit();
    }
}
