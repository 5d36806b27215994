/*
 * Turns the system's close-dialogs broadcast into home-key and recent-apps calls: startWatch
 * registers a receiver on the given context, which reads the broadcast's "reason" extra and calls
 * the listener that is set at that moment, and stopWatch unregisters it. Broadcasts arriving while
 * no listener is set are dropped.
 */
package app.level;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.core.content.ContextCompat;

/**
 * Reports the home and recent-apps keys, which the system announces by closing its dialogs.
 */
public class HomeKeyWatcher {

    public interface HomeKeyListener {
        void onHomeKeyPressed();

        void onRecentAppsPressed();
    }

    private final Context context;
    private HomeKeyListener listener;
    private BroadcastReceiver receiver;

    public HomeKeyWatcher(Context context) {
        this.context = context;
    }

    public void setListener(HomeKeyListener listener) {
        this.listener = listener;
    }

    public void startWatch() {
        // A second startWatch while watching does nothing, so the receiver is never registered
        // twice.
        if (receiver != null)
            return;
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String reason = intent.getStringExtra("reason");
                // Any other reason, such as a plain dialog close, is ignored.
                if (listener == null || reason == null)
                    return;
                if (reason.equals("homekey"))
                    listener.onHomeKeyPressed();
                else if (reason.equals("recentapps"))
                    listener.onRecentAppsPressed();
            }
        };
        ContextCompat.registerReceiver(context, receiver,
                new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    public void stopWatch() {
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            // Clearing the field lets startWatch register again and makes a repeated stopWatch do
            // nothing.
            receiver = null;
        }
    }
}
