package purchase;

import android.content.Intent;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.Collections;
import java.util.List;

import app.common.SkuInfo;
import base.BaseActivity;
import prefs.AppPrefs;

/**
 * Purchase of one in-app product through Play Billing. Once connected it loads the product's
 * price and restores a purchase the user already owns; an owned purchase makes the user premium.
 */
public class PurchaseManager implements PurchaseFlow, PurchasesUpdatedListener {

    private BaseActivity activity;
    private BillingClient billingClient;
    private boolean connected;

    private ProductRequest request;
    private PurchaseListener listener;
    private ProductDetails productDetails;

    @Override
    public void init(BaseActivity activity) {
        this.activity = activity;
        billingClient = BillingClient.newBuilder(activity)
                .setListener(this)
                .enablePendingPurchases()
                .build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                connected = billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
                if (connected && request != null) {
                    queryProduct();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                connected = false;
            }
        });
    }

    /**
     * Looks the product up (at once if billing is connected, else when it connects) and tells
     * the listener its price, or null when the store does not offer it.
     */
    @Override
    public void requestProduct(ProductRequest request, PurchaseListener listener) {
        this.request = request;
        this.listener = listener;
        if (connected) {
            queryProduct();
        }
    }

    private void queryProduct() {
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                .setProductList(Collections.singletonList(QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(request.productId)
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build()))
                .build();
        billingClient.queryProductDetailsAsync(params, new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
                onProductDetails(billingResult, productDetailsList);
            }
        });

        billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build(), new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                onPurchasesUpdated(billingResult, purchases);
            }
        });
    }

    private void onProductDetails(BillingResult billingResult, List<ProductDetails> productDetailsList) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            for (ProductDetails details : productDetailsList) {
                if (details.getProductId().equals(request.productId)) {
                    productDetails = details;
                }
            }
        }
        if (productDetails == null) {
            listener.onPriceLoaded(null);
            return;
        }
        SkuInfo skuInfo = new SkuInfo(productDetails);
        request.price = skuInfo.getPrice();
        listener.onPriceLoaded(request);
        activity.onSkuInfoLoaded(skuInfo);
    }

    /**
     * Opens the store's purchase screen for the loaded product; the outcome arrives in
     * onPurchasesUpdated. Without a loaded product there is nothing to buy.
     */
    @Override
    public void startPurchase() {
        if (productDetails == null) {
            return;
        }
        BillingFlowParams params = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(Collections.singletonList(
                        BillingFlowParams.ProductDetailsParams.newBuilder()
                                .setProductDetails(productDetails)
                                .build()))
                .build();
        billingClient.launchBillingFlow(activity, params);
    }

    /**
     * Play Billing reports purchases through onPurchasesUpdated, not through activity results,
     * so no result belongs to it.
     */
    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * New purchases from the purchase screen and owned purchases from the query both arrive here;
     * a completed purchase of the requested product makes the user premium.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || purchases == null) {
            return;
        }
        for (Purchase purchase : purchases) {
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED
                    && purchase.getProducts().contains(request.productId)) {
                AppPrefs.setPremium(activity, true);
                activity.onPurchaseSuccess();
                return;
            }
        }
    }
}
