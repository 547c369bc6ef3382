/*
 * Implements the Google IAP service by handing store and server work to a GoogleIapProductManager
 * and running most requests as tasks on a lazily created single-thread executor, so queued tasks
 * run one at a time in submission order. Each public request copies the current user ID into its
 * task, so a later setUserId does not change work already queued. startSetup must run on the UI
 * thread, and the setupFinished flag set by BillingSetupListener decides whether setUserId
 * registers an ID at once. The service is also the product manager's BillingListener, so purchase
 * updates return through onPurchasesUpdated; dispose stops the executor and clears the listener,
 * user and flag.
 */
package com.pridalio.android.iap.google;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pridalio.android.ModuleRegistry;
import com.pridalio.android.ServiceZone;
import com.pridalio.android.iap.ConsumePurchaseRequest;
import com.pridalio.android.iap.IapException;
import com.pridalio.android.iap.IapLogger;
import com.pridalio.android.iap.IapService;
import com.pridalio.android.iap.PurchaseRequest;
import com.pridalio.android.iap.google.billing.api.BillingListener;
import com.pridalio.android.iap.google.billing.api.GooglePurchase;
import com.pridalio.android.util.Preconditions;
import com.pridalio.android.util.StringUtils;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Google 인앱 기능을 제공하는 서비스
 */
@SuppressWarnings("WeakerAccess")
class GoogleIapServiceImpl extends GoogleIapService implements BillingListener {
    @NonNull
    private final Context context;

    /**
     * 구매 리스너
     */
    @Nullable
    IapService.PurchaseListener purchaseListener;

    @NonNull
    final GoogleIapProductManager productManager;

    /**
     * 사용자 ID
     */
    @Nullable
    private String userId;

    /**
     * Set by BillingSetupListener when setup completes, cleared by dispose; setUserId registers
     * only while it is true.
     */
    boolean setupFinished;

    /**
     * Task를 수행하기 위한 {@linkplain ExecutorService} 인스턴스
     */
    private ExecutorService executor;

    GoogleIapServiceImpl(@NonNull final Context context, @NonNull final String appKey,
                         @Nullable final IapService.PurchaseListener purchaseListener,
                         @Nullable final ServiceZone serviceZone) {
        super();
        this.context = context;
        // Passing this makes the service the BillingListener, so purchase updates come back to
        // onPurchasesUpdated.
        this.productManager = new GoogleIapProductManager(context, appKey, serviceZone, this);
        this.purchaseListener = purchaseListener;
    }

    @Override
    public void setUserId(@Nullable final String userId) {
        IapLogger.debug("GoogleIapService", "Set the user id: " + userId);

        // An unchanged ID, including null to null, returns early so no duplicate registration task
        // is queued.
        if (TextUtils.equals(this.userId, userId)) {
            return;
        }
        this.userId = userId;

        // Do not send user Id if the setup was not completed or user Id is empty
        if (setupFinished && !StringUtils.isNullOrEmpty(userId)) {
            // Before setup finishes the ID is only stored; BillingSetupListener registers the ID
            // it captured when setup started.
            registerUser(userId);
        }
    }

    @Override
    public void queryConsumablePurchases(Activity activity,
                                         final IapService.PurchasesListener purchasesListener) {
        IapLogger.info("GoogleIapService", "Query the consumable purchases.");

        // Copied into a local so the queued task keeps this value even if setUserId or dispose
        // changes the field before it runs.
        final String userId = this.userId;

        // 비동기 쓰레드에서 수행
        getExecutor().execute(new QueryConsumablePurchasesTask(this, userId, purchasesListener));
    }

    /**
     * 구글 서비스 초기화 및 서비스 연결을 수행합니다.
     *
     * @param setupListener 리스너
     */
    @Override
    public void startSetup(final IapService.SetupListener setupListener) {
        IapLogger.debug("GoogleIapService", "Start setup the google billing service.\n"
                + "- appKey: " + productManager.getAppKey() + "\n"
                + "- serviceZone: " + productManager.getServiceZone()
        );

        // The product manager's initialize also requires the UI thread, so this check fails before
        // any setup work starts.
        Preconditions.checkMainThread("GoogleIapService#startSetup() method should "
                + "be called from the UI thread");
        // Handed to BillingSetupListener, which registers this ID once setup finishes if it is not
        // null or empty.
        final String userId = this.userId;
        productManager.initialize(new BillingSetupListener(this, userId, setupListener));

        ModuleRegistry.register(context, "iap-google");
    }

