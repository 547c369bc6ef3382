/*
 * Combines two back ends for OneStore purchases. MobillApi handles the server-side product list,
 * reservations, verification, status and consumption records, and OneStorePurchaseServiceStub
 * handles connecting, product details, the purchase flow and store consumption. Server failures
 * arrive as MobillException and are rethrown as IapException through ErrorConverter, while store
 * response codes pass through OneStoreResult and ResultMapper. Every product list fetch also fills
 * a static map from product sequence to product ID, shared by all instances, which toProductId
 * reads later. The purchase flow's result is not returned but delivered to the
 * PurchaseUpdateListener given at construction.
 */
package com.pridalio.android.iap.onestore;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pridalio.android.ServiceZone;
import com.pridalio.android.iap.IapException;
import com.pridalio.android.iap.IapReservation;
import com.pridalio.android.iap.IapResult;
import com.pridalio.android.iap.ProductDetails;
import com.pridalio.android.iap.ProductDetailsConverter;
import com.pridalio.android.iap.Purchase;
import com.pridalio.android.iap.PurchaseResult;
import com.pridalio.android.iap.ResultConverter;
import com.pridalio.android.iap.error.ErrorConverter;
import com.pridalio.android.iap.mobill.MobillApi;
import com.pridalio.android.iap.mobill.MobillException;
import com.pridalio.android.iap.mobill.MobillPaymentRequest;
import com.pridalio.android.iap.mobill.MobillPaymentResult;
import com.pridalio.android.iap.mobill.MobillProduct;
import com.pridalio.android.iap.mobill.MobillPurchase;
import com.pridalio.android.iap.mobill.MobillPurchaseRequest;
import com.pridalio.android.iap.onestore.client.api.OneStoreResult;
import com.pridalio.android.iap.onestore.client.api.ProductInfo;
import com.pridalio.android.iap.onestore.client.api.PurchaseData;
import com.pridalio.android.iap.onestore.result.ResultMapper;
import com.pridalio.stub.OneStorePurchaseServiceStub;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The OneStore client: the IAP server through {@link MobillApi} (products, reservations,
 * verification, purchase status, purchase lists) and the OneStore purchase service (product
 * details, the purchase flow, consumption).
 */
class OneStoreClient {

    /**
     * Product IDs by product code (the decimal product sequence) of every product fetched.
     */
    private static final Map<String, String> productIds =
            Collections.synchronizedMap(new HashMap<>());

    /**
     * Built once per client with the store code ONESTORE, so every server path carries
     * /stores/ONESTORE/.
     */
    private final MobillApi mobillApi;

    private final PurchaseUpdateListener listener;

    /**
     * @param listener gets the store's answer to each purchase flow
     */
    OneStoreClient(@NonNull Context context, @NonNull String appKey,
                   @Nullable ServiceZone serviceZone, @NonNull PurchaseUpdateListener listener) {
        // The package name goes only to setPackageName, which stores nothing; a null zone becomes
        // ServiceZone.REAL inside MobillApi.
        mobillApi = new MobillApi.Builder()
                .setAppKey(appKey)
                .setPackageName(context.getPackageName())
                .setStoreCode("ONESTORE")
                .setServiceZone(serviceZone)
                .build();
        this.listener = listener;
    }

    static boolean isSupportedProductType(@Nullable String type) {
        // Case-insensitive and null-safe: consumable and AUTO_RENEWABLE pass, while
        // CONSUMABLE_AUTO_RENEWABLE or null return false.
        return "CONSUMABLE".equalsIgnoreCase(type) || "AUTO_RENEWABLE".equalsIgnoreCase(type);
    }

    /**
     * The store's product code of a product type: "subscription" or "item".
     */
    @NonNull
    static String toProductCode(@NonNull String productType) {
        // Every other type, e.g. CONSUMABLE or CONSUMABLE_AUTO_RENEWABLE, maps to item; the
        // literal is the receiver, so a null type also gives item.
        return "AUTO_RENEWABLE".equalsIgnoreCase(productType) ? "subscription" : "item";
    }

    /**
     * The product ID of a product code (a decimal product sequence) of a product fetched before.
     */
    @Nullable
    static String toProductId(@Nullable String productCode) {
        // Returns null for a null code or one never seen by getProducts in this process; entries
        // are never removed, so a product deleted on the server keeps its mapping.
        return productIds.get(productCode);
    }

    @NonNull
    static ProductDetails toProductDetails(@NonNull Purchase product, @NonNull ProductInfo info) {
        // The formatted price and currency come straight from the store, and the numeric price
        // value is derived from the micros via toPrice.
        return new ProductDetails.Builder(product)
                .setTitle(info.getTitle())
                .setDescription(info.getDescription())
                .setPrice(info.getPrice())
                .setPriceValue(toPrice(info.getPriceAmountMicros()))
                .setPriceAmountMicros(info.getPriceAmountMicros())
                .setPriceCurrencyCode(info.getPriceCurrencyCode())
                .build();
    }

