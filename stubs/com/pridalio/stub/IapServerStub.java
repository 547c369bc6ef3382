/*
 * Every request goes through one synchronized handler, so calls run one at a time; the app key is
 * the path segment after "apps", POST bodies are read as JSON, and GET queries as name=value
 * pairs. A client first reserves a payment, which gets a sequence number and an access token.
 * Reporting or verifying it with a purchase token turns it into a purchase, which can then be
 * listed, consumed once or given a status. Sequence numbers come from one counter shared by all
 * app keys, and subscriptions reported on their own draw from it too. Refused calls still answer
 * HTTP 200 with a nonzero resultCode, while an unknown call answers 404 with no body.
 */
package com.pridalio.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

/**
 * A plain stand-in of the IAP server (a billing service not rebuilt here), serving on 127.0.0.1
 * exactly the calls {@code MobillApi} makes, at {@code /v1/apps/<appKey>/stores/<storeCode>/<call>}.
 * Products come from {@code iap-products.json}; payments and purchases are kept in memory per app
 * key. Every answer is {@code {"header":{"isSuccessful","resultCode","resultMessage"},"result"}}.
 */
public final class IapServerStub {

  private static final long SUBSCRIPTION_MILLIS = 30L * 24 * 60 * 60 * 1000;
  private static final Set<String> CONSUMABLE_TYPES =
      Set.of("CONSUMABLE", "CONSUMABLE_AUTO_RENEWABLE");
  private static final Set<String> SUBSCRIPTION_TYPES =
      Set.of("AUTO_RENEWABLE", "CONSUMABLE_AUTO_RENEWABLE");

  private final HttpServer server;
  private final JSONArray products;
  private final Map<String, App> apps = new HashMap<>();
  private long lastPaymentSeq;

  private IapServerStub(HttpServer server, JSONArray products) {
    this.server = server;
    this.products = products;
  }

