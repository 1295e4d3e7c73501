// Stand-in for the in-app billing helper's inventory (product details; the stand-in store has no owned purchases).
package app.billing;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
    final Map<String, SkuDetails> skuDetails = new HashMap<String, SkuDetails>();

    public SkuDetails getSkuDetails(String sku) {
        return skuDetails.get(sku);
    }
}
