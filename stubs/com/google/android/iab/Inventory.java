package com.google.android.iab;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of a small working replacement of the in-app billing helper library, which no registry
 * serves: the owned purchases, by product id.
 */
public class Inventory
{
    private final Map<String, Purchase> mPurchaseMap = new LinkedHashMap<String, Purchase>();

    void addPurchase(Purchase purchase)
    {
        mPurchaseMap.put(purchase.getSku(), purchase);
    }

    public Purchase getPurchase(String sku)
    {
        return mPurchaseMap.get(sku);
    }

    public List<String> getAllOwnedSkus(String itemType)
    {
        List<String> skus = new ArrayList<String>();
        for (Purchase purchase : mPurchaseMap.values())
        {
            if (purchase.getItemType().equals(itemType))
            {
                skus.add(purchase.getSku());
            }
        }
        return skus;
    }
}
