/*
 * Bridges Unity to an in-app billing helper. The public methods start or reuse one IabHelper, then
 * run a SKU query, a restore, a purchase or a consume. Each outcome goes back by UnitySendMessage
 * to a named receiver object, using a method name from the callback constants. Init must run
 * first: it creates the singleton, sets logging and prepares ReceiptManager, whose stored receipt
 * carries a purchase over until it is consumed. Every operation starts through RunIABHelper, and
 * the SKU, restore and purchase paths then call ShotdownIABHelper. Purchases run inside
 * IabPurchaseActivity, which passes its activity result back to the helper through
 * HandlePurchaseResult.
 */
package com.y2k.unity.iab.v3;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.iab.IabException;
import com.google.android.iab.IabHelper;
import com.google.android.iab.IabResult;
import com.google.android.iab.Inventory;
import com.google.android.iab.Purchase;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A single instance is kept in _instance, and its helper field is shared by every operation.
 */
public final class IaBilling
{
	/**
	 * logcat filter
	 */
	private static final String TAG = "IaBilling";

	/** callbacks **/
	private static final String ON_GET_SKULIST = "OnGetSkuList";
	/**
	 * Each callback constant is the exact method name invoked on the Unity receiver object, so the
	 * Unity side must define methods with these spellings.
	 */
	private static final String ON_ERROR_GET_SKULIST = "OnErrorGetSkuList";

	private static final String ON_RESTORED_TRANSACTIONS = "OnRestoredTransactions";
	private static final String ON_ERROR_RESTORED_TRANSACTIONS = "OnErrorRestoredTransactions";

	private static final String ON_PURCHASED = "OnPurchased";
	private static final String ON_CANCELED_PURCHASE = "OnCanceledPurchase";
	private static final String ON_ITEM_ALREADY_OWNED = "OnItemAlreadyOwned";
	private static final String ON_ERROR_PURCHASED = "OnErrorPurchased";

	/**
	 * This value is sent as-is, so the Unity receiver needs a method spelled exactly "OnCosumed".
	 */
	private static final String ON_CONSUMED = "OnCosumed";
	private static final String ON_ERROR_CONSUMED = "OnErrorConsumed";

	/* Purchase REQUEST CODE */
	private static final int PURCHASE_REQUEST_CODE = 10001;

	/* Extras datas */
	private static final String EXT_PRODUCT_ID = "product";
	/**
	 * The two extras keys pass the product id and the payload from RequestPurchase to
	 * IabPurchaseActivity.onCreate.
	 */
	private static final String EXT_DEV_PAYLOAD = "payload";

	/** singleton **/
	private static IaBilling _instance = null;
	/**
	 * This default receiver name is used until Init or SetReceiverName replaces it.
	 */
	private String _receiverName = "IABInterface";
	private static boolean _outputLog = false;

	/**
	 * The helper is null while no billing session is open; RunIABHelper creates it and
	 * ShotdownIABHelper clears it.
	 */
	private IabHelper _helper = null;

	private IaBilling()
	{
	}

	/**
	 * @param receiverObjName
	 */
	private IaBilling(String receiverObjName)
	{
		this.SetReceiverName(receiverObjName);
	}

	/**
	 * Must call this function...
	 * 
	 * @param receiverObjName
	 * @param outputLog
	 * @return
	 */
	public static IaBilling Init(String receiverObjName, boolean outputLog)
	{
		// The receiver name only takes effect when the instance is first created; later calls keep
		// the old name, though they still update the log flag.
		if (_instance == null)
		{
			_instance = new IaBilling(receiverObjName);
		}

		// Init also re-initialises ReceiptManager on every call, and it needs
		// UnityPlayer.currentActivity to be non-null.
		IaBilling._outputLog = outputLog;

		/* init */
		ReceiptManager.init(UnityPlayer.currentActivity.getApplicationContext());

		return _instance;
	}

