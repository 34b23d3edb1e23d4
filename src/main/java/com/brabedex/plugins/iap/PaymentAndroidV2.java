/*
 * Bridge called from the Unity side: each operation hops onto the activity's UI thread, forwards
 * to the shared Payment instance, and answers by sending a JSON string to a fixed Unity object,
 * naming one callback method per operation. Replies carry status 1 on success or 0 with an error
 * message, plus a result field when the operation returns data. createInstance must run before any
 * other call because the operations read the activity it stores.
 */
package com.brabedex.plugins.iap;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentAndroidV2 {
    private static final String TAG = PaymentAndroidV2.class.toString();
    /**
     * Name of the Unity object that receives every reply; it must match the receiving object's
     * name exactly.
     */
    private static final String UNITY_RESPONSE_CLASS = "PaymentResponseGoogle";

    public static PaymentAndroidV2 instance = null;
    private static Activity _mainActivity = null;

    /**
     * Stores the activity on every call, even when the instance already exists, and returns a
     * fixed string; the object itself is reached only through the public instance field.
     */
    public static String createInstance(Activity activity) {
        _mainActivity = activity;

        if(null == instance) {
            instance = new PaymentAndroidV2();
        }

        return "instance";
    }

    /**
     * Answers OnInitializeComplete with status 1 once billing setup finishes, whatever the setup
     * result was.
     */
    public void initialize() {
        _mainActivity.runOnUiThread(() -> Payment.getInstance(_mainActivity).initialize(
            new Payment.PaymentListener() {
                @Override
                public void onSuccess(Object object) {
                    sendSuccess("OnInitializeComplete");
                }

                @Override
                public void onFailed(String message) {
                    sendError("OnInitializeComplete", message);
                }
            }
        ));
    }

    public void acknowledgePurchase(String purchaseToken) {
        // Exceptions thrown while calling Payment are reported to the same callback name as
        // listener failures, so Unity handles both the same way.
        _mainActivity.runOnUiThread(() -> {
            try {
                Payment.getInstance(_mainActivity).acknowledgePurchase(purchaseToken, new Payment.PaymentListener() {
                    @Override
                    public void onSuccess(Object object) {
                        sendSuccess("OnAcknowledgePurchaseComplete");
                    }

                    @Override
                    public void onFailed(String message) {
                        sendError("OnAcknowledgePurchaseComplete", message);
                    }
                });
            }
            catch (Exception exp) {
                sendError("OnAcknowledgePurchaseComplete", exp.getMessage());
            }
        });
    }

    public void consume(String purchaseToken) {
        _mainActivity.runOnUiThread(() -> {
            try {
                Payment.getInstance(_mainActivity).consume(purchaseToken, new Payment.PaymentListener() {
                    @Override
                    public void onSuccess(Object object) {
                        sendSuccess("OnConsumeComplete");
                    }

                    @Override
                    public void onFailed(String message) {
                        sendError("OnConsumeComplete", message);
                    }
                });
            }
            catch (Exception exp) {
                sendError("OnConsumeComplete", exp.getMessage());
            }
        });
    }

    public void queryPurchases(String productType) {
        _mainActivity.runOnUiThread(() -> {
            try {
                Payment.getInstance(_mainActivity).queryPurchases(productType, new Payment.PaymentListener() {
                    @Override
                    public void onSuccess(Object object) {
                        // The cast matches Payment.queryPurchases, which passes a JSONArray on
                        // success.
                        sendSuccess("OnQueryPurchasesComplete", (JSONArray)object);
                    }

                    @Override
                    public void onFailed(String message) {
                        sendError("OnQueryPurchasesComplete", message);
                    }
                });
            }
            catch (Exception exp) {
                sendError("OnQueryPurchasesComplete", exp.getMessage());
            }
        });
    }

    public void getProductInfo(String[] productIds, String productType) {
        _mainActivity.runOnUiThread(() -> {
            try {
                // Arrays.asList wraps the Unity array; a null array throws here, inside the try,
                // and is reported through OnGetProductInfoComplete.
                Payment.getInstance(_mainActivity).getProductInfo(Arrays.asList(productIds), productType, new Payment.PaymentListener() {
                    @Override
                    public void onSuccess(Object object) {
                        sendSuccess("OnGetProductInfoComplete", (JSONArray)object);
                    }

                    @Override
                    public void onFailed(String message) {
                        sendError("OnGetProductInfoComplete", message);
                    }
                });
            }
            catch (Exception exp) {
                sendError("OnGetProductInfoComplete", exp.getMessage());
            }
        });
    }

    /**
     * Only starts the purchase: OnPurchaseComplete comes later from Payment's purchase update
     * handler, or right away when another purchase is in flight or the launch fails.
     */
    public void purchase(String productId, String offerToken) {
        _mainActivity.runOnUiThread(() -> {
            try {
                Payment.getInstance(_mainActivity).purchase(productId, offerToken, new Payment.PaymentListener() {
                    @Override
                    public void onSuccess(Object object) {
                        sendSuccess("OnPurchaseComplete", (JSONObject)object);
                    }

                    @Override
                    public void onFailed(String message) {
                        sendError("OnPurchaseComplete", message);
                    }
                });
            }
            catch (Exception exp) {
                sendError("OnPurchaseComplete", exp.getMessage());
            }
        });
    }

    /**
     * Status 0 marks failure; exception messages can be null, and putting a null value into an
     * org.json object leaves the error key out.
     */
    public void sendError(String callback, String error) {
        JSONObject json = new JSONObject();
        try {
            json.put("status", 0);
            json.put("error", error);

            UnityPlayer.UnitySendMessage(UNITY_RESPONSE_CLASS, callback, json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void sendSuccess(String callback) {
        JSONObject json = new JSONObject();
        try {
            json.put("status", 1);
            UnityPlayer.UnitySendMessage(UNITY_RESPONSE_CLASS, callback, json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The overloads differ only in the result type, chosen at compile time by the cast at each
     * call site.
     */
    public void sendSuccess(String callback, JSONArray result) {
        JSONObject json = new JSONObject();
        try {
            json.put("status", 1);
            json.put("result" , result);
            UnityPlayer.UnitySendMessage(UNITY_RESPONSE_CLASS, callback, json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void sendSuccess(String callback, JSONObject result) {
        JSONObject json = new JSONObject();
        try {
            json.put("status", 1);
            json.put("result" , result);
            UnityPlayer.UnitySendMessage(UNITY_RESPONSE_CLASS, callback, json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
