package com.pridalio.android.iap.google;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.pridalio.android.ServiceZone;
import com.pridalio.android.device.DeviceInfo;
import com.pridalio.android.iap.IapException;
import com.pridalio.android.iap.IapReservation;
import com.pridalio.android.iap.IapResult;
import com.pridalio.android.iap.IapService;
import com.pridalio.android.iap.ProductDetails;
import com.pridalio.android.iap.ProductDetailsConverter;
import com.pridalio.android.iap.Purchase;
import com.pridalio.android.iap.PurchaseResult;
import com.pridalio.android.iap.ResultConverter;
import com.pridalio.android.iap.error.ErrorConverter;
import com.pridalio.android.iap.google.error.BillingErrorConverter;
import com.pridalio.android.iap.google.billing.BillingException;
import com.pridalio.android.iap.google.billing.BillingManager;
import com.pridalio.android.iap.google.billing.api.BillingListener;
import com.pridalio.android.iap.google.billing.api.GooglePurchase;
import com.pridalio.android.iap.google.billing.api.PurchaseFlowRequest;
import com.pridalio.android.iap.google.billing.api.SkuDetails;
import com.pridalio.android.iap.google.billing.api.SkuDetailsRequest;
import com.pridalio.android.iap.mobill.MobillApi;
import com.pridalio.android.iap.mobill.MobillException;
import com.pridalio.android.iap.mobill.MobillPaymentRequest;
import com.pridalio.android.iap.mobill.MobillPaymentResult;
import com.pridalio.android.iap.mobill.MobillProduct;
import com.pridalio.android.iap.mobill.MobillPurchase;
import com.pridalio.android.iap.mobill.MobillPurchaseRequest;
import com.pridalio.android.iap.mobill.MobillRegisterPaymentRequest;
import com.pridalio.android.iap.mobill.MobillSubscriptionRequest;
import com.pridalio.android.util.DefaultCountryProvider;
import com.pridalio.android.util.Preconditions;
import com.pridalio.android.util.StringUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;

/**
 * A Google IAP product manager class
 */
@SuppressWarnings("WeakerAccess")
class GoogleIapProductManager {
    /** Supported product types */
    private static final String[] productTypes = new String[] {
            "CONSUMABLE",
            "AUTO_RENEWABLE",
            "CONSUMABLE_AUTO_RENEWABLE"
    };

    /** Cached products */
    private final List<Purchase> cachedProducts = new CopyOnWriteArrayList<>();

    /** Context */
    private final Context context;

    /** Mobill IAP API wrapper */
    private final MobillApi mobillApi;

    /** Google Billing client wrapper */
    private final BillingManager billingClient;

    /**
     * 생성자
     *
     * @param context     컨텍스트
     * @param appKey      앱 키
     * @param serviceZone 서비스 존
     * @param listener    Event listener which should respond to events.
     */
    GoogleIapProductManager(@NonNull final Context context,
                            @NonNull final String appKey,
                            @Nullable final ServiceZone serviceZone,
                            @NonNull final BillingListener listener) {
        // Only the application context is kept, so no Activity is held. getCountryCode reads this
        // field, so it must be set before the country lookup below.
        this.context = context.getApplicationContext();

        // Create Mobill IAP API wrapper
        MobillApi.Builder mobillBuilder = new MobillApi.Builder();
        mobillBuilder.setAppKey(appKey);
        mobillBuilder.setPackageName(context.getPackageName());
        mobillBuilder.setStoreCode("GG");
        mobillBuilder.setServiceZone(serviceZone);
        mobillApi = mobillBuilder.build();

        // The country is read only in this constructor, so the sandbox choice holds for the life
        // of this instance. An unknown country resolves to "ZZ", which also forces sandbox.
        final String countryCode = getCountryCode();
        // Forced sandbox mode if the country is neither KR nor JP
        if (!"KR".equalsIgnoreCase(countryCode) && !"JP".equalsIgnoreCase(countryCode)) {
            mobillApi.setSandbox(true);
        }

        // Create billing client
        billingClient = new BillingManager(context, listener);
    }

