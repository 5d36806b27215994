package purchase;

/**
 * A product to look up in the store; price holds its formatted price once loaded.
 */
public class ProductRequest {

    public final String productId;
    public String price = "";

    public ProductRequest(String productId) {
        this.productId = productId;
    }
}
