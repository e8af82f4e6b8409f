package com.google.android.iab;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the Google Play billing service behind IabHelper, which is not to be had here: a
 * product catalogue and the owned purchases, held in memory. It answers unpaid: its purchase
 * screen ends cancelled unless a test's own call to setPaying(true) lets it pay.
 */
public final class GooglePlayBilling
{
    static final String PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    static final String DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";

    private static final String ACTION_PURCHASE = "com.google.android.iab.PURCHASE";
    private static final String EXTRA_PRODUCT_ID = "productId";
    private static final String EXTRA_PAYLOAD = "developerPayload";

    private static final Map<String, String> sCatalogue = new LinkedHashMap<String, String>();
    private static final Map<String, Purchase> sOwned = new LinkedHashMap<String, Purchase>();
    private static boolean sPaying = false;
    private static int sOrders = 0;

    private GooglePlayBilling()
    {
    }

    /** Adds a product and its details JSON to the catalogue, as the store's console would. */
    public static synchronized void addProduct(String productId, String detailsJson)
    {
        sCatalogue.put(productId, detailsJson);
    }

    /** Lets the purchase screen pay; for a test's own call only. */
    public static synchronized void setPaying(boolean paying)
    {
        sPaying = paying;
    }

    /**
     * The store's purchase screen, shown for the intent that IabHelper started: cancelled when
     * unpaid, else a signed purchase of the product, which is then owned.
     */
    public static synchronized Instrumentation.ActivityResult showPurchaseScreen(Intent screen)
    {
        if (!sPaying)
        {
            return new Instrumentation.ActivityResult(Activity.RESULT_CANCELED, null);
        }

        String productId = screen.getStringExtra(EXTRA_PRODUCT_ID);
        Map<String, Object> purchase = new LinkedHashMap<String, Object>();
        purchase.put("orderId", "GPA.0000-" + (++sOrders));
        purchase.put("productId", productId);
        purchase.put("purchaseState", 0);
        purchase.put("developerPayload", screen.getStringExtra(EXTRA_PAYLOAD));
        purchase.put("purchaseToken", UUID.randomUUID().toString());
        String json = new JSONObject(purchase).toString();
        String signature = sign(json);
        try
        {
            sOwned.put(productId, new Purchase("inapp", json, signature));
        }
        catch (org.json.JSONException e)
        {
            throw new IllegalStateException(e);
        }

        Intent data = new Intent();
        data.putExtra(PURCHASE_DATA, json);
        data.putExtra(DATA_SIGNATURE, signature);
        return new Instrumentation.ActivityResult(Activity.RESULT_OK, data);
    }

    static Intent purchaseScreen(String productId, String payload)
    {
        return new Intent(ACTION_PURCHASE).putExtra(EXTRA_PRODUCT_ID, productId).putExtra(EXTRA_PAYLOAD, payload);
    }

    static synchronized ArrayList<String> getSkuDetails(List<String> productIds)
    {
        ArrayList<String> details = new ArrayList<String>();
        for (String productId : productIds)
        {
            if (sCatalogue.containsKey(productId))
            {
                details.add(sCatalogue.get(productId));
            }
        }
        return details;
    }

    static synchronized List<Purchase> getOwnedPurchases()
    {
        return new ArrayList<Purchase>(sOwned.values());
    }

    static synchronized boolean isOwned(String productId)
    {
        return sOwned.containsKey(productId);
    }

    /** Frees the owned purchase with this token; false when none has it. */
    static synchronized boolean consume(String token)
    {
        for (Purchase purchase : sOwned.values())
        {
            if (purchase.getToken().equals(token))
            {
                sOwned.remove(purchase.getSku());
                return true;
            }
        }
        return false;
    }

    private static String sign(String json)
    {
        try
        {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(json.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(digest);
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new IllegalStateException(e);
        }
    }
}
