package purchase;

import app.common.PurchaseAvailability;

/**
 * An activity that gives access to its consent form.
 */
public interface PurchaseAvailabilityProvider {

    PurchaseAvailability getPurchaseAvailability();
}
