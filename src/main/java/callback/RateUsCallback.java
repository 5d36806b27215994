package callback;

/**
 * The outcomes of the rate-us dialog, as {@link rateus.RateUsResultReceiver} hands them on.
 */
public interface RateUsCallback {

    /**
     * The user gave a high rating.
     */
    void onRateUsRated();

    /**
     * The user gave a low rating.
     */
    void onRateUsLowRated();

    /**
     * The user closed the dialog without rating.
     */
    void onRateUsCanceled();
}
