// Stand-in for the ad consent SDK's form error (User Messaging Platform FormError, not served
// here): why a consent form could not be loaded.
package consent;

public class ConsentFormError {

    private final int errorCode;
    private final String message;

    public ConsentFormError(int errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    @Override
    public String toString() {
        return errorCode + ": " + message;
    }
}
