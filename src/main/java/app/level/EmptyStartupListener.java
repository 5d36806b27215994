/*
 * Implements StartupListener with an onStartup that does nothing when called.
 */
package app.level;

import android.content.Context;

/**
 * No-op startup listener.
 */
public class EmptyStartupListener implements StartupListener {

    public EmptyStartupListener() {
    }

    @Override
    public void onStartup(Context context) {
    }
}