    private static float toPrice(long priceAmountMicros) {
        // E.g. 1500000 micros give 1.5; dividing by the double 1e6 keeps the fraction before
        // narrowing to float.
        return (float) (priceAmountMicros / 1e6);
    }

    @NonNull
    String getAppKey() {
        return mobillApi.getAppKey();
    }

    /**
     * Connects to the store's purchase service.
     */
    @NonNull
    IapResult connect() {
        // The stub's integer response code goes through toIapResult, so success or failure is read
        // from the returned IapResult, not from an exception.
        return toIapResult(OneStorePurchaseServiceStub.connect());
    }

    @NonNull
    List<Purchase> getProducts(boolean activeOnly) throws IapException {
        final List<Purchase> products = new ArrayList<>();
        try {
            // One server call per invocation; nothing is cached except the sequence-to-ID map.
            for (MobillProduct product : mobillApi.fetchProducts(activeOnly)) {
                products.add(ProductDetailsConverter.convert(product));
                // Recorded while converting, so product codes learned here stay resolvable through
                // toProductId after the list is returned; a later fetch overwrites entries with
                // the same sequence.
                productIds.put(String.valueOf(product.getProductSeq()), product.getProductId());
            }
        } catch (MobillException e) {
            throw ErrorConverter.toIapException(e);
        }
        return products;
    }

    /**
     * The registered product of the ID, matched regardless of case; code 4 if there is none.
     */
    @NonNull
    Purchase queryProduct(@NonNull String productId, boolean activeOnly) throws IapException {
        // Fetches the full product list each time; the first case-insensitive match wins, and the
        // returned product keeps the server's spelling of its ID.
        for (Purchase product : getProducts(activeOnly)) {
            if (productId.equalsIgnoreCase(product.getProductId())) {
                return product;
            }
        }
        throw new IapException(IapResult.CODE_PRODUCT_NOT_AVAILABLE,
                "\"" + productId + "\" is the unregistered product ID.");
    }

    /**
     * The store's details of the product; code 4 if the store does not sell it.
     */
    @NonNull
    ProductInfo queryProductDetails(@NonNull String productCode, @NonNull String productId)
            throws IapException {
        final JSONObject info = OneStorePurchaseServiceStub.getProductInfo(productCode, productId);
        // A null from the stub means the store lacks the product, which becomes
        // CODE_PRODUCT_NOT_AVAILABLE rather than a null return.
        if (info == null) {
            throw new IapException(IapResult.CODE_PRODUCT_NOT_AVAILABLE,
                    "\"" + productId + "\" is not sold in the store.");
        }
        return new ProductInfo(info);
    }

    /**
     * The product joined with the store's details of it; code 4 if the store does not sell it.
     */
    @NonNull
    ProductDetails queryProductDetails(@NonNull Purchase product) throws IapException {
        // E.g. an AUTO_RENEWABLE product is looked up under the subscription code and a CONSUMABLE
        // one under item.
        return toProductDetails(product, queryProductDetails(
                toProductCode(product.getType()), product.getProductId()));
    }

    /**
     * Reserves a payment on the IAP server at the price the store shows for the product.
     */
    @NonNull
    IapReservation reservePurchase(@NonNull String productId, long productSeq,
                                   @NonNull String userId, @Nullable String developerPayload,
                                   @NonNull Map<String, String> extras) throws IapException {
        // Inactive products are still found here, and the price sent is the store's, not the
        // server's: e.g. 1200000000 micros becomes a price of 1200.0 in the store's currency.
        final ProductDetails details = queryProductDetails(queryProduct(productId, false));
        final MobillPaymentRequest.Builder builder = MobillPaymentRequest.builder();
        builder.setProductId(productId);
        builder.setPrice(toPrice(details.getPriceAmountMicros()));
        builder.setCurrencyCode(details.getPriceCurrencyCode());
        builder.setUserId(userId);
        builder.setDeveloperPayload(developerPayload);
        builder.setExtras(extras);
        try {
            // Runs only after the store details succeeded, so a product the store does not sell is
            // rejected before any reservation is made.
            final MobillPaymentResult payment = mobillApi.requestPayment(builder.build());
            return IapReservation.builder()
                    .paymentSeq(payment.getPaymentSeq())
                    .accessToken(payment.getAccessToken())
                    .build();
        } catch (MobillException e) {
            throw ErrorConverter.toIapException(e);
        }
    }

