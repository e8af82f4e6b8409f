package com.y2k.unity.iab.v3;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.iab.Purchase;

import org.json.JSONException;

/**
 * Keeps at most one purchased receipt under a single key, so a newer save replaces the older one.
 */
class ReceiptManager
{
	private static final String PREF_P_RECEIPTS = "_gp_p_r_";

	private static final String TAG = "IaBilling";

	private static SharedPreferences _prefs = null;

	/**
	 * Must call this function before using.
	 * 
	 * @param context
	 */
	public static void init(Context context)
	{
		// The preferences file is named after the app package and is private to the app.
		_prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
	}

	/**
	 * Removes the saved purchased receipt.
	 */
	public static void clearAll()
	{
		if (!enabled())
		{
			return;
		}

		SharedPreferences.Editor editor = _prefs.edit();
		editor.remove(PREF_P_RECEIPTS);
		// commit writes synchronously, so removal is done when this returns.
		editor.commit();
	}

	/**
	 * get saved purchased receipt-datas.
	 * 
	 * @return
	 */
	public static String getSavedPurchasedReceipt()
	{
		if (!enabled())
		{
			return "";
		}

		String rec = "";

		if (_prefs.contains(PREF_P_RECEIPTS))
		{
			rec = _prefs.getString(PREF_P_RECEIPTS, "");
		}

		return rec;
	}

	/**
	 * save receipt-datas
	 * 
	 * @param receipt
	 */
	public static void savePurchasedReceipt(String receipt)
	{
		if (!enabled())
		{
			return;
		}

		// An empty receipt is not saved and leaves any older one in place.
		if (!TextUtils.isEmpty(receipt))
		{
			SharedPreferences.Editor editor = _prefs.edit();
			editor.putString(PREF_P_RECEIPTS, receipt);
			editor.commit();
		}
	}

	/**
	 * clear purchased receipt-datas
	 * 
	 * @param orderId
	 */
	public static void clearPurchasedReceipt(String orderId)
	{
		if (!enabled())
		{
			return;
		}

		// An empty order id never clears anything.
		if (TextUtils.isEmpty(orderId))
		{
			return;
		}

		if (_prefs.contains(PREF_P_RECEIPTS))
		{
			String receiptData = _prefs.getString(PREF_P_RECEIPTS, "");

			try
			{
				// If the stored receipt cannot be parsed, it stays stored.
				Purchase purchase = new Purchase("inapp", receiptData);

				/* if a argument order-id is matched now order-id? */
				if (purchase.getOrderId().compareTo(orderId) == 0)
				{
					/* delete data from prefs */
					SharedPreferences.Editor editor = _prefs.edit();
					// Reached only when the stored order id equals the consumed one, so a receipt
					// from a different order is kept.
					editor.remove(PREF_P_RECEIPTS);
					editor.commit();
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * check that functions are enabled.
	 * 
	 * @return
	 */
	private static boolean enabled()
	{
		// Every method does nothing until init has run.
		if (_prefs == null)
		{
			Log.w(TAG, "please init...");

			return false;
		}
		return true;
	}

}
