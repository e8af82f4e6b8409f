/*
 * Runs setup, inventory, purchase and consume calls against GooglePlayBilling; launchPurchaseFlow
 * stores the listener that handleActivityResult later answers.
 */
package com.google.android.iab;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;

import java.util.ArrayList;

/**
 * Part of a small working replacement of the in-app billing helper library, which no registry
 * serves: it runs the billing operations against GooglePlayBilling, the stand-in for the Google
 * Play billing service.
 */
public class IabHelper
{
    public interface OnIabSetupFinishedListener
    {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener
    {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener
    {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    private boolean mAsyncInProgress = false;

    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public void startSetup(OnIabSetupFinishedListener listener)
    {
        // Reports success at once on the caller's thread, unlike the library's helper, which first
        // binds to the billing service.
        listener.onIabSetupFinished(new IabResult(0, "Setup successful."));
    }

    public boolean isAsyncInProgress()
    {
        return mAsyncInProgress;
    }

    public void dispose()
    {
        mPurchaseListener = null;
    }

    /**
     * The details JSON of each asked product id that the store knows, in the asked order.
     */
    public ArrayList<String> getSkuDetails(int apiVersion, String itemType, Bundle querySkus)
    {
        return GooglePlayBilling.getSkuDetails(querySkus.getStringArrayList("ITEM_ID_LIST"));
    }

    /**
     * Answers the owned purchases later, on the main looper.
     */
    public void queryInventoryAsync(boolean querySkuDetails, final QueryInventoryFinishedListener listener)
    {
        // Ignores querySkuDetails and works on the main looper, not the library's background
        // thread.
        mAsyncInProgress = true;
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                Inventory inventory = new Inventory();
                for (Purchase purchase : GooglePlayBilling.getOwnedPurchases())
                {
                    inventory.addPurchase(purchase);
                }
                mAsyncInProgress = false;
                listener.onQueryInventoryFinished(new IabResult(0, "Inventory refresh successful."), inventory);
            }
        });
    }

    /**
     * Starts the store's purchase screen for result; its result comes back to handleActivityResult.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener,
            String extraData)
    {
        if (GooglePlayBilling.isOwned(sku))
        {
            listener.onIabPurchaseFinished(new IabResult(7, "Item already owned."), null);
            return;
        }

        mAsyncInProgress = true;
        mRequestCode = requestCode;
        mPurchaseListener = listener;
        act.startActivityForResult(GooglePlayBilling.purchaseScreen(sku, extraData), requestCode);
    }

    /**
     * @return false when the result is not that of the purchase screen this helper started
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode != mRequestCode || mPurchaseListener == null)
        {
            return false;
        }

        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        mAsyncInProgress = false;

        if (resultCode == Activity.RESULT_OK && data != null)
        {
            try
            {
                // Unlike the library's helper, this stub does not verify the signature against the
                // app's key.
                Purchase purchase = new Purchase("inapp", data.getStringExtra(GooglePlayBilling.PURCHASE_DATA),
                        data.getStringExtra(GooglePlayBilling.DATA_SIGNATURE));
                listener.onIabPurchaseFinished(new IabResult(0, "Success"), purchase);
            }
            catch (JSONException e)
            {
                listener.onIabPurchaseFinished(new IabResult(-1002, "Failed to parse purchase data."), null);
            }
        }
        else if (resultCode == Activity.RESULT_CANCELED)
        {
            listener.onIabPurchaseFinished(new IabResult(-1005, "User canceled."), null);
        }
        else
        {
            listener.onIabPurchaseFinished(new IabResult(-1006, "Unknown purchase response."), null);
        }
        return true;
    }

    public void consume(Purchase itemInfo)
        throws IabException
    {
        if (!GooglePlayBilling.consume(itemInfo.getToken()))
        {
            throw new IabException(new IabResult(8, "Item not owned: " + itemInfo.getSku()));
        }
    }
}
