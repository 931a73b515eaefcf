/*
 * Maps each SKU to its purchase: a second purchase with the same SKU replaces the first, and an
 * unknown SKU gives false or null.
 */
package com.telsalio.billing.iaplibrary.util;

import java.util.HashMap;
import java.util.Map;

/**
 * The in-app items the user owns, by SKU.
 */
public class Inventory {
  Map<String, Purchase> mPurchaseMap = new HashMap<>();

  public boolean hasPurchase(String sku) { return mPurchaseMap.containsKey(sku); }

  public Purchase getPurchase(String sku) { return mPurchaseMap.get(sku); }

  void addPurchase(Purchase p) { mPurchaseMap.put(p.getSku(), p); }
}
