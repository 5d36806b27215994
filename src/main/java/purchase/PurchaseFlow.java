package purchase;

import android.content.Intent;

import base.BaseActivity;

/**
 * The in-app purchase of one product for an activity.
 */
public interface PurchaseFlow {

    void init(BaseActivity activity);

    void requestProduct(ProductRequest request, PurchaseListener listener);

    void startPurchase();

    void handleActivityResult(int requestCode, int resultCode, Intent data);
}
