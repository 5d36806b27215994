package app.common;

import com.android.billingclient.api.e_2;

public class SkuInfo {

  String productId;
  String productType;
  String sku;
  String skuCode;

  String price;
  String description;
  String title;

  public SkuInfo(e_2 skuDetails) {
    productId = skuDetails.d();
    productType = skuDetails.c();
    // Filled from the same call as productId, so both fields always hold equal values.
    skuCode = skuDetails.d();

    price = skuDetails.b().a();
    description = skuDetails.f();
    title = skuDetails.a();
  }

  public String getPrice() {
    return price;
  }

  public String getProductType() {
    return productType;
  }

 @Override public String toString() {
    return "SkuDetails:"+ sku;
 }
}
