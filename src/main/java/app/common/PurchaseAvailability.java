package app.common;

import consent.ConsentFormError;

/**
 * Access to the ad consent form of the host activity.
 */
public interface PurchaseAvailability {

    boolean isConsentFormAvailable();

    /**
     * Loads and shows the consent form; a form that cannot be loaded is reported to the listener.
     */
    void loadConsentForm(OnConsentFormLoadFailureListener listener);

    interface OnConsentFormLoadFailureListener {
        void onConsentFormLoadFailure(ConsentFormError error);
    }
}
