/*
 * All state is static and shared by every caller: the products loaded once with the class, the
 * unconsumed tokens and the paying switch. A flow checks its product through getProductInfo with
 * the same type string, so asking under the wrong one of "item" and "subscription" gives
 * unavailable. Callbacks run at once on the calling thread, and each token consumes once.
 */
package com.pridalio.stub;

import android.app.Activity;

import androidx.annotation.Nullable;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A plain stand-in of the OneStore app's purchase service (a billing service not rebuilt here),
 * with only the calls {@code OneStoreClient} makes. The store's product details come from
 * {@code iap-products.json}: subscription types are sold as "subscription", the others as "item".
 * It answers unpaid: a purchase flow ends canceled, with no purchase, unless a test's own call to
 * {@link #setPaying(boolean)} makes it pay; a paid flow returns a new purchase carrying the
 * developer payload it was given, unconsumed until {@link #consume(String)}.
 */
public final class OneStorePurchaseServiceStub {

  public static final int RESULT_OK = 0;
  public static final int RESULT_USER_CANCELED = 1;
  public static final int RESULT_ITEM_UNAVAILABLE = 2;
  public static final int RESULT_ITEM_NOT_OWNED = 3;

  private static final JSONArray products = loadProducts();
  private static final Set<String> unconsumed = ConcurrentHashMap.newKeySet();
  private static volatile boolean paying;

  private OneStorePurchaseServiceStub() { /* do nothing. */ }

  /**
   * For tests only: whether purchase flows pay.
   */
  public static void setPaying(boolean paying) {
    OneStorePurchaseServiceStub.paying = paying;
  }

  /**
   * The store app is taken as installed, up to date and logged in.
   */
  public static int connect() {
    return RESULT_OK;
  }

  /**
   * The store's details of the product of the given type, or null if it sells none.
   */
  @Nullable
  @SneakyThrows
  public static JSONObject getProductInfo(String type, String productId) {
    for (int i = 0; i < products.length(); i++) {
      final JSONObject product = products.getJSONObject(i);
      if (product.getString("productId").equals(productId)
          && typeOf(product).equals(type)) {
        final long micros = product.getLong("priceAmountMicros");
        final String currency = product.getString("priceCurrencyCode");
        return new JSONObject()
            .put("title", product.getString("title"))
            .put("description", product.getString("description"))
            .put("price", BigDecimal.valueOf(micros, 6).stripTrailingZeros()
                .toPlainString() + " " + currency)
            .put("priceAmountMicros", micros)
            .put("priceCurrencyCode", currency);
      }
    }
    return null;
  }

  /**
   * Runs the purchase flow of the product and gives its outcome to the callback.
   */
  @SneakyThrows
  public static void launchPurchaseFlow(Activity activity, String productId, String type,
      String developerPayload, PurchaseCallback callback) {
    if (getProductInfo(type, productId) == null) {
      callback.onPurchaseFinished(RESULT_ITEM_UNAVAILABLE, null);
    } else if (!paying) {
      callback.onPurchaseFinished(RESULT_USER_CANCELED, null);
    } else {
      final String token = UUID.randomUUID().toString();
      unconsumed.add(token);
      callback.onPurchaseFinished(RESULT_OK, new JSONObject()
          .put("orderId", "ORDER-" + token)
          .put("productId", productId)
          .put("purchaseToken", token)
          .put("purchaseTime", System.currentTimeMillis())
          .put("developerPayload", developerPayload));
    }
  }

  public static int consume(String purchaseToken) {
    return unconsumed.remove(purchaseToken) ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
  }

  @SneakyThrows
  private static String typeOf(JSONObject product) {
    return product.getString("productType").endsWith("AUTO_RENEWABLE")
        ? "subscription" : "item";
  }

  @SneakyThrows
  private static JSONArray loadProducts() {
    try (InputStream in =
          OneStorePurchaseServiceStub.class.getResourceAsStream("iap-products.json")) {
      return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8))
          .getJSONArray("products");
    }
  }

  /**
   * Gets the outcome of a purchase flow: a result code and, when paid, the purchase.
   */
  public interface PurchaseCallback {
    void onPurchaseFinished(int responseCode, @Nullable JSONObject purchase);
  }
}