	/**
	 * init bilinng service
	 * 
	 * @param listener
	 */
	private synchronized void RunIABHelper(final OnStartedListener listener)
	{
		// If a helper is still open, for example because a shutdown was skipped during an async
		// operation, it is reused. In that case the listener runs at once on the caller's thread
		// with success true and an empty message.
		if (this._helper != null)
		{
			OutputLog("helper is existing already.");

			if (listener != null)
			{
				listener.onIabStarted(true, "");
			}

			return;
		}
		else
		{
			OutputLog("heper is created.");
		}

		this._helper = new IabHelper();

		// The listener is an OnStartedListener, so the setup result reaches onIabStarted through
		// onIabSetupFinished.
		this._helper.startSetup(listener);
	}

	/**
	 * Disposes the helper unless an async operation is still running.
	 */
	private synchronized void ShotdownIABHelper()
	{
		if (this._helper == null)
		{
			Log.w(TAG, "helper is not existing.");

			return;
		}

		// While an async operation is running the helper is left open, and the next RunIABHelper
		// call will reuse it.
		if (this._helper.isAsyncInProgress())
		{
			Log.w(TAG, "cannot shotdown helper because helper is in acync-progress.");

			return;
		}

		/* shutdown IAB service */
		this._helper.dispose();
		// Nulling the field lets the next operation build a fresh helper.
		this._helper = null;
	}

	/**
	 * @return
	 */
	public String getUnprocessedPurchadedReceipt()
	{
		// Returns the last saved purchase receipt, or an empty string if none is stored or
		// ReceiptManager was never initialised.
		return ReceiptManager.getSavedPurchasedReceipt();
	}

	public void clearAllUnprocessedData()
	{
		ReceiptManager.clearAll();
	}

	/**
	 * Get AllSkuDetails from Google.<br>
	 * 
	 * @param productIds
	 *        product ids
	 */
	public void GetSkuDetails(final String productIds)
	{
		this.RunIABHelper(new OnStartedListener() {

			@Override
			public void onIabStarted(boolean success, String message)
			{
				if (success)
				{
					Bundle querySkus = new Bundle();

					ArrayList<String> skuList = new ArrayList<String>();
					// The ids are split on commas with no trimming, so "a, b" gives "a" and " b".
					// An empty or null string sends an empty list.
					if (!TextUtils.isEmpty(productIds))
					{
						String[] ids = TextUtils.split(productIds, ",");
						for (String id : ids)
						{
							skuList.add(id);
						}
					}
					querySkus.putStringArrayList("ITEM_ID_LIST", skuList);

					// A null result is treated as failure and reported with a fixed message.
					ArrayList<String> skuItems = _helper.getSkuDetails(3, "inapp", querySkus);
					if (skuItems == null)
					{
						SendMessage(_receiverName, ON_ERROR_GET_SKULIST, "some error.");
					}
					else
					{
						// The list holds strings, so Unity receives a JSON array of strings.
						JSONArray items = new JSONArray(skuItems);
						SendMessage(_receiverName, ON_GET_SKULIST, items.toString());
					}

				}
				else
				{
					SendMessage(_receiverName, ON_ERROR_GET_SKULIST, message);
				}

				// Shutdown runs whether or not the query succeeded.
				ShotdownIABHelper();

			}
		});
	}

	/**
	 * Get purchased items by user.
	 */
	public void RestoreTransactions()
	{
		this.RunIABHelper(new OnStartedListener() {

			@Override
			public void onIabStarted(boolean success, String message)
			{
				if (success)
				{
					// The query runs asynchronously, and its result is reported from inside this
					// listener.
					_helper.queryInventoryAsync(false, new IabHelper.QueryInventoryFinishedListener() {

						@Override
						public void onQueryInventoryFinished(IabResult result, Inventory inv)
						{
							if (result.isSuccess())
							{
								/* get purchased items */
								List<String> purchasedIds = inv.getAllOwnedSkus("inapp");
								ArrayList<Purchase> purchasedDatas = new ArrayList<Purchase>();
								for (String itemId : purchasedIds)
								{
									// Owned SKUs whose purchase state is not 0 are logged and
									// skipped.
									Purchase item = inv.getPurchase(itemId);

									/* if purchase is failed ? */
									if (item.getPurchaseState() != 0)
									{
										/* if failed */
										OutputLog("purchase is failed.");

										continue;
									}
									else
									{
										OutputLog("purchase is succeeded.");
									}

									purchasedDatas.add(item);
								}

								/* return items to Unity */
								JSONArray items = new JSONArray();
								for (Purchase data : purchasedDatas)
								{
									try
									{
										String receipt = data.getReceiptJsonWithSignature();
										// An empty receipt is skipped, and a receipt that fails to
										// parse as JSON is dropped with only a stack trace. The
										// other items are still sent.
										if (!TextUtils.isEmpty(receipt))
										{
											items.put(new JSONObject(receipt));
										}
									}
									catch (JSONException e)
									{
										e.printStackTrace();
									}
								}

								// Unity receives an array of receipt objects, which is empty if
								// nothing owned passed the filters.
								SendMessage(_receiverName, ON_RESTORED_TRANSACTIONS, items.toString());
							}
							else
							{
								Log.e(TAG, "Query inventory error: " + result.getMessage());

								SendMessage(_receiverName, ON_ERROR_RESTORED_TRANSACTIONS, result.getMessage());
							}
						}
					});
				}
				else
				{
					SendMessage(_receiverName, ON_ERROR_RESTORED_TRANSACTIONS, message);
				}

				// This runs as soon as the query has been started, not when it finishes. If the
				// helper reports an async operation in progress, it stays open.
				ShotdownIABHelper();

			}
		});
	}

