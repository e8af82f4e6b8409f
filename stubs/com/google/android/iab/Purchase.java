package com.google.android.iab;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Part of a small working replacement of the in-app billing helper library, which no registry
 * serves: one purchase, read from the store's purchase JSON and its signature.
 */
public class Purchase
{
    private final String mItemType;
    private final String mOriginalJson;
    private final String mSignature;
    private final String mOrderId;
    private final String mSku;
    private final int mPurchaseState;
    private final String mToken;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature)
        throws JSONException
    {
        mItemType = itemType;
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        mOrderId = o.optString("orderId");
        mSku = o.optString("productId");
        mPurchaseState = o.optInt("purchaseState");
        mToken = o.optString("purchaseToken");
    }

    public Purchase(String itemType, String jsonPurchaseInfo)
        throws JSONException
    {
        this(itemType, jsonPurchaseInfo, null);
    }

    public String getItemType()
    {
        return mItemType;
    }

    public String getOrderId()
    {
        return mOrderId;
    }

    public String getSku()
    {
        return mSku;
    }

    public int getPurchaseState()
    {
        return mPurchaseState;
    }

    public String getToken()
    {
        return mToken;
    }

    public String getOriginalJson()
    {
        return mOriginalJson;
    }

    public String getSignature()
    {
        return mSignature;
    }

    /**
     * The purchase JSON with a "signature" member added when there is one.
     */
    public String getReceiptJsonWithSignature()
    {
        try
        {
            JSONObject receipt = new JSONObject(mOriginalJson);
            receipt.putOpt("signature", mSignature);
            return receipt.toString();
        }
        catch (JSONException e)
        {
            // The constructor already parsed this text.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString()
    {
        return "PurchaseInfo(type:" + mItemType + "):" + mOriginalJson;
    }
}
