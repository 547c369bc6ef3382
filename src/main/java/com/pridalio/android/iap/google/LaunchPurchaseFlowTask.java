package com.pridalio.android.iap.google;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pridalio.android.iap.IapException;
import com.pridalio.android.iap.IapLogger;
import com.pridalio.android.iap.IapReservation;
import com.pridalio.android.iap.ProductDetails;
import com.pridalio.android.iap.Purchase;
import com.pridalio.android.iap.PurchaseTask;
import com.pridalio.android.util.StringUtils;

import java.util.Map;

/**
 * 구매 결제요청에 따른 구매 결제 창 실행을 수행하는 작업
 */
class LaunchPurchaseFlowTask implements PurchaseTask<Void> {
    /**
     * Activity
     */
    @NonNull
    private final Activity activity;

    /**
     * Product manager
     */
    @NonNull
    private final GoogleIapProductManager productManager;

    /**
     * Product ID
     */
    @NonNull
    private final String productId;

    /**
     * User ID
     */
    @NonNull
    private final String userId;

    /**
     * Developer payload
     */
    @NonNull
    private final String developerPayload;

    /**
     * Object containing additional parameter information
     */
    @NonNull
    private final Map<String, String> extraParams;

    /**
     * 생성자
     */
    LaunchPurchaseFlowTask(final Activity activity,
                           final GoogleIapProductManager productManager,
                           @NonNull final String productId,
                           @NonNull final String userId,
                           @NonNull final String developerPayload,
                           @NonNull final Map<String, String> extraParams) {
        // The activity is held until the task ends, which spans several blocking network calls.
        this.activity = activity;
        this.productManager = productManager;
        this.productId = productId;
        this.userId = userId;
        this.developerPayload = developerPayload;
        this.extraParams = extraParams;
    }

    @Override
    @Nullable
    public Void execute() throws IapException {
        // Steps run in order. Preparation checks the user, product and subscription ownership
        // before any payment is reserved, and the reserved paymentSeq must exist before the
        // billing flow starts. A throw at any step skips the rest.
        IapLogger.debug(LaunchPurchaseFlowTask.class.getSimpleName(), "Execute the purchase flow "
                + "launching task.\n"
                + "productId: " + productId + "\n"
                + "userId: " + userId + "\n"
                + "developerPayload: " + developerPayload
        );

        // Reported before any validation, so even a request with an empty user ID leaves a step
        // event.
        logLaunchStep("Launch purchase flow(" + productId + ").");

        // Fetch product information
        final ProductDetails productDetails = fetchProduct(productId, userId);

        if (StringUtils.isNullOrEmpty(userId)) {
            throw new IllegalArgumentException("User ID cannot be null or empty.");
        }

        // Reserve the purchase item
        final IapReservation iapReservation = requestPaymentInfo(
                productDetails,
                userId,
                developerPayload,
                extraParams
        );

        // Execute Google Billing purchase flow
        launchFlow(activity, productDetails, iapReservation.getPaymentSeq(), userId);

        IapLogger.info(LaunchPurchaseFlowTask.class.getSimpleName(), "Purchase flow launching "
                + "was successful.");

        return null;
    }

    /**
     * Fetches the product details by the product ID.
     *
     * @param productId Product ID to fetch
     * @param userId User ID to validate
     * @return Product details
     * @throws IapException on error
     */
    @NonNull
    private ProductDetails fetchProduct(final String productId,
                                        final String userId) throws IapException {
        // PreparePurchaseTask reports its own failures before throwing.
        return new PreparePurchaseTask(productManager, productId, userId).execute();
    }

    /**
     * Reserves the purchase item.
     *
     * @param productDetails Purchase item
     * @param userId User ID
     * @return Purchase reservation
     * @throws IapException on error
     */
    @NonNull
    private IapReservation requestPaymentInfo(final ProductDetails productDetails,
                                              final String userId,
                                              final String developerPayload,
                                              final Map<String, String> extraParams)
            throws IapException {
        return new ReservePurchaseTask(productManager, productDetails, userId, developerPayload,
                extraParams).execute();
    }

    /**
     * 구매 결제창의 실행을 수행합니다.
     *
     * @param activity      액티비티
     * @param purchase      구매 아이템
     * @param paymentSeq    결제 요청에 따른 결제 시퀀스
     * @param userId        사용자 식별자
     * @throws IapException 코드 생성 오류 발생시 예외 발생
     */
    private void launchFlow(@NonNull final Activity activity,
                            @NonNull final Purchase purchase,
                            @NonNull final String paymentSeq,
                            @NonNull final String userId)
            throws IapException {
        try {
            // Only this step's failure is reported from this class, with the product attached.
            productManager.launchPurchaseFlow(activity, purchase, paymentSeq, userId);
        } catch (IapException e) {
            logLaunchError(e, purchase);
            throw e;
        }
    }

    /**
     * Logs the launching step event.
     *
     * @param message Step message
     */
    private void logLaunchStep(final String message) {
        EventReporter.report(productManager, "LAUNCH_PURCHASE", message, userId);
    }

    /**
     * Logs the error to event report.
     *
     * @param exception Error exception
     * @param product   Product
     */
    private void logLaunchError(final IapException exception,
                                @Nullable final Purchase product) {
        EventReporter.report(productManager, "LAUNCH_PURCHASE", exception.getMessage(), userId,
                exception.getResult(), product);
    }
}
