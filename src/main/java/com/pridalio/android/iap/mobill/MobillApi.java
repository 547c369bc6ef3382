/*
 * Speaks to the IAP server over HTTP with JSON: each public method names a path, builds its body
 * or none, and hands a reader to call. call sends the request, checks the response header and lets
 * the reader turn the result into MobillProduct, MobillPaymentResult or MobillPurchase values.
 * Every failure surfaces as a MobillException, and the only mutable state is the sandbox flag
 * stamped into each POST body.
 */
package com.pridalio.android.iap.mobill;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pridalio.android.ServiceZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The client of the IAP server: products, payment reservation, purchase verification and
 * purchase lists, for one app key and store.
 *
 * <p>Every call goes to {@code <server>/v1/apps/<appKey>/stores/<storeCode>/<call>}, where the
 * server is the {@link #SERVER_PROPERTY} system property or else the address of the service zone.
 */
public class MobillApi {

  /**
   * The system property that overrides the server address, e.g. "http://127.0.0.1:8080".
   */
  public static final String SERVER_PROPERTY = "pridalio.iap.server";

  /**
   * Fixed at build time and URL-encoded into every request path; a null app key or store code is
   * not rejected here.
   */
  private final String appKey;
  private final String storeCode;
  private final ServiceZone serviceZone;
  /**
   * Defaults to false and is read by call on every POST, so toggling it affects only calls sent
   * afterwards.
   */
  private boolean sandbox;

  private MobillApi(Builder builder) {
    appKey = builder.appKey;
    storeCode = builder.storeCode;
    // A builder without a zone targets the real server, so setServiceZone(null) and never calling
    // it are equivalent.
    serviceZone = builder.serviceZone != null ? builder.serviceZone : ServiceZone.REAL;
  }

  public String getAppKey() {
    return appKey;
  }

  public String getStoreCode() {
    return storeCode;
  }

  @NonNull
  public ServiceZone getServiceZone() {
    return serviceZone;
  }

  /**
   * Marks the payments and purchases sent from now on as sandbox (test) ones.
   */
  public void setSandbox(boolean sandbox) {
    this.sandbox = sandbox;
  }

  /**
   * The registered products, or only the active ones.
   */
  @NonNull
  public List<MobillProduct> fetchProducts(boolean activeOnly) throws MobillException {
    // A GET, since the body is null; e.g. activeOnly true requests products?activeOnly=true, and
    // each element of the result array becomes a MobillProduct.
    return call("products?activeOnly=" + activeOnly, null,
        response -> list(response, MobillProduct::new));
  }

  /**
   * Reserves a payment.
   */
  @NonNull
  public MobillPaymentResult requestPayment(@NonNull MobillPaymentRequest request)
      throws MobillException {
    // The reader expects a result object holding paymentSeq and accessToken; if either is missing,
    // the JSONException becomes code 9999.
    return call("payments/reserve", request.fields,
        response -> new MobillPaymentResult(response.getJSONObject("result")));
  }

  /**
   * Registers a reserved payment; fails unless the access token is the reservation's.
   */
  public void registerPayment(@NonNull MobillRegisterPaymentRequest request)
      throws MobillException {
    // The reader ignores the response, so success means only that the header reported
    // isSuccessful.
    call("payments/register", request.fields, response -> null);
  }

  /**
   * Verifies the store purchase of the user's reserved payment.
   */
  @NonNull
  public MobillPurchase reportPurchase(@NonNull MobillPurchaseRequest request)
      throws MobillException {
    return call("purchases/report", request.fields, MobillApi::purchase);
  }

  /**
   * Verifies a store subscription purchase.
   */
  @NonNull
  public MobillPurchase reportSubscription(@NonNull MobillSubscriptionRequest request)
      throws MobillException {
    return call("subscriptions/report", request.fields, MobillApi::purchase);
  }

  /**
   * The user's active subscription purchases.
   */
  @NonNull
  public List<MobillPurchase> fetchPurchases(String userId) throws MobillException {
    // The user ID is URL-encoded into the query, so IDs with spaces or ampersands reach the server
    // intact.
    return call("purchases/active?userId=" + Uri.encode(userId), null,
        response -> list(response, MobillPurchase::new));
  }

  /**
   * The user's consumable purchases not yet consumed.
   */
  @NonNull
  public List<MobillPurchase> fetchUnconsumedPurchases(String userId) throws MobillException {
    return call("purchases/unconsumed?userId=" + Uri.encode(userId), null,
        response -> list(response, MobillPurchase::new));
  }

  /**
   * Marks a purchase consumed; the server refuses one already consumed (code 5024).
   */
  @NonNull
  public MobillPurchase consumePurchase(String paymentSeq, String purchaseToken)
      throws MobillException {
    final Map<String, Object> body = new HashMap<>();
    body.put("paymentSeq", paymentSeq);
    body.put("purchaseToken", purchaseToken);
    return call("purchases/consume", body, MobillApi::purchase);
  }

  /**
   * Verifies the store purchase of a reserved payment, found by its sequence.
   */
  @NonNull
  public MobillPurchase verifyPurchase(String paymentSeq, String productId, String purchaseToken,
                                       String orderId) throws MobillException {
    final Map<String, Object> body = new HashMap<>();
    body.put("paymentSeq", paymentSeq);
    body.put("productId", productId);
    body.put("purchaseToken", purchaseToken);
    body.put("orderId", orderId);
    // Unlike reportPurchase, the payment is named by paymentSeq rather than by user, and the
    // result is read as one MobillPurchase.
    return call("purchases/verify", body, MobillApi::purchase);
  }

  /**
   * Sets the status of a purchase, e.g. VERIFY_COMPLETED; the server refuses one already consumed
   * (code 5024).
   */
  public void changePurchaseStatus(String paymentSeq, String status) throws MobillException {
    final Map<String, Object> body = new HashMap<>();
    body.put("paymentSeq", paymentSeq);
    body.put("status", status);
    // Success yields no value; a refused change arrives as a MobillException carrying the server's
    // code.
    call("purchases/status", body, response -> null);
  }

  /**
   * Sends one call (a POST of the body with the sandbox flag, or a GET without a body) and reads
   * the result from a successful response.
   */
  private <T> T call(String path, @Nullable Map<String, Object> body, Reader<T> reader)
      throws MobillException {
    // The property is read on every call, so setting it at runtime redirects all later calls;
    // without it, the zone picks the server.
    final String server = System.getProperty(SERVER_PROPERTY, serviceZone == ServiceZone.REAL
        ? "https://api-iap.pridalio.com" : "https://alpha-api-iap.pridalio.com");
    try {
      // E.g. app key abc, store ONESTORE and path payments/reserve give
      // <server>/v1/apps/abc/stores/ONESTORE/payments/reserve; the path's own query string is
      // appended as the caller built it.
      final URL url = new URL(server + "/v1/apps/" + Uri.encode(appKey) + "/stores/"
          + Uri.encode(storeCode) + "/" + path);
      final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
      try {
        // Without a body the connection keeps HttpURLConnection's default method, GET, and sends
        // nothing.
        if (body != null) {
          final JSONObject json = new JSONObject(body);
          // Put after the caller's fields, so the flag always reflects this client's sandbox
          // setting even if a field named sandbox was supplied.
          json.put("sandbox", sandbox);
          connection.setRequestMethod("POST");
          connection.setDoOutput(true);
          connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
          try (OutputStream out = connection.getOutputStream()) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
          }
        }
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // For an HTTP error status getInputStream throws an IOException, so such responses end as
        // code 1 and their body is never parsed.
        try (InputStream in = connection.getInputStream()) {
          final byte[] buffer = new byte[8192];
          for (int n; (n = in.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, n);
          }
        }
        // The whole body is buffered before parsing; a body that is not a JSON object, or lacks
        // header or isSuccessful, throws JSONException and becomes code 9999.
        final JSONObject response = new JSONObject(bytes.toString("UTF-8"));
        final JSONObject header = response.getJSONObject("header");
        if (!header.getBoolean("isSuccessful")) {
          // A missing resultCode turns into a JSONException (code 9999), while a missing
          // resultMessage yields an empty message.
          throw new MobillException(header.getInt("resultCode"),
              header.optString("resultMessage"));
        }
        // The reader runs only after the header check, and its JSONException is mapped the same
        // way as a bad header.
        return reader.read(response);
      } finally {
        connection.disconnect();
      }
    } catch (IOException e) {
      // Connection and read failures, including HTTP error statuses, become code 1 with the
      // exception text as message.
      throw new MobillException(1, e.toString(), e);
    } catch (JSONException e) {
      throw new MobillException(9999, e.toString(), e);
    }
  }

  private static MobillPurchase purchase(JSONObject response) throws JSONException {
    return new MobillPurchase(response.getJSONObject("result"));
  }

  /**
   * An empty result array gives an empty list; one malformed element fails the whole call with
   * code 9999.
   */
  private static <T> List<T> list(JSONObject response, Reader<T> item) throws JSONException {
    final JSONArray array = response.getJSONArray("result");
    final List<T> items = new ArrayList<>();
    for (int i = 0; i < array.length(); i++) {
      items.add(item.read(array.getJSONObject(i)));
    }
    return items;
  }

  /**
   * Reads a value out of JSON.
   */
  private interface Reader<T> {
    /**
     * Unlike java.util.function.Function, it may throw JSONException, which lets call catch parse
     * errors of every reader in one place.
     */
    T read(JSONObject json) throws JSONException;
  }

  /**
   * Builds a {@link MobillApi}.
   */
  public static class Builder {

    private String appKey;
    private String storeCode;
    private ServiceZone serviceZone;

    public Builder setAppKey(String appKey) {
      this.appKey = appKey;
      return this;
    }

    /**
     * Accepted for the app's identity; the server knows the app by its app key alone.
     */
    public Builder setPackageName(String packageName) {
      return this;
    }

    public Builder setStoreCode(String storeCode) {
      this.storeCode = storeCode;
      return this;
    }

    /**
     * The zone whose server the calls go to; null means {@link ServiceZone#REAL}.
     */
    public Builder setServiceZone(@Nullable ServiceZone serviceZone) {
      this.serviceZone = serviceZone;
      return this;
    }

    public MobillApi build() {
      return new MobillApi(this);
    }
  }
}
