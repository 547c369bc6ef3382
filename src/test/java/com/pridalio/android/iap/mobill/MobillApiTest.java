/*
 * Tests MobillApi against a local IapServerStub. Each test starts the stub, points
 * MobillApi.SERVER_PROPERTY at it before building the api, and stops it afterwards. The tests
 * cover the product list, the full request, register, report and consume cycle of a reserved
 * payment, a reported subscription, and how server error codes turn into IapResult codes through
 * ErrorConverter. The last test changes that property after the api is built and expects the next
 * call to fail as if there were no network.
 */
package com.pridalio.android.iap.mobill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.pridalio.android.iap.IapResult;
import com.pridalio.android.iap.error.ErrorConverter;
import com.pridalio.stub.IapServerStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MobillApiTest {

  private IapServerStub server;
  private MobillApi api;

  @Before
  public void setUp() {
    server = IapServerStub.start();
    // Set before the api is built or called so that every request goes to the stub. tearDown
    // clears it so later tests never see a stopped server's address.
    System.setProperty(MobillApi.SERVER_PROPERTY, server.getAddress());
    api = new MobillApi.Builder().setAppKey("app-key").setPackageName("com.example")
        .setStoreCode("GG").setServiceZone(null).build();
  }

  @After
  public void tearDown() {
    server.stop();
    System.clearProperty(MobillApi.SERVER_PROPERTY);
  }

  @Test
  public void fetchProducts() throws Exception {
    // With false every product is listed, and with true only the active ones. The stub's data
    // gives 4 and 3.
    assertEquals(4, api.fetchProducts(false).size());
    final List<MobillProduct> active = api.fetchProducts(true);
    assertEquals(3, active.size());
    assertEquals("gold_100", active.get(0).getProductId());
    assertEquals(1000001L, active.get(0).getProductSeq());
    assertEquals("CONSUMABLE", active.get(0).getProductType());
  }

  @Test
  public void reservedPurchaseIsReportedAndConsumedOnce() throws Exception {
    final MobillPaymentResult payment = api.requestPayment(payment("gold_100", "user-1"));
    // Registering with the payment's own access token comes before the report. A wrong token is
    // refused with 1119 in failuresMapToIapResults.
    api.registerPayment(MobillRegisterPaymentRequest.builder()
        .setPaymentSeq(payment.getPaymentSeq()).setAccessToken(payment.getAccessToken()).build());
    final MobillPurchaseRequest report = MobillPurchaseRequest.builder().setProductId("gold_100")
        .setUserId("user-1").setPurchaseToken("token-1").setOrderId("order-1").build();
    final MobillPurchase purchase = api.reportPurchase(report);
    assertEquals(payment.getPaymentSeq(), purchase.getPaymentSeq());
    assertEquals("order-1", purchase.getPaymentId());
    assertEquals(1200f, purchase.getPrice(), 0f);
    assertEquals("KRW", purchase.getPriceCurrencyCode());
    // Reporting the same purchase a second time gives back the same paymentSeq instead of making a
    // new payment.
    assertEquals(purchase.getPaymentSeq(), api.reportPurchase(report).getPaymentSeq());

    assertEquals("token-1", api.fetchUnconsumedPurchases("user-1").get(0).getPurchaseToken());
    assertEquals("order-1", api.consumePurchase(payment.getPaymentSeq(), "token-1").getPaymentId());
    assertTrue(api.fetchUnconsumedPurchases("user-1").isEmpty());
    // A second consume of the same payment fails with server code 5024, which ErrorConverter maps
    // to CODE_ALREADY_CONSUMED.
    assertCodes(5024, IapResult.CODE_ALREADY_CONSUMED,
        () -> api.consumePurchase(payment.getPaymentSeq(), "token-1"));
  }

  @Test
  public void reportedSubscriptionIsActive() throws Exception {
    final MobillPurchase purchase = api.reportSubscription(MobillSubscriptionRequest.builder()
        .setProductId("premium_monthly").setPurchaseToken("sub-token").setOrderId("sub-order")
        .setPrice(5500f).setCurrencyCode("KRW").setUserId("user-1").setCountryCode("KR").build());
    final List<MobillPurchase> active = api.fetchPurchases("user-1");
    assertEquals(1, active.size());
    assertEquals(purchase.getPaymentSeq(), active.get(0).getPaymentSeq());
    assertEquals("AUTO_RENEWABLE", active.get(0).getProductType());
  }

  @Test
  public void failuresMapToIapResults() throws Exception {
    assertCodes(1100, IapResult.CODE_DEVELOPER_ERROR,
        () -> api.requestPayment(payment("no_such_product", "user-1")));
    // With a null user, payment() never calls setUserId, and the server answers code 9.
    assertCodes(9, IapResult.CODE_DEVELOPER_ERROR,
        () -> api.requestPayment(payment("gold_100", null)));
    assertCodes(1106, IapResult.CODE_INVALID_PURCHASE,
        () -> api.consumePurchase("no-such-payment", "no-such-token"));
    final MobillPaymentResult payment = api.requestPayment(payment("gold_100", "user-1"));
    assertCodes(1119, IapResult.CODE_INVALID_PURCHASE,
        () -> api.registerPayment(MobillRegisterPaymentRequest.builder()
            .setPaymentSeq(payment.getPaymentSeq()).setAccessToken("wrong").build()));

    final int closedPort;
    // Binding port 0 gets a free loopback port from the OS. Closing the socket right away leaves
    // nothing listening there, so connecting to it is refused.
    try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
      closedPort = socket.getLocalPort();
    }
    System.setProperty(MobillApi.SERVER_PROPERTY, "http://127.0.0.1:" + closedPort);
    // The refused connection comes back as a MobillException with code 1, which maps to
    // CODE_NO_NETWORK.
    assertCodes(1, IapResult.CODE_NO_NETWORK, () -> api.fetchProducts(false));
  }

  private static MobillPaymentRequest payment(String productId, String userId) {
    final MobillPaymentRequest.Builder builder = MobillPaymentRequest.builder()
        .setProductId(productId).setPrice(1200f).setCurrencyCode("KRW").setCountryCode("KR")
        .setDeveloperPayload("payload");
    // The null case leaves the request without any user ID, which is what the code-9 check above
    // needs.
    return userId == null ? builder.build() : builder.setUserId(userId).build();
  }

  /**
   * Checks both layers of one failure: the raw Mobill code carried in the exception, and the
   * IapResult code that ErrorConverter derives from it.
   */
  private static void assertCodes(int mobillCode, int iapCode, ThrowingRunnable call) {
    final MobillException e = assertThrows(MobillException.class, call);
    assertEquals(mobillCode, e.getResult().getCode());
    assertEquals(iapCode, ErrorConverter.toIapResult(e).getCode());
  }
}
