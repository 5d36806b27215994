/*
 * Copies a Play Billing ProductDetails into plain fields for display, exposing its formatted price
 * and product type.
 */
package app.common;

import com.android.billingclient.api.ProductDetails;

public class SkuInfo {

  String productId;
  String productType;
  String sku;
  String skuCode;

  String price;
  String description;
  String title;

  public SkuInfo(ProductDetails skuDetails) {
    productId = skuDetails.getProductId();
    productType = skuDetails.getProductType();
    // skuCode holds the product id, the same value as productId.
    skuCode = skuDetails.getProductId();

    // The price comes from the one-time purchase offer, so the details must describe a one-time
    // product.
    price = skuDetails.getOneTimePurchaseOfferDetails().getFormattedPrice();
    description = skuDetails.getDescription();
    title = skuDetails.getTitle();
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
