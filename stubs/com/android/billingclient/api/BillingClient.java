// Play Billing stand-in (the library is not served here): only what BillingManager calls.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.SneakyThrows;

/**
 * A plain stand-in of the Play Billing client. The store's products come from the stand-ins' data
 * file (com/pridalio/stub/iap-products.json); the purchases the device's account owns are kept in
 * memory. Answers arrive on the main thread. It answers unpaid: a purchase flow ends
 * USER_CANCELED unless a test calls {@link #setPaying(boolean)}; a paid purchase carries the
 * account ID that the flow was given.
 */
public class BillingClient {

    public interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_UNAVAILABLE = 4;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    private static volatile boolean paying;
    /** The purchases of the device's account, by purchase token. */
    private static final Map<String, Purchase> owned = new LinkedHashMap<>();
    private static List<JSONObject> products;
    private static int orders;

    private final PurchasesUpdatedListener listener;
    private volatile boolean connected;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /** A test's switch: while on, purchase flows end paid. */
    public static void setPaying(boolean paying) {
        BillingClient.paying = paying;
    }

    /**
     * The context is ignored, and build() checks nothing. The real Play Billing builder throws
     * IllegalArgumentException when no purchases-updated listener was set.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /**
     * Connects at once, with no service binding, and answers OK. Unlike the real client, a client
     * closed by endConnection can connect again here.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        connected = true;
        final BillingResult result = status();
        post(() -> stateListener.onBillingSetupFinished(result));
    }

    public void endConnection() {
        connected = false;
    }

    /**
     * The products come from the bundled data file, not from Google Play.
     */
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener answer) {
        final List<SkuDetails> details = new ArrayList<>();
        for (JSONObject product : products()) {
            final SkuDetails item = new SkuDetails(product);
            if (params.skus.contains(item.getSku()) && item.getType().equals(params.type)) {
                details.add(item);
            }
        }
        final BillingResult result = status();
        post(() -> answer.onSkuDetailsResponse(result, details));
    }

    /**
     * No purchase screen is shown. The flow ends at once, with OK and a new purchase while paying
     * is on and USER_CANCELED otherwise. The real client shows Play's purchase dialog to the user.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        final SkuDetails details = params.skuDetails;
        synchronized (owned) {
            for (Purchase purchase : owned.values()) {
                if (purchase.sku.equals(details.getSku())) {
                    return result(BillingResponseCode.ITEM_ALREADY_OWNED);
                }
            }
            if (!connected) {
                return status();
            }
            if (!paying) {
                post(() -> listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED),
                        null));
                return status();
            }
            final Purchase purchase = new Purchase(details.getSku(), details.getType(),
                    UUID.randomUUID().toString(), "GPA.STUB-" + (++orders),
                    params.obfuscatedAccountId);
            owned.put(purchase.getPurchaseToken(), purchase);
            post(() -> listener.onPurchasesUpdated(result(BillingResponseCode.OK),
                    Collections.singletonList(purchase)));
        }
        return status();
    }

    public void queryPurchasesAsync(String skuType, PurchasesResponseListener answer) {
        final List<Purchase> purchases = new ArrayList<>();
        synchronized (owned) {
            for (Purchase purchase : owned.values()) {
                if (purchase.type.equals(skuType)) {
                    purchases.add(purchase);
                }
            }
        }
        final BillingResult result = status();
        post(() -> answer.onQueryPurchasesResponse(result, purchases));
    }

    /** Only a connected client consumes, and only an owned one-time product. */
    public void consumeAsync(ConsumeParams params, ConsumeResponseListener answer) {
        final BillingResult result;
        synchronized (owned) {
            final Purchase purchase = owned.get(params.purchaseToken);
            if (!connected) {
                result = status();
            } else if (purchase != null && purchase.type.equals("inapp")) {
                owned.remove(params.purchaseToken);
                result = status();
            } else {
                result = result(BillingResponseCode.ITEM_NOT_OWNED);
            }
        }
        post(() -> answer.onConsumeResponse(result, params.purchaseToken));
    }

    private BillingResult status() {
        return connected ? result(BillingResponseCode.OK)
                : result(BillingResponseCode.SERVICE_DISCONNECTED);
    }

    private static BillingResult result(int responseCode) {
        return new BillingResult(responseCode, "Billing stand-in answer " + responseCode + ".");
    }

    private static void post(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }

    @SneakyThrows
    private static synchronized List<JSONObject> products() {
        if (products == null) {
            try (InputStream in = BillingClient.class
                    .getResourceAsStream("/com/pridalio/stub/iap-products.json")) {
                final JSONArray array = new JSONObject(new String(in.readAllBytes(),
                        StandardCharsets.UTF_8)).getJSONArray("products");
                products = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    products.add(array.getJSONObject(i));
                }
            }
        }
        return products;
    }

    public static class Builder {

        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