	/**
	 * for Direct Purchase
	 * 
	 * @param productId
	 * @param developerPayload
	 */
	public void RequestPurchase(String productId, String developerPayload)
	{
		try
		{
			Intent i = new Intent(UnityPlayer.currentActivity.getApplicationContext(), IabPurchaseActivity.class);
			// Starting an activity from the application context rather than an Activity requires
			// FLAG_ACTIVITY_NEW_TASK.
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.putExtra(EXT_PRODUCT_ID, productId);
			// An empty payload is replaced by the intent's hash code as a decimal string. For a
			// hash of 12345 the payload becomes "12345".
			i.putExtra(EXT_DEV_PAYLOAD, TextUtils.isEmpty(developerPayload) ? "" + i.hashCode() : developerPayload);

			UnityPlayer.currentActivity.getApplicationContext().startActivity(i);
		}
		catch (Exception e)
		{
			Log.e(TAG, "purchase exception. " + e.getMessage());

			SendMessage(_receiverName, ON_ERROR_PURCHASED, e.getMessage());
		}
	}

	/**
	 * 
	 * @param activity
	 * @param productId
	 * @param extraDatas
	 * @param listener
	 */
	private void PurchaseInner(final IabPurchaseActivity activity, final String productId, final String extraDatas,
			final IabHelper.OnIabPurchaseFinishedListener listener)
	{
		this.RunIABHelper(new OnStartedListener() {

			@Override
			public void onIabStarted(boolean success, String message)
			{
				if (!success)
				{
					SendMessage(_receiverName, ON_ERROR_PURCHASED, message);

					return;
				}

				// The purchase result arrives in the listener once
				// IabPurchaseActivity.onActivityResult forwards it through HandlePurchaseResult.
				_helper.launchPurchaseFlow(activity, productId, PURCHASE_REQUEST_CODE, listener, extraDatas);
			}
		});
	}

	/**
	 * @param receipt
	 * @param signature
	 */
	public void ConsumeRestoredTransaction(String receipt, String signature)
	{
		try
		{
			// With isRestored true, the saved receipt is left untouched after consuming.
			Consume(new Purchase("inapp", receipt, signature), true);
		}
		catch (JSONException e)
		{
			e.printStackTrace();

			Log.e(TAG, "invalid argument(s)!");
			SendMessage(_receiverName, ON_ERROR_CONSUMED, e.getMessage());
		}

	}

	public void ConsumeRestoredTransaction(String receipt)
	{
		try
		{
			// This form builds the Purchase with no signature, and a receipt that fails to parse
			// is reported through ON_ERROR_CONSUMED.
			Consume(new Purchase("inapp", receipt), true);
		}
		catch (JSONException e)
		{
			e.printStackTrace();

			Log.e(TAG, "invalid argument(s)!");
			SendMessage(_receiverName, ON_ERROR_CONSUMED, e.getMessage());
		}

	}

