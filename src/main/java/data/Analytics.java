package data;

import android.content.Context;
import android.util.Log;

/**
 * App events. There is no analytics service in this build, so each event goes to the log.
 */
public class Analytics {

    private static Analytics instance;

    private Analytics() {
    }

    public static synchronized Analytics getInstance(Context context) {
        if (instance == null)
            instance = new Analytics();
        return instance;
    }

    public void logEvent(String category, String action, String label, long value) {
        Log.i("Analytics", category + " / " + action + " / " + label + " / " + value);
    }
}
