/*
 * Runs each store and server call as a task on one worker thread, in the order submitted, and
 * posts every answer back to the main thread through mainHandler. Query and consume answers go to
 * the listener carried by each request. Purchase outcomes from reservePurchase and from the
 * client's onPurchaseUpdated callback go through deliver to the single purchaseListener. The user
 * id is read when a call is made, not when its task runs. startSetup must be called on the main
 * thread, and dispose clears the listener and shuts the executor down, so tasks submitted
 * afterwards are rejected.
 */
package com.pridalio.android.iap.onestore;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pridalio.android.ModuleRegistry;
import com.pridalio.android.ServiceZone;
import com.pridalio.android.iap.ConsumePurchaseRequest;
import com.pridalio.android.iap.IapException;
import com.pridalio.android.iap.IapLogger;
import com.pridalio.android.iap.IapResult;
import com.pridalio.android.iap.ProductDetails;
import com.pridalio.android.iap.Purchase;
import com.pridalio.android.iap.PurchaseRequest;
import com.pridalio.android.iap.PurchaseResult;
import com.pridalio.android.iap.TaskResult;
import com.pridalio.android.iap.onestore.client.api.PurchaseData;
import com.pridalio.android.util.Preconditions;
import com.pridalio.android.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The OneStore {@link com.pridalio.android.iap.IapService}. Store and server calls run one at a
 * time on a worker thread; their results go to the listeners on the main thread.
 */
class OneStoreIapServiceImpl extends OneStoreIapService
        implements OneStoreClient.PurchaseUpdateListener {

    private final Context context;

    private final OneStoreClient client;

    /**
     * Bound to the main looper, so every listener callback runs on the main thread whatever thread
     * posts it.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * One thread, so tasks never overlap and run strictly in the order they were submitted.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    @Nullable
    private PurchaseListener purchaseListener;

    @Nullable
    private String userId;

    OneStoreIapServiceImpl(@NonNull Context context, @NonNull String appKey,
                           @NonNull PurchaseListener purchaseListener,
                           @NonNull ServiceZone serviceZone) {
        this.context = context;
        this.client = new OneStoreClient(context, appKey, serviceZone, this);
        this.purchaseListener = purchaseListener;
    }

    @Override
    public void startSetup(@NonNull SetupListener listener) {
        Preconditions.checkMainThread("OneStoreIapService#startSetup() method should "
                + "be called from the UI thread");
        // The client's connect result goes straight to the listener, on the calling main thread.
        listener.onSetupFinished(client.connect());
        ModuleRegistry.register(context, "iap-onestore");
    }

    @Override
    public void dispose() {
        IapLogger.info("OneStoreIapService", "Dispose the OneStore service.");
        Preconditions.checkMainThread("OneStoreIapService#dispose() method should "
                + "be called from the UI thread");
        purchaseListener = null;
        // shutdownNow interrupts the running task and drops queued ones, so their listeners are
        // never called.
        executor.shutdownNow();
        userId = null;
    }

    @Override
    public void setUserId(@Nullable String userId) {
        this.userId = userId;
    }

    @Override
    public void queryProductDetails(@NonNull Activity activity, @NonNull QueryRequest request) {
        final ProductDetailsListener listener = request.getProductDetailsListener();
        executor.execute(() -> {
            try {
                final List<ProductDetails> details = new ArrayList<>();
                for (Purchase product : client.getProducts(true)) {
                    if (OneStoreClient.isSupportedProductType(product.getType())) {
                        details.add(client.queryProductDetails(product));
                    }
                }
                mainHandler.post(() ->
                        listener.onProductDetailsResponse(IapResult.success(), details));
            } catch (IapException e) {
                mainHandler.post(() -> listener.onProductDetailsResponse(e.getResult(), null));
            }
        });
    }

    @Override
    public void reservePurchase(@NonNull Activity activity, @NonNull PurchaseRequest request) {
        // Copied before queuing, so a later setUserId does not change the user of this purchase.
        final String userId = this.userId;
        executor.execute(() -> {
            try {
                new LaunchPurchaseFlowTask(activity, client, request.getProductId(), userId,
                        request.getDeveloperPayload(), request.getExtraParams()).execute();
            } catch (IapException e) {
                // A failed launch goes to the purchase listener, not to a request listener; a
                // successful launch posts nothing here.
                deliver(new TaskResult(e));
            }
        });
    }

    /**
     * The store's answer to a purchase flow is verified on the worker thread.
     */
    @Override
    public void onPurchaseUpdated(int responseCode, @Nullable PurchaseData purchase) {
        final String userId = this.userId;
        executor.execute(() -> {
            try {
                // Success and failure both reach the purchase listener as one TaskResult; the
                // task's return value becomes the purchase of a success result.
                deliver(new TaskResult(IapResult.success(),
                        new UpdatePurchaseTask(client, userId, responseCode, purchase).execute()));
            } catch (IapException e) {
                deliver(new TaskResult(e));
            }
        });
    }

    @Override
    public void consumePurchase(@NonNull Activity activity,
                                @NonNull ConsumePurchaseRequest request) {
        executor.execute(() -> {
            // Starts as success and is replaced only when the client throws; it is copied into
            // consumeResult because the lambda needs an effectively final value.
            IapResult result = IapResult.success();
            try {
                client.consumePurchase(request.getPurchase());
            } catch (IapException e) {
                result = e.getResult();
            }
            final IapResult consumeResult = result;
            mainHandler.post(() -> request.getListener().onConsumeFinished(consumeResult));
        });
    }

    @Override
    public void queryPurchases(@NonNull Activity activity, @NonNull QueryRequest request) {
        final PurchasesListener listener = request.getPurchasesListener();
        final String userId = this.userId;
        executor.execute(() -> {
            try {
                // Checked on the worker, so a missing user reaches the listener through the same
                // catch and main-thread post as a store failure.
                if (StringUtils.isNullOrEmpty(userId)) {
                    throw new IapException(new IapResult(IapResult.CODE_SERVICE_USER_NOT_SET));
                }
                final List<PurchaseResult> purchases =
                        client.queryPurchases(userId, request.isActivePurchases());
                mainHandler.post(() ->
                        listener.onPurchasesResponse(IapResult.success(), purchases));
            } catch (IapException e) {
                mainHandler.post(() -> listener.onPurchasesResponse(e.getResult(), null));
            }
        });
    }

    private void deliver(@NonNull TaskResult result) {
        // Each result is wrapped in a one-element list.
        mainHandler.post(() -> {
            if (purchaseListener != null) {
                purchaseListener.onPurchasesUpdated(Collections.singletonList(result));
            }
        });
    }

}
