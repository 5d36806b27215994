// Stand-in for Play Billing's com.android.billingclient.api.Purchase: a completed purchase of one
// product. The public constructor is the test hook that makes one (see
// BillingClient.addOwnedPurchase); nothing else creates a purchase.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public class Purchase {

    public static final class PurchaseState {
        public static final int PURCHASED = 1;

        private PurchaseState() {
        }
    }

    private final String productId;

    public Purchase(String productId) {
        this.productId = productId;
    }

    public List<String> getProducts() {
        return Collections.singletonList(productId);
    }

    public int getPurchaseState() {
        return PurchaseState.PURCHASED;
    }
}
