// Stand-in for the ad consent SDK (User Messaging Platform, not served here) behind
// app.common.PurchaseAvailability: it reports a consent form as available, but it has no consent
// service to load one from, so every load reports a ConsentFormError on the main looper.
package consent;

import android.app.Activity;
import android.os.Handler;

import app.common.PurchaseAvailability;

public class ConsentFormAvailability implements PurchaseAvailability {

    private final Activity activity;

    public ConsentFormAvailability(Activity activity) {
        this.activity = activity;
    }

    @Override
    public boolean isConsentFormAvailable() {
        return true;
    }

    @Override
    public void loadConsentForm(final OnConsentFormLoadFailureListener listener) {
        new Handler(activity.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onConsentFormLoadFailure(
                        new ConsentFormError(2, "No consent service to load the form from."));
            }
        });
    }
}