	/**
	 * Once you verified for purchased datas, you have to consume that purchase packet through this function.
	 * 
	 * @param receipt
	 * @param signature
	 */
	public void Consume(String receipt, String signature)
	{
		try
		{
			// With isRestored false, the saved receipt is removed after consuming if its order id
			// matches this purchase.
			Consume(new Purchase("inapp", receipt, signature), false);
		}
		catch (JSONException e)
		{
			e.printStackTrace();

			Log.e(TAG, "invalid argument(s)!");
			SendMessage(_receiverName, ON_ERROR_CONSUMED, e.getMessage());
		}

	}

	/**
	 * @param purchase
	 */
	private void Consume(final Purchase purchase, final boolean isRestored)
	{

		// With no current activity, nothing is consumed and Unity gets no callback; the failure is
		// only logged.
		if (UnityPlayer.currentActivity != null)
		{
			this.RunIABHelper(new OnStartedListener() {

				@Override
				public void onIabStarted(boolean success, String message)
				{

					if (!success)
					{
						SendMessage(_receiverName, ON_ERROR_CONSUMED, message);

						return;
					}

					try
					{
						// The consume call runs synchronously here, so an IabException stops the
						// flow before the saved receipt is cleared or success is reported.
						_helper.consume(purchase);

						if (!isRestored)
						{
							/* clear datas */
							ReceiptManager.clearPurchasedReceipt(purchase.getOrderId());
						}
					}
					catch (IabException e)
					{
						e.printStackTrace();

						SendMessage(_receiverName, ON_ERROR_CONSUMED, e.getMessage());
						return;
					}

					try
					{
						JSONObject consumedItem = new JSONObject();
						// putOpt leaves out keys whose value is null, so a purchase without a
						// signature is sent with only a receipt.
						consumedItem.putOpt("receipt", purchase.getOriginalJson());
						consumedItem.putOpt("signature", purchase.getSignature());

						SendMessage(_receiverName, ON_CONSUMED, consumedItem.toString());
					}
					catch (JSONException e)
					{
						e.printStackTrace();

						SendMessage(_receiverName, ON_ERROR_CONSUMED, e.getMessage());
					}
				}
			});
		}
		else
		{
			Log.e(TAG, "Consuming was not launched because Application was not found!");
		}
	}

	/**
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 * @return
	 */
	private static boolean HandlePurchaseResult(int requestCode, int resultCode, Intent data)
	{
		// Returns false when Init was never called or no helper is open, and the caller then falls
		// back to the default handling.
		if (_instance != null && _instance._helper != null)
		{
			return _instance._helper.handleActivityResult(requestCode, resultCode, data);
		}

		return false;
	}

	/**
	 * must call this function if you use receiver-name except "IABInterface".
	 * 
	 * @param receiverName
	 */
	public void SetReceiverName(String receiverName)
	{
		this._receiverName = receiverName;
	}

	/**
	 * Send the message to Unity.
	 * 
	 * @param obj
	 *        the Unity-object that you want access.
	 * @param method
	 *        the function name that you want to call.
	 * @param param
	 *        the parameter of function.
	 */
	public static void SendMessage(String obj, String method, String param)
	{
		// With an empty receiver name nothing is sent, and the message is logged only when logging
		// is on.
		if (TextUtils.isEmpty(obj))
		{
			OutputLog("Receiver name is empty!");
			return;
		}

		try
		{
			// A null or empty parameter is always sent as an empty string.
			if (TextUtils.isEmpty(param))
			{
				UnityPlayer.UnitySendMessage(obj, method, "");
			}
			else
			{
				UnityPlayer.UnitySendMessage(obj, method, param);
			}
		}
		catch (UnsatisfiedLinkError e)
		{
			// The native UnitySendMessage call can throw UnsatisfiedLinkError; it is caught here
			// and logged only when logging is on.
			OutputLog("Receiver or Method is not found.");
		}
	}

	/**
	 * output log
	 * 
	 * @param message
	 */
	private static void OutputLog(String message)
	{
		// Verbose output appears only when Init was given outputLog true.
		if (_outputLog)
		{
			Log.v(TAG, message);
		}
	}

	/**
	 * @see com.google.android.iab.IabHelper#startSetup(IabHelper.OnIabSetupFinishedListener)
	 */
	private abstract class OnStartedListener implements IabHelper.OnIabSetupFinishedListener
	{

		public abstract void onIabStarted(boolean success, String message);