    /**
     * Created on first use and again after dispose clears it; a single worker thread keeps tasks
     * strictly sequential.
     */
    private ExecutorService getExecutor() {
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
        }
        return executor;
    }

    /**
     * 사용한 자원을 해제한다.
     */
    @Override
    public void dispose() {
        IapLogger.info("GoogleIapService", "Dispose the google billing service.");

        Preconditions.checkMainThread("GoogleIapService#dispose() method should " +
                "be called from the UI thread");
        // Release callback
        this.setupFinished = false;
        // With setupFinished false, setUserId only stores IDs until startSetup runs again.
        this.purchaseListener = null;

        // Stop task processing
        if (executor != null) {
            // shutdownNow drops queued tasks and interrupts a running one; the product manager
            // turns an interrupted billing call into an IapException with CODE_UNKNOWN_ERROR.
            executor.shutdownNow();
            // Cleared so a later request builds a fresh executor instead of submitting to a
            // shut-down one.
            executor = null;
        }

        // Release product manager
        productManager.dispose();

        // Clear the user ID
        this.userId = null;
    }

    /**
     * Registers the user ID on the background thread.
     *
     * @param userId User ID
     */
    void registerUser(@NonNull final String userId) {
        // Returns before registration runs; the task executes after any tasks already queued.
        getExecutor().execute(new RegisterUserTask(this, userId));
    }

    @Override
    public void queryProductDetails(Activity activity,
                                    final IapService.ProductDetailsListener productDetailsListener) {
        IapLogger.info("GoogleIapService", "Query the product details.");

        // Capture user ID
        final String userId = this.userId;

        // 비동기 쓰레드에서 수행
        getExecutor().execute(new QueryProductDetailsTask(this, userId, productDetailsListener));
    }

    @Override
    public void reservePurchase(final Activity activity,
                                   final PurchaseRequest purchaseRequest) {
        IapLogger.debug("GoogleIapService", "Launch the purchase flow: " + purchaseRequest);

        // Capture user ID
        final String userId = this.userId;
        // The activity is held by the queued task until it runs on the worker thread.
        getExecutor().execute(new LaunchPurchaseRequestTask(this, activity, purchaseRequest,
                userId));
    }

    /**
     * 구매 결제 요청을 수행합니다.
     *
     * @param activity 액티비티
     * @param purchase 구매 아이템
     * @param userId 사용자 ID
     * @throws IapException 구매 결제 오류 발생시
     */
    @AnyThread
    final void launchPurchaseFlowInternal(Activity activity,
                                          PurchaseRequest purchase,
                                          String userId) throws IapException {
        // Runs on the calling thread: prepares the product, reserves a payment with the server,
        // then launches the Google flow; any IapException propagates to the caller.
        new LaunchPurchaseFlowTask(
                activity,
                productManager,
                purchase.getProductId(),
                userId,
                purchase.getDeveloperPayload(),
                purchase.getExtraParams()
        ).execute();
    }

    @Override
    public void queryActivePurchases(Activity activity,
                                     final IapService.PurchasesListener purchasesListener) {
        IapLogger.info("GoogleIapService", "Query the activated purchases.");

        final String userId = this.userId;

        // 비동기 쓰레드에서 수행
        getExecutor().execute(new QueryActivePurchasesTask(this, userId, purchasesListener));
    }

    @Override
    public void consumePurchase(final Activity activity, final ConsumePurchaseRequest request) {
        IapLogger.info("GoogleIapService", "Consume the purchase: " + request.getPurchase());
        // No user ID is captured here; the task gets only the product manager and the request.
        getExecutor().execute(new ConsumePurchaseTask(productManager, request));
    }

    /**
     * Called by the billing client with a possibly null purchase list; the work is moved to the
     * executor with the user ID current at this moment.
     */
    @Override
    public void onPurchasesUpdated(int responseCode, @Nullable List<GooglePurchase> purchases) {
        IapLogger.debug("GoogleIapService", "Purchases updated.\n"
                + "- responseCode: " + responseCode + "\n"
                + "- purchases: " + purchases
        );

        // Capture user ID
        final String userId = this.userId;

        // 비동기 쓰레드에서 수행
        getExecutor().execute(new PurchasesUpdatedTask(this, userId, responseCode, purchases));
    }
}
