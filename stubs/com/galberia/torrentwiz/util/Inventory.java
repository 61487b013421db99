// Stand-in for the in-app billing inventory (there is no Play Store here): owned purchases by SKU.
package com.galberia.torrentwiz.util;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
    final Map<String, Purchase> purchases = new HashMap<>();

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }
}