    /**
     * Get the supported product types.
     *
     * @return  Product types
     */
    static String[] getProductTypes() {
        // This is the same array that isSupportedProductType reads, so callers must not write into
        // it.
        return productTypes;
    }

    /**
     * Get the country code.
     *
     * 1. {@link DeviceInfo#getCountryCode(android.content.Context)}
     * 2. {@link DefaultCountryProvider#getDefaultCountry()}
     *
     * @return  Country code, or "ZZ" if not available
     */
    @NonNull
    private String getCountryCode() {
        // The device country is tried first, then the default country provider. If both are empty
        // the result is "ZZ", so this method never returns null or empty.
        String countryCode = DeviceInfo.getCountryCode(context);
        if (TextUtils.isEmpty(countryCode)) {
            countryCode = DefaultCountryProvider.getDefaultCountry();
        }
        return !StringUtils.isNullOrEmpty(countryCode) ? countryCode : "ZZ";
    }

    /**
     * Starts the billing setup.
     * The given listener is notified when the setup completes.
     *
     * @param listener Event listener which should respond to the setup event.
     */
    void initialize(final IapService.SetupListener listener) {
        // Must run on the main thread. The setup result is delivered through InitializeCallback,
        // not returned.
        Preconditions.checkMainThread("Billing setup should be started from the UI thread");
        billingClient.startSetup(new InitializeCallback(this, listener));
    }

    /**
     * 지정된 타입에 해당되는 구매 항목을 리턴해줍니다.
     *
     * @param userId 사용자 ID
     * @return 구매 결과 목록
     * @throws IapException 조회 오류 발생시 예외 발생
     */
    @NonNull
    List<PurchaseResult> getProductList(@Nullable final String userId) throws IapException {
        final List<PurchaseResult> resultList = new ArrayList<>();

        try {
            // A null user ID is passed to Mobill unchanged. No purchases gives an empty list, not
            // an error. Mobill failures are rethrown as IapException.
            for (MobillPurchase purchase : mobillApi.fetchPurchases(userId)) {
                resultList.add(ResultConverter.convert(purchase));
            }
        } catch (MobillException e) {
            throw ErrorConverter.toIapException(e);
        }
        return resultList;
    }

    /**
     * 미소모 상품 목록을 조회합니다.
     *
     * @param userId 사용자 ID
     * @return 미소모 상품 목록
     * @throws IapException 조회 오류 발생시 예외 발생
     */
    @NonNull
    List<PurchaseResult> getUnconsumedProducts(@Nullable final String userId) throws IapException {
        final List<PurchaseResult> resultList = new ArrayList<>();

        try {
            // Same rules as getProductList: a null user ID is passed through, no purchases gives an
            // empty list, and Mobill failures become IapException.
            for (MobillPurchase purchase : mobillApi.fetchUnconsumedPurchases(userId)) {
                resultList.add(ResultConverter.convert(purchase));
            }
        } catch (MobillException e) {
            throw ErrorConverter.toIapException(e);
        }
        return resultList;
    }

    /**
     * 지정된 구매상품을 소비합니다.
     *
     * @param purchaseToken 구매 토큰
     * @throws IapException 발행오류 발생시 예외 발생
     */
    @WorkerThread
    void consumePurchase(@Nullable final String purchaseToken) throws IapException {
        try {
            // Blocks on the billing client, hence @WorkerThread. An interrupt, such as one from
            // executor shutdownNow, surfaces as IapException code 6.
            billingClient.consume(purchaseToken);
        } catch (BillingException e) {
            throw BillingErrorConverter.convert(e);
        } catch (InterruptedException e) {
            throw new IapException(
                    IapResult.CODE_UNKNOWN_ERROR,
                    "InterruptedException occurred while consuming purchases.",
                    e
            );
        }
    }

    /**
     * Marks the purchase consumed on the IAP server.
     *
     * @param purchase Unconsumed purchase
     * @throws IapException Thrown if the server refuses it
     */
    @WorkerThread
    void consumeOnServer(@NonNull final PurchaseResult purchase) throws IapException {
        try {
            mobillApi.consumePurchase(purchase.getPaymentSeq(), purchase.getPurchaseToken());
        } catch (MobillException e) {
            throw ErrorConverter.toIapException(e);
        }
    }

