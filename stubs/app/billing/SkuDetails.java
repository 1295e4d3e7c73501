// Stand-in for the in-app billing helper's product details (the stand-in store knows no real price).
package app.billing;

public class SkuDetails {
    private final String sku;
    private final String price;

    public SkuDetails(String sku, String price) {
        this.sku = sku;
        this.price = price;
    }

    public String getPrice() {
        return price;
    }
}
