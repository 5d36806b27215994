package purchase;

/**
 * Told when the price of a requested product is known; null when the product was not found.
 */
public interface PurchaseListener {

    default void onPriceLoaded(ProductRequest productRequest) {
    }
}