    /**
     * Gets a service zone.
     *
     * @return Service zone
     */
    @NonNull
    ServiceZone getServiceZone() {
        return this.mobillApi.getServiceZone();
    }

    /**
     * Checks whether the given product type is supported.
     *
     * @param type Product type
     * @return  <tt>true</tt> if the given product type is supported, or <tt>false</tt> if not
     *          supported
     */
    static boolean isSupportedProductType(@NonNull final String type) {
        // Matching ignores case, and a null type returns false. toBillingType matches exact names,
        // so a lowercase type that passes here is still rejected there.
        for (String productType: productTypes) {
            if (productType.equalsIgnoreCase(type)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 구매한 상품의 개수(아이템)를 얻습니다.
     *
     * @param type 구매한 상품 그룹 타입
     * @return 상품의 개수(아이템)
     */
    int getPurchaseCount(@Nullable final String type) {
        return billingClient.getPurchaseCount(type);
    }

    /**
     * Disposes all resources.  Should be called to cleanup the resources when they are no longer
     * needed.
     */
    void dispose() {
        Preconditions.checkMainThread("Billing should be disposed from the UI thread");
        billingClient.dispose();
    }

    /**
     * Get the store code.
     *
     * @return  Store code
     */
    @NonNull
    String getStoreCode() {
        return mobillApi.getStoreCode();
    }

    /**
     * Gets a billing type for Google billing library from the product type.
     *
     * @param type Product type
     * @return Google billing type
     */
    @NonNull
    static String toBillingType(@NonNull final String type) {
        final String billingType;
        // A switch on a String is case-sensitive and throws NullPointerException for null.
        // NON_CONSUMABLE and NON_RENEWABLE map here although productTypes does not list them.
        // Unknown types throw IllegalArgumentException, not IapException.
        switch (type) {
            case "CONSUMABLE":
            case "NON_CONSUMABLE":
            case "NON_RENEWABLE":
                billingType = "inapp";
                break;
            case "AUTO_RENEWABLE":
            case "CONSUMABLE_AUTO_RENEWABLE":
                billingType = "subs";
                break;
            default:
                throw new IllegalArgumentException("Unsupported product type(" + type + ").");
        }
        return billingType;
    }

    /**
     * Gets a product list.
     *
     * @param useCache      Whether to use the cached products if there are any.
     * @param activeOnly    Whether to fetch only the products of an <tt>active</tt> state.
     *                      If you set false value, all <tt>registered</tt> products will be fetched
     *                      regardless of their states.
     * @return  Product list
     * @throws IapException Thrown if an error occurs
     */
    @NonNull
    List<Purchase> getProducts(final boolean useCache, final boolean activeOnly)
            throws IapException {
        // The lock keeps the empty check and the refill together, so two callers cannot interleave
        // clear and add. clear runs only after the fetch succeeds, so a failed fetch keeps the
        // previous cache. activeOnly is not passed to the fetch; it is applied while copying out
        // below, so one cache serves both modes. If the server returns no products, the cache
        // stays empty and the next cached call fetches again.
        synchronized (cachedProducts) {
            if (!useCache || cachedProducts.isEmpty()) {
                try {
                    List<MobillProduct> products = mobillApi.fetchProducts(false);
                    cachedProducts.clear();
                    for (int i = 0; i < products.size(); i++) {
                        cachedProducts.add(ProductDetailsConverter.convert(products.get(i)));
                    }
                } catch (MobillException e) {
                    throw ErrorConverter.toIapException(e);
                }
            }
        }
        List<Purchase> products = new ArrayList<>();
        // Read outside the lock. Iterating a CopyOnWriteArrayList walks a snapshot and never
        // throws ConcurrentModificationException.
        for (Purchase product : this.cachedProducts) {
            if (!activeOnly || product.isActive()) {
                products.add(product);
            }
        }
        return products;
    }

    /**
     * Registers the payment.
     *
     * @param paymentSeq  결제 일련번호
     * @param accessToken 접근 토큰
     * @throws IapException 전송 오류 발생시 예외 발생
     */
    @WorkerThread
    void registerPayment(@NonNull final String paymentSeq, @NonNull final String accessToken)
            throws IapException {
        // Register the payment
        MobillRegisterPaymentRequest.Builder builder = MobillRegisterPaymentRequest.builder();
        builder.setPaymentSeq(paymentSeq);
        builder.setAccessToken(accessToken);

        try {
            mobillApi.registerPayment(builder.build());
        } catch (MobillException e) {
            throw ErrorConverter.toIapException(e);
        }
    }

    @NonNull
    String getAppKey() {
        return mobillApi.getAppKey();
    }

    @NonNull
    Context getContext() {
        return context;
    }

    /**
     * Type match ignores case and covers only the combined type. Plain AUTO_RENEWABLE is handled
     * by isAutoRenewable.
     */
    static boolean isConsumableAutoRenewable(final Purchase purchase) {
        return "CONSUMABLE_AUTO_RENEWABLE".equalsIgnoreCase(purchase.getType());
    }

    /**
     * Gets the products, using the cached products if there are any.
     *
     * @param activeOnly Whether to fetch only the {@code active} products
     * @return  Products
     * @throws IapException Thrown if an error occurs
     */
    @NonNull
    private List<Purchase> getCachedProducts(final boolean activeOnly) throws IapException {
        // Always allows the cache. A product registered on the server after the first fetch is not
        // seen until a call with useCache false refills the cache.
        return getProducts(true, activeOnly);
    }

    /**
     * The product ID match ignores case and the first match wins. No match throws code 4.
     */
    @NonNull
    Purchase getProduct(@NonNull final String productId, final boolean activeOnly)
            throws IapException {
        for (Purchase product : getCachedProducts(activeOnly)) {
            if (productId.equalsIgnoreCase(product.getProductId())) {
                return product;
            }
        }
        throw new IapException(IapResult.CODE_PRODUCT_NOT_AVAILABLE,
                "\"" + productId + "\" is the unregistered " +
                "product ID.");
    }

    @NonNull
    List<SkuDetails> querySkuDetails(@NonNull String type,
                                     @NonNull List<String> productIds) throws IapException {
        final SkuDetailsRequest.Builder builder = SkuDetailsRequest.builder();
        builder.setProductIds(productIds);
        builder.setType(type);
        final SkuDetailsRequest request = builder.build();
        try {
            // Billing failures are converted by BillingErrorConverter, and an interrupt becomes
            // code 6.
            return billingClient.querySkuDetails(request);
        } catch (BillingException e) {
            throw BillingErrorConverter.convert(e);
        } catch (InterruptedException e) {
            throw new IapException(
                    IapResult.CODE_UNKNOWN_ERROR,
                    "InterruptedException occurred while querying for skus details.",
                    e);
        }
    }

    @NonNull
    SkuDetails getSkuDetails(@NonNull final String type,
                             @NonNull final String productId) throws IapException {
        // Only one ID is queried. An empty result, or no entry matching regardless of case, throws
        // code 4 as if the product were unregistered.
        List<SkuDetails> skuDetails = querySkuDetails(type, Collections.singletonList(productId));

        for (SkuDetails skuDetail : skuDetails) {
            if (productId.equalsIgnoreCase(skuDetail.getProductId())) {
                return skuDetail;
            }
        }
        throw new IapException(IapResult.CODE_PRODUCT_NOT_AVAILABLE,
                "\"" + productId + "\" is the unregistered " +
                "product ID.");
    }

    /**
     * 결제를 요청한다.
     *
     * @param productId        상품 아이디
     * @param priceAmountMicros 마이크로 단위로 표현된 가격
     * @param currencyCode     가게 국가를 나타내는 통화 코드. ISO 4217에 정의된 코드
     * @param userId           보내는 정보를 식별하기 위해 사용하는 사용자 고유 ID
     * @param developerPayload 개발자(게임 개발사)가 미리 입력한 Payload 데이터
     * @param extraMap         추가 정보
     * @return 결제 예약 정보 (일련번호, 식별자)
     * @throws IapException 전송 오류 발생시 예외 발생
     */
    @NonNull
    @WorkerThread
    IapReservation requestPayment(@NonNull final String productId,
                                  final long priceAmountMicros,
                                  @NonNull final String currencyCode,
                                  @NonNull final String userId,
                                  @NonNull final String developerPayload,
                                  @NonNull final Map<String, String> extraMap)
            throws IapException {
        // Register a payment
        MobillPaymentRequest.Builder builder = MobillPaymentRequest.builder();
        builder.setProductId(productId);
        // The price is sent as a float derived from micros, e.g. 1990000 micros becomes 1.99.
        builder.setPrice(microsToPrice(priceAmountMicros));
        builder.setCurrencyCode(currencyCode);
        builder.setUserId(userId);
        // The country is looked up again on every request, unlike the sandbox choice fixed in the
        // constructor.
        builder.setCountryCode(getCountryCode());
        builder.setDeveloperPayload(developerPayload);
        builder.setExtras(extraMap);

        try {
            MobillPaymentResult paymentResult = mobillApi.requestPayment(builder.build());
            // Retrieve paymentSeq and accessToken
            final String paymentSeq = paymentResult.getPaymentSeq();
            final String accessToken = paymentResult.getAccessToken();

            // Both values are needed later: paymentSeq goes into the purchase payload, and
            // registerPayment takes the access token. If either is empty the call fails with code
            // 5 and no reservation is returned.
            if (StringUtils.isNullOrEmpty(paymentSeq)) {
                throw new IapException(IapResult.CODE_DEVELOPER_ERROR, "Payment sequence " +
                        "cannot be null or empty.");
            }
            if (StringUtils.isNullOrEmpty(accessToken)) {
                throw new IapException(IapResult.CODE_DEVELOPER_ERROR, "Access token cannot be" +
                        " null or empty.");
            }

            // Build payment info
            final IapReservation.IapReservationBuilder reservationBuilder = IapReservation.builder();
            reservationBuilder.paymentSeq(paymentSeq);
            reservationBuilder.accessToken(accessToken);
            return reservationBuilder.build();
        } catch (MobillException e) {
            // Error while register a payment
            throw ErrorConverter.toIapException(e);
        }
    }

    /**
     * Launches a purchase flow.
     *
     * @param activity      Current activity
     * @param product       Product to purchase
     * @param paymentSeq    Payment sequence
     * @param userId        User ID
     * @throws IapException Thrown if an error occurs
     */
    void launchPurchaseFlow(final Activity activity,
                            final Purchase product,
                            final String paymentSeq,
                            final String userId) throws IapException {
        // The payload carries the app key, product type, payment sequence and user ID through the
        // billing flow. PreparePurchaseTask later reads the user ID back from it to find a
        // subscription's owner.
        final PurchasePayload payload = PayloadFactory.createReservedPayload(
                mobillApi.getAppKey(),
                product.getType(),
                paymentSeq,
                userId
        );

        try {
            final PurchaseFlowRequest.Builder builder = PurchaseFlowRequest.builder();
            builder.setProductId(product.getProductId());
            // An unsupported type throws IllegalArgumentException here, and the catch below does
            // not handle it.
            builder.setType(toBillingType(product.getType()));
            builder.setPayload(payload.getPayload());
            final PurchaseFlowRequest request = builder.build();
            billingClient.launchPurchaseFlow(activity, request);
        } catch (JSONException e) {
            // A JSONException while building the request is rethrown as code 5.
            throw new IapException(IapResult.CODE_DEVELOPER_ERROR, e.toString(), e);
        }
    }

    /**
     * Queries the purchases of the given billing type.  Should be called from the background
     * thread.
     *
     * @param type Billing type
     * @return Non-null list of purchases
     * @throws IapException Thrown if an error occurs
     */
    @WorkerThread
    @NonNull
    List<GooglePurchase> queryPurchases(@NonNull final String type)
            throws IapException {
        try {
            // Blocks, so call it from a worker thread. An interrupt becomes code 6.
            return billingClient.queryPurchases(type);
        } catch (BillingException e) {
            throw BillingErrorConverter.convert(e);
        } catch (InterruptedException e) {
            throw new IapException(
                    IapResult.CODE_UNKNOWN_ERROR,
                    "InterruptedException occurred while querying for purchases.",
                    e
            );
        }
    }

    /**
     * 구매 정보를 전송합니다.
     *
     * @param purchase 전송하고자 하는 구매 정보
     * @param userId   사용자 ID
     * @throws IapException 전송 오류 발생시 예외 발생
     */
    @WorkerThread
    @NonNull
    PurchaseResult reportPurchase(@NonNull final GooglePurchase purchase,
                                  @NonNull final String userId) throws IapException {
        final MobillPurchaseRequest.Builder builder = MobillPurchaseRequest.builder();
        builder.setProductId(purchase.getProductId());
        builder.setUserId(userId);
        builder.setPurchaseToken(purchase.getPurchaseToken());
        builder.setOrderId(purchase.getOrderId());
        final MobillPurchaseRequest request = builder.build();
        try {
            return ResultConverter.convert(this.mobillApi.reportPurchase(request));
        } catch (MobillException e) {
            throw ErrorConverter.toIapException(e);
        }
    }

    /**
     * Report the purchase for subscription item.
     *
     * @param purchase      Purchased item
     * @param price         Price of item
     * @param currencyCode  ISO 4217 currency code of item
     * @param userId        User ID
     * @return  Payment result
     * @throws IapException Thrown if an error occurs
     */
    @NonNull
    PurchaseResult reportSubscription(@NonNull final GooglePurchase purchase,
                                      final float price,
                                      @NonNull final String currencyCode,
                                      @NonNull final String userId) throws IapException {
        MobillSubscriptionRequest.Builder builder = MobillSubscriptionRequest.builder();
        builder.setProductId(purchase.getProductId());
        builder.setPurchaseToken(purchase.getPurchaseToken());
        builder.setOrderId(purchase.getOrderId());
        builder.setPrice(price);
        builder.setCurrencyCode(currencyCode);
        builder.setUserId(userId);
        // The country is resolved per call, as in requestPayment.
        builder.setCountryCode(getCountryCode());
        try {
            return ResultConverter.convert(mobillApi.reportSubscription(builder.build()));
        } catch (MobillException e) {
            throw ErrorConverter.toIapException(e);
        }
    }

    /**
     * Create a product from purchase and Sku's details.
     *
     * @param purchase      Purchase
     * @param skuDetails    Product's Sku details
     * @return  Product details
     */
    @NonNull
    static ProductDetails createProduct(@NonNull final Purchase purchase,
                                        @NonNull final SkuDetails skuDetails) {
        ProductDetails.Builder builder = new ProductDetails.Builder(purchase);
        builder.setProductId(skuDetails.getProductId());
        builder.setTitle(skuDetails.getTitle());
        builder.setPrice(skuDetails.getPrice());
        // Both the raw micros and the float derived from them are kept, so the exact amount
        // survives the float rounding.
        builder.setPriceValue(microsToPrice(skuDetails.getPriceAmountMicros()));
        builder.setPriceAmountMicros(skuDetails.getPriceAmountMicros());
        builder.setPriceCurrencyCode(skuDetails.getPriceCurrencyCode());
        builder.setDescription(skuDetails.getDescription());
        builder.setSubscriptionPeriod(skuDetails.getSubscriptionPeriod());
        builder.setIntroductoryPrice(skuDetails.getIntroductoryPrice());
        return builder.build();
    }

    static boolean isAutoRenewable(Purchase product) {
        return "AUTO_RENEWABLE".equalsIgnoreCase(product.getType());
    }

    /**
     * Dividing by one million to 6 places is exact for whole micros. Narrowing to float then keeps
     * only about 7 significant digits: 1990000 gives 1.99f, but 123456789000000 gives 123456792f.
     * Negative values keep their sign.
     */
    static float microsToPrice(final long microsValue) {
        return BigDecimal.valueOf(microsValue)
                .divide(BigDecimal.valueOf(1000000L), 6, RoundingMode.HALF_EVEN)
                .floatValue();
    }
}
