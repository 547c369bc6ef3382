/*
 * Wraps the Play Billing Library's BillingClient for the rest of the package. Each query and
 * consume call starts the library's async call, then waits on an Answer until the callback
 * arrives, turning a non-OK response into a BillingException. querySkuDetails caches the returned
 * details by type and product ID, and launchPurchaseFlow can start a flow only for a product
 * cached that way, so its details must be queried first. Purchase updates, and flows that fail to
 * start, reach the BillingListener as a response code with GooglePurchase objects or null.
 */
package com.pridalio.android.iap.google.billing;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetailsParams;
import com.pridalio.android.iap.google.billing.api.BillingListener;
import com.pridalio.android.iap.google.billing.api.GooglePurchase;
import com.pridalio.android.iap.google.billing.api.PurchaseFlowRequest;
import com.pridalio.android.iap.google.billing.api.SkuDetails;
import com.pridalio.android.iap.google.billing.api.SkuDetailsRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

/**
 * Wraps the Play Billing Library. The queries and the consumption block the calling (worker)
 * thread until the library answers; purchase updates go to the {@link BillingListener}.
 */
public class BillingManager implements PurchasesUpdatedListener {

    /**
     * Receives the billing response code of the setup.
     */
    public interface SetupListener {
        void onSetupFinished(int responseCode);
    }

    @NonNull
    private final BillingClient client;
    @NonNull
    private final BillingListener listener;

    /** The library's details of each queried product, by billing type and product ID. */
    private final Map<String, com.android.billingclient.api.SkuDetails> skuDetails =
            new ConcurrentHashMap<>();

    /** The number of purchases the last query of each billing type found. */
    private final Map<String, Integer> purchaseCounts = new ConcurrentHashMap<>();

    public BillingManager(@NonNull final Context context, @NonNull final BillingListener listener) {
        this.listener = listener;
        // The manager registers itself as the client's purchase listener, so onPurchasesUpdated
        // below receives every update of this client.
        this.client = BillingClient.newBuilder(context).setListener(this).build();
    }

    public void startSetup(@NonNull final SetupListener setupListener) {
        // Only the response code is passed on; the BillingResult's debug message is dropped.
        client.startConnection(result -> setupListener.onSetupFinished(result.getResponseCode()));
    }

    public void dispose() {
        client.endConnection();
    }

    @WorkerThread
    @NonNull
    public List<SkuDetails> querySkuDetails(@NonNull final SkuDetailsRequest request)
            throws BillingException, InterruptedException {
        // answer::set is the library callback, and answer.get below blocks the calling thread
        // until it runs.
        final Answer<List<com.android.billingclient.api.SkuDetails>> answer = new Answer<>();
        client.querySkuDetailsAsync(SkuDetailsParams.newBuilder()
                .setSkusList(request.getProductIds())
                .setType(request.getType())
                .build(), answer::set);
        final List<SkuDetails> list = new ArrayList<>();
        for (com.android.billingclient.api.SkuDetails details : answer.get()) {
            // Keys join type and product ID, e.g. inapp:coins_100, so the same ID under two types
            // keeps two entries, and a later query replaces an entry.
            skuDetails.put(request.getType() + ":" + details.getSku(), details);
            list.add(new SkuDetails(details));
        }
        return list;
    }

    /**
     * Launches the purchase flow of a product whose details were queried. A flow that cannot
     * start is reported to the listener as a purchase update.
     */
    public void launchPurchaseFlow(@Nullable final Activity activity,
                                   @NonNull final PurchaseFlowRequest request) {
        final com.android.billingclient.api.SkuDetails details =
                skuDetails.get(request.getType() + ":" + request.getProductId());
        if (details == null) {
            // A product never queried is reported as ITEM_UNAVAILABLE with no purchases, without
            // calling the library.
            listener.onPurchasesUpdated(BillingResponseCode.ITEM_UNAVAILABLE, null);
            return;
        }
        final BillingResult result = client.launchBillingFlow(activity,
                BillingFlowParams.newBuilder()
                        .setSkuDetails(details)
                        .setObfuscatedAccountId(request.getPayload())
                        .build());
        // Only a failed start is reported here; the outcome of a flow that started comes later
        // through onPurchasesUpdated.
        if (result.getResponseCode() != BillingResponseCode.OK) {
            listener.onPurchasesUpdated(result.getResponseCode(), null);
        }
    }

    @WorkerThread
    @NonNull
    public List<GooglePurchase> queryPurchases(@NonNull final String type)
            throws BillingException, InterruptedException {
        final Answer<List<Purchase>> answer = new Answer<>();
        client.queryPurchasesAsync(type, answer::set);
        final List<GooglePurchase> purchases = toGooglePurchases(answer.get());
        // Recorded only after a successful answer; a failed query throws first and keeps the
        // previous count.
        purchaseCounts.put(type, purchases.size());
        return purchases;
    }

    public int getPurchaseCount(@Nullable final String type) {
        // A null type, or a type never successfully queried, counts as 0.
        final Integer count = type != null ? purchaseCounts.get(type) : null;
        return count != null ? count : 0;
    }

    @WorkerThread
    public void consume(@NonNull final String purchaseToken)
            throws BillingException, InterruptedException {
        final Answer<String> answer = new Answer<>();
        client.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build(),
                answer::set);
        // The returned value is not used; the wait makes consume block until the library answers,
        // and throws on a non-OK response.
        answer.get();
    }

    @Override
    public void onPurchasesUpdated(@NonNull final BillingResult result,
                                   @Nullable final List<Purchase> purchases) {
        // A null purchase list stays null instead of becoming empty.
        listener.onPurchasesUpdated(result.getResponseCode(),
                purchases != null ? toGooglePurchases(purchases) : null);
    }

    @NonNull
    private static List<GooglePurchase> toGooglePurchases(@NonNull final List<Purchase> purchases) {
        final List<GooglePurchase> list = new ArrayList<>();
        for (Purchase purchase : purchases) {
            final AccountIdentifiers ids = purchase.getAccountIdentifiers();
            list.add(new GooglePurchase(purchase.getSkus().get(0), purchase.getPurchaseToken(),
                    purchase.getOrderId(), ids != null ? ids.getObfuscatedAccountId() : null,
                    purchase.getDeveloperPayload()));
        }
        return list;
    }

    /**
     * One answer of the library, awaited by the calling thread.
     */
    private static final class Answer<T> {
        /**
         * One-shot latch: the first set releases get, and countDown happening before await returns
         * makes the fields written in set visible to the waiting thread.
         */
        private final CountDownLatch done = new CountDownLatch(1);
        private BillingResult result;
        private T value;

        void set(final BillingResult result, final T value) {
            this.result = result;
            this.value = value;
            done.countDown();
        }

        T get() throws BillingException, InterruptedException {
            done.await();
            // A non-OK code raises BillingException with the library's debug message, so value is
            // returned only on OK.
            if (result.getResponseCode() != BillingResponseCode.OK) {
                throw new BillingException(result.getResponseCode(), result.getDebugMessage());
            }
            return value;
        }
    }
}