		@Override
		public void onIabSetupFinished(IabResult result)
		{
			// On a setup failure the helper is shut down before the callback runs, so the next
			// operation starts a fresh setup.
			if (result.isFailure())
			{
				Log.e(TAG, "Failure Starting In App Billing Service.");

				ShotdownIABHelper();
			}

			// The success flag and message are handed on to the operation's own onIabStarted.
			onIabStarted(result.isSuccess(), result.getMessage());

		}
	}

	/**
	 * for Receiving purchased result
	 */
	public static class IabPurchaseActivity extends Activity
	{
		/**
		 * @see android.app.Activity#onCreate(android.os.Bundle)
		 * @param savedInstanceState
		 */
		@Override
		protected void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);

			Intent intent = getIntent();
			// The extras are the ones written by RequestPurchase. This code expects _instance to
			// already exist, so Init must have run.
			final String productId = intent.getStringExtra(EXT_PRODUCT_ID);
			final String developerPayload = intent.getStringExtra(EXT_DEV_PAYLOAD);

			try
			{
				final Activity activity = this;

				// The purchase flow is launched with this activity so that its result comes back
				// to onActivityResult.
				_instance.PurchaseInner(this, productId, developerPayload, new IabHelper.OnIabPurchaseFinishedListener() {

					/**
					 * <br><br>
					 * @see com.google.android.iab.IabHelper.OnIabPurchaseFinishedListener#onIabPurchaseFinished(com.google.android.iab.IabResult, com.google.android.iab.Purchase)
					 * @param result
					 * @param purchase
					 */
					@Override
					public void onIabPurchaseFinished(IabResult result, Purchase purchase)
					{
						OutputLog("purchase finished. result = " + result + ", purchase = " + purchase);

						boolean closeDialog = false;

						String receipt = null;

						if (result.isSuccess())
						{
							OutputLog("purchased.");

							// The receipt is also saved to preferences, where it stays until a
							// matching non-restored Consume or clearAllUnprocessedData removes it.
							// Unity can read it back with getUnprocessedPurchadedReceipt.
							receipt = purchase.getReceiptJsonWithSignature();

							/* for saves */
							ReceiptManager.savePurchasedReceipt(receipt);

							/* call back */
							SendMessage(_instance._receiverName, ON_PURCHASED, receipt);
						}
						else
						{
							/* 7: item already owned */
							if (result.getResponse() == 7)
							{
								OutputLog("purchased. item already owned.");

								/* callback */
								SendMessage(_instance._receiverName, ON_ITEM_ALREADY_OWNED, "");

								// Only the already-owned branch finishes the activity here; the
								// other outcomes leave that to onActivityResult.
								closeDialog = true;
							}
							/* -1005: user cancelled */
							else if (result.getResponse() == -1005)
							{
								OutputLog("canceled purchase.");
								
								/* callback */
								SendMessage(_instance._receiverName, ON_CANCELED_PURCHASE, "");
							}
							else
							{
								OutputLog("purchase error");

								SendMessage(_instance._receiverName, ON_ERROR_PURCHASED, result.getMessage());
							}
							
						}

						/* shotdown IABHelper */
						_instance.ShotdownIABHelper();

						// The helper is shut down before the activity is finished.
						if (closeDialog)
						{
							activity.finish();
						}
					}
				});
			}
			catch (Exception e)
			{
				// Any exception while starting the purchase is reported to Unity as a purchase
				// error, and the activity is closed.
				Log.e(TAG, "(onCreate) purchase exception item. " + e.getMessage());

				SendMessage(_instance._receiverName, ON_ERROR_PURCHASED, e.getMessage());

				finish();
			}
		}

		/**
		 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
		 * @param requestCode
		 * @param resultCode
		 * @param data
		 */
		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data)
		{
			// Results that the helper does not handle fall through to the default Activity
			// handling.
			if (!IaBilling.HandlePurchaseResult(requestCode, resultCode, data))
			{
				super.onActivityResult(requestCode, resultCode, data);

				if (_instance == null || _instance._helper == null)
				{
					Log.e(TAG, "purchase helper is not found.");
				}
			}

			// The activity is finished after every result, handled or not.
			this.finish();
		}
	}

}
