package app.level;

import android.content.Context;

/**
 * Told once when a level screen starts.
 */
public interface StartupListener {

    void onStartup(Context context);
}
