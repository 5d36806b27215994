/*
 * Turns broadcasts whose action matches one of three rate-us action strings into the matching
 * RateUsCallback call: rated, low rating or cancelled.
 */
package rateus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import callback.RateUsCallback;

/**
 * Hands the rate-us dialog's broadcasts to a {@link RateUsCallback}.
 */
public class RateUsResultReceiver extends BroadcastReceiver {

    public static final String ACTION_RATED = "broadcast_rate_us_rated_clicked";
    public static final String ACTION_LOW_RATE = "broadcast_rate_us_low_rate_clicked";
    public static final String ACTION_CANCEL = "broadcast_rate_us_cancel_clicked";

    private final RateUsCallback callback;

    public RateUsResultReceiver(RateUsCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Comparing from the constant's side means a null action does not throw; any other action,
        // or none, calls nothing.
        if (ACTION_RATED.equals(action))
            callback.onRateUsRated();
        else if (ACTION_LOW_RATE.equals(action))
            callback.onRateUsLowRated();
        else if (ACTION_CANCEL.equals(action))
            callback.onRateUsCanceled();
    }
}
