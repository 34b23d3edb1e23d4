/*
 * Wraps the Google Play Billing client in callback-style operations: connect, fetch product
 * details, list owned purchases, launch a purchase, and acknowledge or consume. One shared
 * instance holds the client and two caches. Product details are filled by getProductInfo and read
 * by purchase. Purchases are keyed by token, filled by queryPurchases and onPurchasesUpdated, and
 * emptied by acknowledgePurchase and consume. So initialize must come first, getProductInfo must
 * return a product before it is bought, and a token must be seen by a query or a purchase before
 * it can be acknowledged or consumed.
 */
package com.brabedex.plugins.iap;

import android.app.Activity;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Payment implements LifecycleObserver, PurchasesUpdatedListener {
    static final String TAG = "GooglePlayBilling v7.0.0";

    /**
     * Callback pair used by every operation; onSuccess receives null (initialize, acknowledge,
     * consume), a JSONArray (queryPurchases, getProductInfo) or a JSONObject (purchase).
     */
    public interface PaymentListener {
        void onSuccess(Object object);
        void onFailed(String message);
    }

    /**
     * Set only by the single construction, so later getInstance calls that pass another activity
     * still launch billing against the first one.
     */
    static Activity _activity;
    private static volatile Payment INSTANCE = null;

    private Payment(Activity activity) {
        _activity = activity;
    }

    /**
     * Double-checked lazy singleton; the activity argument matters only on the very first call and
     * is ignored afterwards.
     */
    public static Payment getInstance(Activity activity) {
        if(INSTANCE == null) {
            synchronized (Payment.class) {
                if(INSTANCE == null) {
                    INSTANCE = new Payment(activity);
                }
            }
        }
        return INSTANCE;
    }

    /**
     * Null until initialize runs; the query, purchase, acknowledge and consume calls dereference
     * it inside their try blocks, so calling them earlier is reported through onFailed.
     */
    private BillingClient _billingClient;
    /**
     * Product details keyed by product id; an id is stored only the first time it is returned, so
     * later queries do not refresh it.
     */
    private HashMap<String, ProductDetails> _productDetailsMap = new HashMap<>();
    /**
     * Purchases keyed by purchase token; a re-seen token replaces the stored Purchase, and a
     * successful acknowledge or consume removes it.
     */
    private HashMap<String, Purchase> _purchaseMap = new HashMap<>();

    /**
     * Ends and replaces a client that is ready, then builds a new one with this object as purchase
     * listener and starts connecting; the caches are kept across re-initialization.
     */
    public void initialize(PaymentListener listener) {
        if(_billingClient != null && _billingClient.isReady() ) {
            _billingClient.endConnection();
            _billingClient = null;
        }

        _billingClient = BillingClient
            .newBuilder(_activity)
            .enablePendingPurchases()
            .setListener(this)
            .build();

        _billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // The billing result is not inspected, so onSuccess is called for any setup
                // response code, and a later disconnect reports nothing.
                listener.onSuccess(null);
            }
            @Override
            public void onBillingServiceDisconnected() {

            }
        });
    }

    /**
     * Runs on the observed activity's ON_DESTROY; it ends only a ready client and leaves both
     * caches as they are.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void destroy() {
        if(_billingClient != null && _billingClient.isReady() ) {
            _billingClient.endConnection();
            _billingClient = null;
        }
    }

    /**
     * Fails at once when the token was never cached or its purchase is already acknowledged;
     * otherwise the result comes back asynchronously through the billing callback.
     */
    public void acknowledgePurchase(String purchaseToken, PaymentListener listener) {
        try {
            if(!_purchaseMap.containsKey(purchaseToken)) {
                listener.onFailed("can't find purchaseToken : " + purchaseToken);
                return;
            }

            Purchase purchase = _purchaseMap.get(purchaseToken);
            if(purchase.isAcknowledged()) {
                listener.onFailed("isAcknowledged true.");
                return;
            }

            // 비소비성 항목 지급 수신 확인
            AcknowledgePurchaseParams ackParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchaseToken).build();
            _billingClient.acknowledgePurchase(ackParams, billingResult -> {
               try {
                    if(billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        listener.onFailed(billingResult.getDebugMessage());
                    }
                    else {
                        // Removing the token on OK means a second acknowledge of the same token
                        // fails with the not-found message instead of reaching the billing client.
                        _purchaseMap.remove(purchaseToken);
                        listener.onSuccess(null);
                    }
               }
               catch (Exception exp) {
                   listener.onFailed(exp.getMessage());
               }
            });
        }
        catch (Exception exp) {
            listener.onFailed(exp.getMessage());
        }
    }

    /**
     * Consumes a cached purchase by token; unlike acknowledgePurchase it does not look at the
     * acknowledged flag first.
     */
    public void consume(String purchaseToken, PaymentListener listener) {
        try {
            Purchase purchase = _purchaseMap.get(purchaseToken);
            if(purchase == null) {
                listener.onFailed("can't find purchaseToken : " + purchaseToken);
                return;
            }

            // 소비성 항목 지급 수신 확인
            ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build();
            _billingClient.consumeAsync(consumeParams, (billingResult, s) -> {
                try {
                    if(billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        listener.onFailed(billingResult.getDebugMessage());
                    }
                    else {
                        // After a successful consume the token leaves the cache, so consuming it
                        // again reports not found.
                        _purchaseMap.remove(purchaseToken);
                        listener.onSuccess(null);
                    }
                }
                catch (Exception exp) {
                    listener.onFailed(exp.getMessage());
                }

            });
        }
        catch (Exception e) {
            listener.onFailed(e.getMessage());
        }
    }

    /**
     * Lists owned purchases of one product type as a JSON array with one object per purchase, and
     * caches each Purchase by token so acknowledge and consume can find it later; an empty list
     * still succeeds with an empty array.
     */
    public void queryPurchases(String productType, PaymentListener listener) {
        try {
            QueryPurchasesParams params = QueryPurchasesParams.newBuilder().setProductType(productType).build();
            _billingClient.queryPurchasesAsync(params, (billingResult, purchases) -> {
                try {
                    if(billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        listener.onFailed(billingResult.getDebugMessage());
                    }
                    else {
                        /*
                         * purchaseData = 거래내역(json)
                         * signeData = 결제데이터 위조방지 검증을 위한 문자열(json)
                         * signature = signeData 위조방지 검증을 위해 페어링된 키
                         */
                        JSONArray jsons = new JSONArray();

                        for (Purchase purchase : purchases) {
                            JSONObject purchaseData = new JSONObject(purchase.getOriginalJson());

                            JSONObject purchaseJson = new JSONObject();
                            purchaseJson.put("purchaseData", purchaseData);
                            purchaseJson.put("purchaseState", purchase.getPurchaseState());
                            // Kept as the untouched original string rather than the parsed object,
                            // since re-serializing could change key order or spacing and no longer
                            // match the bytes the signature covers.
                            purchaseJson.put("signeData", purchase.getOriginalJson());
                            purchaseJson.put("signature", purchase.getSignature());
                            jsons.put(purchaseJson);

                            // A token seen before is replaced by the newer Purchase object.
                            if(_purchaseMap.containsKey(purchase.getPurchaseToken()))
                                _purchaseMap.remove(purchase.getPurchaseToken());
                            _purchaseMap.put(purchase.getPurchaseToken(), purchase);
                        }

                        listener.onSuccess(jsons);
                    }
                }
                catch (Exception exp) {
                    listener.onFailed(exp.getMessage());
                }
            });
        }
        catch (Exception e) {
            listener.onFailed(e.getMessage());
        }
    }

    /**
     * Builds one query entry per id, all sharing the given type, and replies with one JSON object
     * per product the billing library returns; ids it does not return are simply absent from the
     * array.
     */
    public void getProductInfo(List<String> productIds, String productType, PaymentListener listener) {
        try {
            List<QueryProductDetailsParams.Product> products= new ArrayList<>();

            for (String productID : productIds ) {
                products.add(QueryProductDetailsParams.Product.newBuilder().setProductId(productID).setProductType(productType).build());
            }

            QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                .setProductList(products)
                .build();

            _billingClient.queryProductDetailsAsync(queryProductDetailsParams,
                new ProductDetailsResponseListener() {
                    @Override
                    public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
                        try {
                            if(billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                                listener.onFailed(billingResult.getDebugMessage());
                            }
                            else {
                                JSONArray jsons = new JSONArray();

                                for (ProductDetails details: productDetailsList) {
                                    // Keeps the first details object cached for an id, and
                                    // purchase later builds its billing flow from that cached
                                    // object.
                                    if(!_productDetailsMap.containsKey(details.getProductId()))
                                        _productDetailsMap.put(details.getProductId(), details);

                                    JSONObject jobj = new JSONObject();
                                    jobj.put("productId",details.getProductId());
                                    jobj.put("description",details.getDescription());
                                    jobj.put("type",details.getProductType());
                                    jobj.put("name",details.getName());
                                    jobj.put("title",details.getTitle());

                                    ProductDetails.OneTimePurchaseOfferDetails offerDetails = details.getOneTimePurchaseOfferDetails();
                                    // Present only when the library supplies one-time offer
                                    // details; subscription offers below are added the same way
                                    // only when present.
                                    if(offerDetails != null) {
                                        JSONObject jsonOfferDetails = new JSONObject();
                                        jsonOfferDetails.put("formattedPrice",offerDetails.getFormattedPrice());
                                        // Price in millionths of the currency unit, for example
                                        // 1.99 becomes 1990000.
                                        jsonOfferDetails.put("priceAmountMicros",offerDetails.getPriceAmountMicros());
                                        jsonOfferDetails.put("priceCurrencyCode",offerDetails.getPriceCurrencyCode());

                                        jobj.put("oneTimePurchaseOfferDetails", jsonOfferDetails);
                                    }

                                    List<ProductDetails.SubscriptionOfferDetails> subscriptionOfferDetails = details.getSubscriptionOfferDetails();
                                    if(subscriptionOfferDetails!= null) {
                                        JSONArray jsonSubscriptionOfferDetails = new JSONArray();
                                        for (ProductDetails.SubscriptionOfferDetails detailsSubscriptionOfferDetails : subscriptionOfferDetails) {
                                            JSONObject jsonSubDetails = new JSONObject();
                                            jsonSubDetails.put("basePlanId", detailsSubscriptionOfferDetails.getBasePlanId());
                                            jsonSubDetails.put("offerId", detailsSubscriptionOfferDetails.getOfferId());
                                            // This offerToken is the value purchase accepts to
                                            // choose a subscription offer.
                                            jsonSubDetails.put("offerToken", detailsSubscriptionOfferDetails.getOfferToken());

                                            JSONArray offerTags = new JSONArray();
                                            for (String offerTag : detailsSubscriptionOfferDetails.getOfferTags()) {
                                                offerTags.put(offerTag);
                                            }
                                            jsonSubDetails.put("offerTags", offerTags);

                                            ProductDetails.PricingPhases pricingPhases = detailsSubscriptionOfferDetails.getPricingPhases();
                                            JSONArray PricingPhaseList = new JSONArray();
                                            // One JSON object per pricing phase, in the order the
                                            // library's list gives them.
                                            for(ProductDetails.PricingPhase pricingPhase : pricingPhases.getPricingPhaseList()) {
                                                JSONObject json = new JSONObject();
                                                json.put("formattedPrice",pricingPhase.getFormattedPrice());
                                                json.put("billingCycleCount",pricingPhase.getBillingCycleCount());
                                                json.put("priceAmountMicros",pricingPhase.getPriceAmountMicros());
                                                json.put("priceCurrencyCode",pricingPhase.getPriceCurrencyCode());
                                                json.put("billingPeriod",pricingPhase.getBillingPeriod());
                                                json.put("recurrenceMode",pricingPhase.getRecurrenceMode());

                                                PricingPhaseList.put(json);
                                            }
                                            jsonSubDetails.put("pricingPhaseList", PricingPhaseList);
                                            jsonSubscriptionOfferDetails.put(jsonSubDetails);
                                        }

                                        jobj.put("subscriptionOfferDetails", jsonSubscriptionOfferDetails);
                                    }

                                    jsons.put(jobj);
                                }
                                listener.onSuccess(jsons);
                            }
                        }
                        catch (Exception exp) {
                            listener.onFailed(exp.getMessage());
                        }
                    }
                }
            );
        }
        catch (Exception e) {
            listener.onFailed(e.getMessage());
        }
    }

    /**
     * Returns the cached details, or null when getProductInfo has not yet returned this id.
     */
    ProductDetails getProductDetails(String productId ) {
        if(_productDetailsMap != null && _productDetailsMap.containsKey(productId)) {
            return _productDetailsMap.get(productId);
        }
        return null;
    }

    /**
     * Together with _purchaseListener, holds the in-flight purchase between purchase and
     * onPurchasesUpdated; a non-null listener marks a purchase in progress.
     */
    ProductDetails _buyProductDetails;
    PaymentListener _purchaseListener;
    /**
     * Opens the billing UI for a cached product and allows only one purchase in flight; the
     * outcome normally arrives later through onPurchasesUpdated, not from this method.
     */
    public void purchase(String productId, String offerToken, PaymentListener listener) {
        if(_purchaseListener!= null) {
            listener.onFailed("The purchase process is not finished.");
            return;
        }

        _purchaseListener= listener;

        try {
            // Null when the id was never cached; it is still passed to the builder, and any
            // exception that causes lands in the catch, which reports it and frees the in-flight
            // slot.
            _buyProductDetails = getProductDetails(productId);

            BillingFlowParams.ProductDetailsParams.Builder buildProductDetailsParams = BillingFlowParams.ProductDetailsParams.newBuilder();
            buildProductDetailsParams.setProductDetails(_buyProductDetails);
            // A null or blank offerToken leaves the offer unset.
            if(offerToken != null && !offerToken.trim().isEmpty()) {
                buildProductDetailsParams.setOfferToken(offerToken);
            }

            List<BillingFlowParams.ProductDetailsParams> productDetailsParams = List.of(buildProductDetailsParams.build());
            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(productDetailsParams).build();

            BillingResult billingResult = _billingClient.launchBillingFlow(_activity, billingFlowParams);
            // Clearing the listener after a failed launch lets a new purchase start.
            if(billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                _purchaseListener.onFailed(billingResult.getDebugMessage());
                _purchaseListener= null;
            }
        }
        catch (Exception exp) {
            _purchaseListener.onFailed(exp.getMessage());
            _purchaseListener= null;
        }
    }

    /**
     * Delivers the result of the in-flight purchase. On OK it reports the first purchase whose
     * first product id matches the bought product and caches it by token. A non-OK code, such as a
     * cancelled flow, goes to onFailed. Updates with no purchase pending are ignored. An OK list
     * with no matching purchase ends with no callback, and a null list throws into the inner
     * catch.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        try {
            if(_purchaseListener!=null) {
                if(billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    _purchaseListener.onFailed(billingResult.getDebugMessage());
                }
                else {
                    try {
                        /*
                         * purchaseData = 거래내역(json)
                         * signeData = 결제데이터 위조방지 검증을 위한 문자열(json)
                         * signature = signeData 위조방지 검증을 위해 페어링된 키
                         */
                        for (Purchase purchase : purchases) {
                            // Only each purchase's first product is compared; buying id X matches
                            // a purchase whose products list starts with X.
                            if(_buyProductDetails.getProductId().equals(purchase.getProducts().get(0))) {
                                JSONObject purchaseData = new JSONObject(purchase.getOriginalJson());

                                JSONObject purchaseJson = new JSONObject();
                                purchaseJson.put("purchaseData", purchaseData);
                                purchaseJson.put("purchaseState", purchase.getPurchaseState());
                                purchaseJson.put("signeData", purchase.getOriginalJson());
                                purchaseJson.put("signature", purchase.getSignature());

                                if(_purchaseMap.containsKey(purchase.getPurchaseToken()))
                                    _purchaseMap.remove(purchase.getPurchaseToken());
                                _purchaseMap.put(purchase.getPurchaseToken(), purchase);

                                _purchaseListener.onSuccess(purchaseJson);
                                break;
                            }
                        }
                    }
                    catch (Exception exp) {
                        _purchaseListener.onFailed(exp.getMessage());
                    }
                }
            }
        }
        catch (Exception exp) {
            _purchaseListener.onFailed(exp.getMessage());
        }
        finally {
            // Runs on every path, success included, so the next purchase call is accepted and the
            // product of this purchase is not reused.
            _purchaseListener= null;
            _buyProductDetails = null;
        }
    }
}
