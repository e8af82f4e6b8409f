/*
 * Drives IaBilling through its SKU query, purchase, restore and consume flows, and reads each
 * answer from the last message logged under the Unity tag. GooglePlayBilling's catalogue, owned
 * purchases and paying flag are static, so state set in one test is still there in the next one.
 * The purchase helper starts the activity that RequestPurchase asked for and feeds the store
 * screen's result back to it.
 */
package com.y2k.unity.iab.v3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Looper;

import com.google.android.iab.GooglePlayBilling;
import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

/**
 * Every test that buys consumes what it bought, since the store stand-in outlives a test.
 */
@RunWith(RobolectricTestRunner.class)
public class IaBillingTest
{
    /**
     * A new IaBilling from Init for each test, with its receiver set to Shop, so every expected
     * message begins with "Shop.".
     */
    private IaBilling billing;

    @Before
    public void startGame()
    {
        UnityPlayer.currentActivity = Robolectric.setupActivity(Activity.class);
        billing = IaBilling.Init("Shop", false);
        billing.SetReceiverName("Shop");
    }

    @After
    public void stopPaying()
    {
        // Paying is static store state. Turning it off after each test keeps a later test's
        // purchases cancelled unless that test turns it on.
        GooglePlayBilling.setPaying(false);
    }

    private static String lastUnityMessage()
    {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Unity");
        // Throws if nothing has been logged under the tag yet, so call it only after an action
        // that answers Unity.
        return logs.get(logs.size() - 1).msg;
    }

    private void restore()
    {
        billing.RestoreTransactions();
        // Runs work posted to the main looper, so the restore's answer is logged before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Plays the OS: starts the purchase activity that RequestPurchase asked for, and the store's screen. */
    private IaBilling.IabPurchaseActivity purchase(String productId, String payload)
    {
        billing.RequestPurchase(productId, payload);
        // Takes the intent that RequestPurchase started. Robolectric records it rather than
        // launching it.
        Intent request = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Building and creating the activity by hand runs its start-up with that request intent.
        IaBilling.IabPurchaseActivity activity = Robolectric.buildActivity(IaBilling.IabPurchaseActivity.class, request).create().get();
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        // Null when the activity started no screen for a result. The outcome then rests on what
        // the activity did during create.
        if (screen != null)
        {
            // The store decides the outcome: RESULT_CANCELED with no data when it is not paying,
            // otherwise RESULT_OK with the purchase JSON and its signature.
            Instrumentation.ActivityResult result = GooglePlayBilling.showPurchaseScreen(screen.intent);
            // Delivers that result to the activity as its onActivityResult would get it.
            shadowOf(activity).receiveResult(screen.intent, result.getResultCode(), result.getResultData());
        }
        return activity;
    }

    @Test
    public void skuDetailsAnswerTheKnownProductsInAskedOrder() throws Exception
    {
        GooglePlayBilling.addProduct("gem", "{\"productId\":\"gem\",\"price\":\"$0.99\"}");
        GooglePlayBilling.addProduct("coin", "{\"productId\":\"coin\",\"price\":\"$1.99\"}");

        billing.GetSkuDetails("coin,unknown,gem");
        // The text after the prefix is a JSON array of strings, each holding its own JSON object,
        // hence getString and then a second parse.
        JSONArray details = new JSONArray(lastUnityMessage().substring("Shop.OnGetSkuList: ".length()));
        // Two out of three: unknown is dropped, and the order follows the asked list, coin then
        // gem, not the order the products were added.
        assertEquals(2, details.length());
        assertEquals("coin", new JSONObject(details.getString(0)).getString("productId"));
        assertEquals("gem", new JSONObject(details.getString(1)).getString("productId"));

        // An empty list of ids still gets an answer, an empty array.
        billing.GetSkuDetails("");
        assertEquals("Shop.OnGetSkuList: []", lastUnityMessage());
    }

    @Test
    public void unpaidPurchaseIsCancelledAndRestoresNothing()
    {
        // Expects nothing owned, which holds only while earlier tests have left no purchase owned
        // in the static store.
        restore();
        assertEquals("Shop.OnRestoredTransactions: []", lastUnityMessage());

        // The unpaid screen comes back cancelled, so the activity finishes and Unity hears
        // OnCanceledPurchase with an empty argument.
        assertTrue(purchase("gem", "p1").isFinishing());
        assertEquals("Shop.OnCanceledPurchase: ", lastUnityMessage());
        // A cancelled purchase leaves no saved receipt, so the getter returns an empty string.
        assertEquals("", billing.getUnprocessedPurchadedReceipt());
    }

    @Test
    public void paidPurchaseIsSavedRestoredOwnedAndConsumed() throws Exception
    {
        GooglePlayBilling.setPaying(true);
        purchase("sword", "p2");
        // The receipt is the purchase JSON that the store built, carrying productId, the payload
        // given, and an orderId.
        String receipt = lastUnityMessage().substring("Shop.OnPurchased: ".length());
        JSONObject purchased = new JSONObject(receipt);
        assertEquals("sword", purchased.getString("productId"));
        assertEquals("p2", purchased.getString("developerPayload"));
        // The same text is kept as the unprocessed receipt until it is consumed.
        assertEquals(receipt, billing.getUnprocessedPurchadedReceipt());

        restore();
        JSONArray restored = new JSONArray(lastUnityMessage().substring("Shop.OnRestoredTransactions: ".length()));
        assertEquals(1, restored.length());
        // orderId ties the one restored entry to this purchase.
        assertEquals(purchased.getString("orderId"), restored.getJSONObject(0).getString("orderId"));

        // Buying a product that is already owned finishes without paying and answers
        // OnItemAlreadyOwned.
        assertTrue(purchase("sword", "p3").isFinishing());
        assertEquals("Shop.OnItemAlreadyOwned: ", lastUnityMessage());

        String signature = purchased.getString("signature");
        // On success, Unity gets the receipt and signature back as JSON, and the saved receipt is
        // cleared.
        billing.Consume(receipt, signature);
        JSONObject consumed = new JSONObject(lastUnityMessage().substring("Shop.OnCosumed: ".length()));
        assertEquals(receipt, consumed.getString("receipt"));
        assertEquals(signature, consumed.getString("signature"));
        assertEquals("", billing.getUnprocessedPurchadedReceipt());

        // Consuming a second time fails because the store no longer owns sword.
        billing.Consume(receipt, signature);
        assertEquals("Shop.OnErrorConsumed: Item not owned: sword", lastUnityMessage());
        // A receipt that is not JSON also answers OnErrorConsumed, with the message left
        // unchecked.
        billing.Consume("not json", signature);
        assertTrue(lastUnityMessage().startsWith("Shop.OnErrorConsumed: "));
    }

    @Test
    public void restoredConsumeKeepsTheSavedReceiptUntilCleared() throws Exception
    {
        GooglePlayBilling.setPaying(true);
        purchase("shield", "p4");
        String receipt = billing.getUnprocessedPurchadedReceipt();

        // Consuming a restored transaction passes no signature, and the answer holds none.
        billing.ConsumeRestoredTransaction(receipt);
        JSONObject consumed = new JSONObject(lastUnityMessage().substring("Shop.OnCosumed: ".length()));
        assertEquals(receipt, consumed.getString("receipt"));
        assertFalse(consumed.has("signature"));
        // Unlike Consume, this leaves the saved receipt in place until clearAllUnprocessedData
        // runs.
        assertEquals(receipt, billing.getUnprocessedPurchadedReceipt());

        billing.clearAllUnprocessedData();
        assertEquals("", billing.getUnprocessedPurchadedReceipt());
    }
}