  /**
   * Starts the stand-in on an ephemeral port of 127.0.0.1.
   */
  @SneakyThrows
  public static IapServerStub start() {
    final JSONArray products;
    try (InputStream in = IapServerStub.class.getResourceAsStream("iap-products.json")) {
      products = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8))
          .getJSONArray("products");
    }
    final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    final IapServerStub stub = new IapServerStub(server, products);
    server.createContext("/v1/apps/", stub::handle);
    server.start();
    return stub;
  }

  /**
   * The base address, e.g. "http://127.0.0.1:PORT".
   */
  public String getAddress() {
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  public void stop() {
    server.stop(0);
  }

  private synchronized void handle(HttpExchange exchange) throws IOException {
    // "", "v1", "apps", appKey, "stores", storeCode, call
    final String[] parts = exchange.getRequestURI().getPath().split("/", 7);
    final App app = apps.computeIfAbsent(parts[3], key -> new App());
    int code = 0;
    String message = "Success.";
    Object result = null;
    try {
      final JSONObject in = "POST".equals(exchange.getRequestMethod())
          ? new JSONObject(new String(exchange.getRequestBody().readAllBytes(),
              StandardCharsets.UTF_8))
          : query(exchange.getRequestURI().getRawQuery());
      switch (parts[6]) {
        case "products":
          result = products(in.getBoolean("activeOnly"));
          break;
        case "payments/reserve":
          result = reserve(app, in);
          break;
        case "payments/register":
          register(app, in);
          break;
        case "purchases/report":
          result = reportPurchase(app, in);
          break;
        case "subscriptions/report":
          result = reportSubscription(app, in);
          break;
        case "purchases/active":
          result = purchases(app, in, IapServerStub::isActive);
          break;
        case "purchases/unconsumed":
          result = purchases(app, in, purchase -> isUnconsumed(app, purchase));
          break;
        case "purchases/consume":
          result = consume(app, in);
          break;
        case "purchases/verify":
          result = verify(app, in);
          break;
        case "purchases/status":
          changeStatus(app, in);
          break;
        default:
          exchange.sendResponseHeaders(404, -1);
          exchange.close();
          return;
      }
    } catch (Failure e) {
      code = e.code;
      message = e.getMessage();
    } catch (JSONException e) {
      code = 9;
      message = "Malformed request: " + e.getMessage();
    }
    final byte[] body;
    try {
      body = new JSONObject()
          .put("header", new JSONObject()
              .put("isSuccessful", code == 0)
              .put("resultCode", code)
              .put("resultMessage", message))
          .put("result", result)
          .toString()
          .getBytes(StandardCharsets.UTF_8);
    } catch (JSONException e) {
      throw new IOException(e);
    }
    exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
    exchange.sendResponseHeaders(200, body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }

  private JSONArray products(boolean activeOnly) throws JSONException {
    final JSONArray list = new JSONArray();
    for (int i = 0; i < products.length(); i++) {
      if (!activeOnly || products.getJSONObject(i).getBoolean("active")) {
        list.put(products.getJSONObject(i));
      }
    }
    return list;
  }

  private JSONObject product(String productId) throws JSONException, Failure {
    for (int i = 0; i < products.length(); i++) {
      if (products.getJSONObject(i).getString("productId").equals(productId)) {
        return products.getJSONObject(i);
      }
    }
    throw new Failure(1100, "Unknown product: " + productId);
  }

  private JSONObject reserve(App app, JSONObject in) throws JSONException, Failure {
    require(in, "productId", "price", "currencyCode", "userId");
    product(in.getString("productId"));
    in.put("paymentSeq", String.valueOf(++lastPaymentSeq));
    in.put("accessToken", UUID.randomUUID().toString());
    app.payments.add(in);
    return new JSONObject()
        .put("paymentSeq", in.getString("paymentSeq"))
        .put("accessToken", in.getString("accessToken"));
  }

  private void register(App app, JSONObject in) throws JSONException, Failure {
    require(in, "paymentSeq", "accessToken");
    for (JSONObject payment : app.payments) {
      if (payment.getString("paymentSeq").equals(in.getString("paymentSeq"))) {
        if (!payment.getString("accessToken").equals(in.getString("accessToken"))) {
          throw new Failure(1119, "Access token does not match the payment.");
        }
        return;
      }
    }
    throw new Failure(1106, "Unknown payment: " + in.getString("paymentSeq"));
  }

  private JSONObject reportPurchase(App app, JSONObject in) throws JSONException, Failure {
    require(in, "productId", "userId", "purchaseToken", "orderId");
    final JSONObject known = app.purchases.get(in.getString("purchaseToken"));
    if (known != null) {
      return known;
    }
    for (int i = app.payments.size() - 1; i >= 0; i--) {
      final JSONObject payment = app.payments.get(i);
      if (!payment.has("purchaseToken")
          && payment.getString("userId").equals(in.getString("userId"))
          && payment.getString("productId").equals(in.getString("productId"))) {
        payment.put("purchaseToken", in.getString("purchaseToken"));
        return addPurchase(app, payment.getString("paymentSeq"), in, payment.getDouble("price"),
            payment.getString("currencyCode"));
      }
    }
    throw new Failure(1106, "No reserved payment of " + in.getString("productId"));
  }

  private JSONObject reportSubscription(App app, JSONObject in) throws JSONException, Failure {
    require(in, "productId", "purchaseToken", "orderId", "price", "currencyCode", "userId");
    final JSONObject known = app.purchases.get(in.getString("purchaseToken"));
    if (known != null) {
      return known;
    }
    return addPurchase(app, String.valueOf(++lastPaymentSeq), in, in.getDouble("price"),
        in.getString("currencyCode"));
  }

  private JSONObject addPurchase(App app, String paymentSeq, JSONObject in, double price,
                                 String currencyCode) throws JSONException, Failure {
    final JSONObject purchase = new JSONObject()
        .put("paymentSeq", paymentSeq)
        .put("paymentId", in.getString("orderId"))
        .put("productId", in.getString("productId"))
        .put("productType", product(in.getString("productId")).getString("productType"))
        .put("userId", in.getString("userId"))
        .put("price", price)
        .put("priceCurrencyCode", currencyCode)
        .put("purchaseToken", in.getString("purchaseToken"))
        .put("purchaseTime", System.currentTimeMillis());
    app.purchases.put(in.getString("purchaseToken"), purchase);
    return purchase;
  }

  private static JSONArray purchases(App app, JSONObject in, Predicate<JSONObject> filter)
      throws Failure {
    require(in, "userId");
    final JSONArray list = new JSONArray();
    for (JSONObject purchase : app.purchases.values()) {
      if (purchase.optString("userId").equals(in.optString("userId")) && filter.test(purchase)) {
        list.put(purchase);
      }
    }
    return list;
  }

  private static boolean isActive(JSONObject purchase) {
    return SUBSCRIPTION_TYPES.contains(purchase.optString("productType"))
        && purchase.optLong("purchaseTime") + SUBSCRIPTION_MILLIS > System.currentTimeMillis();
  }

  private static boolean isUnconsumed(App app, JSONObject purchase) {
    return CONSUMABLE_TYPES.contains(purchase.optString("productType"))
        && !app.consumed.contains(purchase.optString("purchaseToken"));
  }

  private static JSONObject consume(App app, JSONObject in) throws JSONException, Failure {
    require(in, "paymentSeq", "purchaseToken");
    final JSONObject purchase = app.purchases.get(in.getString("purchaseToken"));
    if (purchase == null
        || !purchase.getString("paymentSeq").equals(in.getString("paymentSeq"))) {
      throw new Failure(1106, "Unknown purchase: " + in.getString("paymentSeq"));
    }
    if (!app.consumed.add(in.getString("purchaseToken"))) {
      throw new Failure(5024, "Purchase already consumed.");
    }
    return purchase;
  }

  private JSONObject verify(App app, JSONObject in) throws JSONException, Failure {
    require(in, "paymentSeq", "productId", "purchaseToken", "orderId");
    final JSONObject known = app.purchases.get(in.getString("purchaseToken"));
    if (known != null) {
      return known;
    }
    for (JSONObject payment : app.payments) {
      if (payment.getString("paymentSeq").equals(in.getString("paymentSeq"))
          && payment.getString("productId").equals(in.getString("productId"))
          && !payment.has("purchaseToken")) {
        payment.put("purchaseToken", in.getString("purchaseToken"));
        in.put("userId", payment.getString("userId"));
        return addPurchase(app, payment.getString("paymentSeq"), in, payment.getDouble("price"),
            payment.getString("currencyCode"));
      }
    }
    throw new Failure(1106, "No reserved payment " + in.getString("paymentSeq") + " of "
        + in.getString("productId"));
  }

  private static void changeStatus(App app, JSONObject in) throws JSONException, Failure {
    require(in, "paymentSeq", "status");
    for (JSONObject purchase : app.purchases.values()) {
      if (purchase.getString("paymentSeq").equals(in.getString("paymentSeq"))) {
        if (app.consumed.contains(purchase.getString("purchaseToken"))) {
          throw new Failure(5024, "Purchase already consumed.");
        }
        purchase.put("status", in.getString("status"));
        return;
      }
    }
    throw new Failure(1106, "Unknown purchase: " + in.getString("paymentSeq"));
  }

  private static JSONObject query(String rawQuery) throws JSONException {
    final JSONObject query = new JSONObject();
    if (rawQuery != null) {
      for (String pair : rawQuery.split("&")) {
        final String[] nameValue = pair.split("=", 2);
        query.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
            URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
      }
    }
    return query;
  }

  private static void require(JSONObject in, String... names) throws Failure {
    for (String name : names) {
      if (in.isNull(name)) {
        throw new Failure(9, "Missing field: " + name);
      }
    }
  }

  /** The payments and purchases of one app key. */
  private static final class App {
    /** Reserved payments, in order; a purchased one holds its purchaseToken. */
    final List<JSONObject> payments = new ArrayList<>();
    /** Purchases by purchase token. */
    final Map<String, JSONObject> purchases = new LinkedHashMap<>();
    /** Purchase tokens of consumed purchases. */
    final Set<String> consumed = new HashSet<>();
  }

  /** A refused call: the result code and message the server answers with. */
  private static final class Failure extends Exception {
    final int code;

    Failure(int code, String message) {
      super(message);
      this.code = code;
    }
  }
}
