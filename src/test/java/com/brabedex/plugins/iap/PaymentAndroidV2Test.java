/*
 * Drives the in-app payment plugin against a scripted billing client and reads its answers from
 * the log lines it writes for the game. setUp replaces the static BillingClient.newBuilder with a
 * builder that returns one mocked client and keeps the purchase listener the plugin registers in
 * play. It also makes startConnection succeed at once, then starts MainActivity and initializes
 * the plugin. Each test stubs the client's next answer, calls a plugin method, and uses reply to
 * parse the newest JSON reply for that callback.
 */
package com.brabedex.plugins.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.brabedex.anipang.matchlike.MainActivity;

import java.lang.reflect.Constructor;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Answers;
import org.mockito.MockedStatic;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The tests play Play's part: BillingClient.newBuilder hands Payment a client whose answers each
 * test sets. Payment is a singleton, so its caches carry over from test to test.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentAndroidV2Test {
    /**
     * A one-time product priced at 1990000 micros, which is 1.99 USD at six decimal places.
     */
    private static final String INAPP = "{\"productId\":\"gem_100\",\"type\":\"inapp\",\"title\":\"Gems (Game)\","
            + "\"name\":\"Gems\",\"description\":\"100 gems\",\"oneTimePurchaseOfferDetails\":{\"priceAmountMicros\":1990000,"
            + "\"priceCurrencyCode\":\"USD\",\"formattedPrice\":\"$1.99\",\"offerIdToken\":\"one-time\"}}";
    /**
     * A subscription with one offer whose single pricing phase bills monthly; the test reads
     * offer-1, intro and P1M back from the reply under renamed keys.
     */
    private static final String SUBS = "{\"productId\":\"pass\",\"type\":\"subs\",\"title\":\"Pass (Game)\",\"name\":\"Pass\","
            + "\"description\":\"monthly\",\"subscriptionOfferDetails\":[{\"basePlanId\":\"monthly\",\"offerIdToken\":\"offer-1\","
            + "\"offerTags\":[\"intro\"],\"pricingPhases\":[{\"priceAmountMicros\":990000,\"priceCurrencyCode\":\"USD\","
            + "\"formattedPrice\":\"$0.99\",\"billingPeriod\":\"P1M\",\"recurrenceMode\":1,\"billingCycleCount\":0}]}]}";

    /**
     * Opened in setUp and closed in tearDown, because a static mock stays active on its thread
     * until it is closed and a second one cannot be opened over it.
     */
    private MockedStatic<BillingClient> billing;
    private final BillingClient client = mock(BillingClient.class);
    /**
     * Set when the plugin passes its listener to the builder; tests call it to deliver purchase
     * updates the way the store would.
     */
    private PurchasesUpdatedListener play;
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() {
        billing = mockStatic(BillingClient.class);
        // RETURNS_SELF lets every builder setter chain back to the same mock, so only setListener
        // and build need answers of their own.
        BillingClient.Builder builder = mock(BillingClient.Builder.class, Answers.RETURNS_SELF);
        billing.when(() -> BillingClient.newBuilder(any())).thenReturn(builder);
        when(builder.setListener(any())).thenAnswer(call -> {
            play = call.getArgument(0);
            return builder;
        });
        when(builder.build()).thenReturn(client);
        when(client.isReady()).thenReturn(true);
        // The connection reports OK synchronously inside startConnection, so initialization
        // finishes without idling the looper.
        doAnswer(call -> {
            ((BillingClientStateListener) call.getArgument(0)).onBillingSetupFinished(result(BillingClient.BillingResponseCode.OK));
            return null;
        }).when(client).startConnection(any());

        controller = Robolectric.buildActivity(MainActivity.class).setup();
        PaymentAndroidV2.createInstance(controller.get());
        PaymentAndroidV2.instance.initialize();
    }

    @After
    public void tearDown() {
        billing.close();
    }

    /**
     * The debug message carries the code, so a failed reply's error reads, for example, code 6 for
     * ERROR.
     */
    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage("code " + code).build();
    }

    /**
     * Builds a purchase from purchase JSON and a signature of sig- plus the token. The library
     * reads purchaseState 0 as PURCHASED, as the purchase test checks, and the acknowledged flag
     * drives the acknowledge test.
     */
    private static Purchase purchase(String token, String productId, boolean acknowledged) throws Exception {
        return new Purchase("{\"orderId\":\"GPA." + token + "\",\"productId\":\"" + productId + "\",\"purchaseState\":0,"
                + "\"purchaseToken\":\"" + token + "\",\"acknowledged\":" + acknowledged + "}", "sig-" + token);
    }

    /**
     * ProductDetails offers no accessible constructor, so reflection opens the one that takes the
     * JSON string.
     */
    private static ProductDetails details(String json) throws Exception {
        Constructor<ProductDetails> constructor = ProductDetails.class.getDeclaredConstructor(String.class);
        constructor.setAccessible(true);
        return constructor.newInstance(json);
    }

    /** The last reply that the game's script got for this callback. */
    private static JSONObject reply(String callback) throws Exception {
        // Walks the Unity log from the newest line back, so after several calls on one callback it
        // returns the latest reply. The text after the callback name and a space is parsed as
        // JSON.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Unity");
        String prefix = "PaymentResponseGoogle." + callback + " ";
        for (int i = logs.size() - 1; i >= 0; i--) {
            if (logs.get(i).msg.startsWith(prefix)) {
                return new JSONObject(logs.get(i).msg.substring(prefix.length()));
            }
        }
        throw new AssertionError("no reply to " + callback);
    }

    /**
     * Each call replaces the client's earlier product answer. The listener gets the given code and
     * the parsed products, so a code with no JSON gives an empty list.
     */
    private void answerProducts(int code, String... jsons) throws Exception {
        List<ProductDetails> list = new java.util.ArrayList<>();
        for (String json : jsons) {
            list.add(details(json));
        }
        doAnswer(call -> {
            ((ProductDetailsResponseListener) call.getArgument(1)).onProductDetailsResponse(result(code), list);
            return null;
        }).when(client).queryProductDetailsAsync(any(), any());
    }

    /**
     * Answers every purchase query with OK and the given purchases in order, replacing any earlier
     * answer.
     */
    private void answerPurchases(Purchase... purchases) {
        doAnswer(call -> {
            ((PurchasesResponseListener) call.getArgument(1)).onQueryPurchasesResponse(result(BillingClient.BillingResponseCode.OK), List.of(purchases));
            return null;
        }).when(client).queryPurchasesAsync(any(com.android.billingclient.api.QueryPurchasesParams.class), any());
    }

    @Test
    public void initializeRepliesComplete() throws Exception {
        // setUp already ran initialize with a successful connection, so the reply exists without
        // any further call.
        assertEquals(1, reply("OnInitializeComplete").getInt("status"));
    }

    @Test
    public void productInfoDescribesEachProduct() throws Exception {
        answerProducts(BillingClient.BillingResponseCode.OK, INAPP, SUBS);
        // The type argument is inapp for both ids, yet the reply still carries each product's own
        // type and offers from the stubbed answer.
        PaymentAndroidV2.instance.getProductInfo(new String[] {"gem_100", "pass"}, "inapp");

        JSONObject answer = reply("OnGetProductInfoComplete");
        assertEquals(1, answer.getInt("status"));
        JSONObject gems = answer.getJSONArray("result").getJSONObject(0);
        assertEquals("gem_100", gems.getString("productId"));
        assertEquals("Gems", gems.getString("name"));
        assertEquals("Gems (Game)", gems.getString("title"));
        assertEquals("100 gems", gems.getString("description"));
        assertEquals("inapp", gems.getString("type"));
        assertEquals(1990000, gems.getJSONObject("oneTimePurchaseOfferDetails").getLong("priceAmountMicros"));
        // A one-time product carries no subscription offer key at all, not even an empty one.
        assertFalse(gems.has("subscriptionOfferDetails"));
        JSONObject offer = answer.getJSONArray("result").getJSONObject(1).getJSONArray("subscriptionOfferDetails").getJSONObject(0);
        assertEquals("offer-1", offer.getString("offerToken"));
        assertEquals("intro", offer.getJSONArray("offerTags").getString(0));
        assertEquals("P1M", offer.getJSONArray("pricingPhaseList").getJSONObject(0).getString("billingPeriod"));

        // With no products given, the failure answer replaces the earlier one and the reply's
        // status drops to 0.
        answerProducts(BillingClient.BillingResponseCode.ERROR);
        PaymentAndroidV2.instance.getProductInfo(new String[] {"gem_100"}, "inapp");
        assertEquals(0, reply("OnGetProductInfoComplete").getInt("status"));
        assertEquals("code 6", reply("OnGetProductInfoComplete").getString("error"));
    }

    @Test
    public void purchaseOfAFetchedProductRepliesWithThePurchase() throws Exception {
        answerProducts(BillingClient.BillingResponseCode.OK, INAPP);
        PaymentAndroidV2.instance.getProductInfo(new String[] {"gem_100"}, "inapp");
        when(client.launchBillingFlow(any(), any())).thenReturn(result(BillingClient.BillingResponseCode.OK));

        // The second purchase arrives before the store has answered the first, so the plugin
        // refuses it and launches the billing flow only once.
        PaymentAndroidV2.instance.purchase("gem_100", "");
        PaymentAndroidV2.instance.purchase("gem_100", "");
        assertEquals("The purchase process is not finished.", reply("OnPurchaseComplete").getString("error"));
        verify(client, times(1)).launchBillingFlow(any(), any());

        // Delivering the update through the stored listener completes the pending purchase and
        // sends the success reply.
        play.onPurchasesUpdated(result(BillingClient.BillingResponseCode.OK), List.of(purchase("bought", "gem_100", false)));
        JSONObject answer = reply("OnPurchaseComplete");
        assertEquals(1, answer.getInt("status"));
        JSONObject bought = answer.getJSONObject("result");
        assertEquals("bought", bought.getJSONObject("purchaseData").getString("purchaseToken"));
        assertEquals(Purchase.PurchaseState.PURCHASED, bought.getInt("purchaseState"));
        // signeData holds the purchase JSON as a string, so it is parsed again to reach its token.
        assertEquals("bought", new JSONObject(bought.getString("signeData")).getString("purchaseToken"));
        assertEquals("sig-bought", bought.getString("signature"));

        // A product that was never fetched cannot be bought, and the reply comes back with status
        // 0.
        PaymentAndroidV2.instance.purchase("never_fetched", null);
        assertEquals(0, reply("OnPurchaseComplete").getInt("status"));
    }

    @Test
    public void queryPurchasesRepliesAnEntryPerPurchase() throws Exception {
        // Both purchases come back, acknowledged or not, with one entry each in query order.
        answerPurchases(purchase("q1", "gem_100", false), purchase("q2", "gem_100", true));
        PaymentAndroidV2.instance.queryPurchases("inapp");

        JSONArray entries = reply("OnQueryPurchasesComplete").getJSONArray("result");
        assertEquals(2, entries.length());
        assertEquals("sig-q2", entries.getJSONObject(1).getString("signature"));
    }

    @Test
    public void acknowledgeTakesOnlyKnownUnacknowledgedTokens() throws Exception {
        answerPurchases(purchase("ack", "gem_100", false), purchase("done", "gem_100", true));
        // The query fills the purchase cache in which acknowledge looks up tokens.
        PaymentAndroidV2.instance.queryPurchases("inapp");
        doAnswer(call -> {
            ((AcknowledgePurchaseResponseListener) call.getArgument(1)).onAcknowledgePurchaseResponse(result(BillingClient.BillingResponseCode.OK));
            return null;
        }).when(client).acknowledgePurchase(any(), any());

        PaymentAndroidV2.instance.acknowledgePurchase("ack");
        assertEquals(1, reply("OnAcknowledgePurchaseComplete").getInt("status"));
        // A token that was acknowledged once is gone from the cache, so a second attempt cannot
        // find it.
        PaymentAndroidV2.instance.acknowledgePurchase("ack");
        assertEquals("can't find purchaseToken : ack", reply("OnAcknowledgePurchaseComplete").getString("error"));
        // A purchase already marked acknowledged stays known but is refused with its own error.
        PaymentAndroidV2.instance.acknowledgePurchase("done");
        assertEquals("isAcknowledged true.", reply("OnAcknowledgePurchaseComplete").getString("error"));
    }

    @Test
    public void consumeTakesOnlyKnownTokens() throws Exception {
        answerPurchases(purchase("use", "gem_100", true));
        PaymentAndroidV2.instance.queryPurchases("inapp");
        doAnswer(call -> {
            ((ConsumeResponseListener) call.getArgument(1)).onConsumeResponse(result(BillingClient.BillingResponseCode.OK), "use");
            return null;
        }).when(client).consumeAsync(any(), any());

        PaymentAndroidV2.instance.consume("use");
        assertEquals(1, reply("OnConsumeComplete").getInt("status"));
        // Consume accepts only tokens that an earlier query returned.
        PaymentAndroidV2.instance.consume("unknown");
        assertEquals("can't find purchaseToken : unknown", reply("OnConsumeComplete").getString("error"));
    }

    @Test
    public void destroyingTheActivityEndsTheBillingConnection() {
        // Destroying the activity has to close the client, because the plugin follows the
        // activity's lifecycle.
        controller.destroy();
        verify(client).endConnection();
    }

    @Test
    public void withoutPlayStoreInitializeCompletesAndQueriesFail() throws Exception {
        // Closing the static mock lets BillingClient.newBuilder build a real client, which reaches
        // no store under Robolectric. Initialize still reports complete, but a query then fails
        // with the disconnected message.
        billing.close();
        PaymentAndroidV2.instance.initialize();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, reply("OnInitializeComplete").getInt("status"));

        PaymentAndroidV2.instance.queryPurchases("inapp");
        shadowOf(Looper.getMainLooper()).idle();
        JSONObject answer = reply("OnQueryPurchasesComplete");
        assertEquals(0, answer.getInt("status"));
        assertEquals("Service connection is disconnected.", answer.getString("error"));
        // Reopened so tearDown has an open static mock to close.
        billing = mockStatic(BillingClient.class);
    }
}