    /**
     * Opens the store's purchase flow with a reserved payload that binds the app, the user and
     * the reserved payment. The store's answer goes to the {@link PurchaseUpdateListener}.
     */
    void launchPurchaseFlow(@NonNull Activity activity, @NonNull Purchase product,
                            @NonNull String paymentSeq, @NonNull String userId)
            throws IapException {
        final String payload;
        try {
            // The payload ties the launch to the app key, product type, payment sequence and user;
            // failing to encode it is treated as a developer error before the store is touched.
            payload = PurchasePayloadFactory.createReservedPayload(
                    getAppKey(), product.getType(), paymentSeq, userId).encode();
        } catch (JSONException e) {
            throw new IapException(IapResult.CODE_DEVELOPER_ERROR, e.toString(), e);
        }
        // The product code comes from toProductCode, and the callback wraps the store's raw
        // purchase in PurchaseData, passing null through when the store gave none, so the listener
        // always receives the response code.
        OneStorePurchaseServiceStub.launchPurchaseFlow(activity, product.getProductId(),
                toProductCode(product.getType()), payload,
                (responseCode, purchase) -> listener.onPurchaseUpdated(responseCode,
                        purchase != null ? new PurchaseData(purchase) : null));
    }

    /**
     * Verifies the store purchase of the reserved payment on the IAP server.
     */
    @NonNull
    PurchaseResult verifyReservedPurchase(@NonNull PurchaseData purchase,
                                          @NonNull String paymentSeq) throws IapException {
        try {
            // Names the payment by its sequence and passes the store's product ID, token and order
            // ID for the server to match.
            return ResultConverter.convert(mobillApi.verifyPurchase(paymentSeq,
                    purchase.getProductId(), purchase.getPurchaseToken(), purchase.getOrderId()));
        } catch (MobillException e) {
            throw ErrorConverter.toIapException(e);
        }
    }

    /**
     * Verifies a store purchase without a reserved payload: the IAP server takes the user's
     * pending reservation of the product.
     */
    @NonNull
    PurchaseResult verifyNonReservedPurchase(@NonNull PurchaseData purchase,
                                             @Nullable String productId, @NonNull String userId)
            throws IapException {
        final MobillPurchaseRequest.Builder builder = MobillPurchaseRequest.builder();
        builder.setProductId(productId);
        builder.setUserId(userId);
        builder.setPurchaseToken(purchase.getPurchaseToken());
        builder.setOrderId(purchase.getOrderId());
        try {
            return ResultConverter.convert(mobillApi.reportPurchase(builder.build()));
        } catch (MobillException e) {
            throw ErrorConverter.toIapException(e);
        }
    }

    void changePurchaseStatus(@NonNull String paymentSeq, @NonNull String status)
            throws IapException {
        try {
            // A refusal, e.g. the server's code 5024 for an already consumed purchase, surfaces as
            // an IapException built by ErrorConverter.
            mobillApi.changePurchaseStatus(paymentSeq, status);
        } catch (MobillException e) {
            throw ErrorConverter.toIapException(e);
        }
    }

    /**
     * Consumes the purchase in the store.
     */
    void consumePurchase(@NonNull PurchaseData purchase) throws IapException {
        final IapResult result =
                toIapResult(OneStorePurchaseServiceStub.consume(purchase.getPurchaseToken()));
        if (result.isFailure()) {
            // A failed store result is rethrown, so this method never returns normally for a
            // purchase the store did not consume.
            throw new IapException(result);
        }
    }

    /**
     * The user's active (subscription) or unconsumed purchases on the IAP server.
     */
    @NonNull
    List<PurchaseResult> queryPurchases(@NonNull String userId, boolean active)
            throws IapException {
        final List<PurchaseResult> results = new ArrayList<>();
        try {
            // With active true this lists active subscriptions, and with false consumables not yet
            // consumed; an empty server list gives an empty result.
            for (MobillPurchase purchase : active ? mobillApi.fetchPurchases(userId)
                    : mobillApi.fetchUnconsumedPurchases(userId)) {
                results.add(ResultConverter.convert(purchase));
            }
        } catch (MobillException e) {
            throw ErrorConverter.toIapException(e);
        }
        return results;
    }

    /**
     * Marks the purchase consumed on the IAP server.
     */
    void consumePurchase(@NonNull PurchaseResult purchase) throws IapException {
        try {
            // Sends the payment sequence and purchase token; the server refuses a purchase already
            // consumed, and that refusal is rethrown as IapException.
            mobillApi.consumePurchase(purchase.getPaymentSeq(), purchase.getPurchaseToken());
        } catch (MobillException e) {
            throw ErrorConverter.toIapException(e);
        }
    }

    @NonNull
    private static IapResult toIapResult(int responseCode) {
        // Two steps: the raw code becomes a OneStoreResult, which ResultMapper turns into an
        // IapResult.
        return ResultMapper.toIapResult(OneStoreResult.fromResponseCode(responseCode));
    }

    /**
     * Receives the store's answer to a purchase flow.
     */
    interface PurchaseUpdateListener {
        void onPurchaseUpdated(int responseCode, @Nullable PurchaseData purchase);
    }

}
