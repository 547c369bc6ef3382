/*
 * Tests the ONE store purchase path. ToastIap is initialized with store code ONESTORE against a
 * local IapServerStub, and a listener collects the purchase updates. The calls are driven through
 * ToastIap, through an OneStoreIapService built directly, or through UpdatePurchaseTask run on an
 * OneStoreClient. Purchase flows end canceled unless a test turns on the stub's static paying
 * switch, and tearDown turns it off again so it never leaks into the next test. Every wait goes
 * through await, which idles the main looper until a condition holds. FakeClient replaces the
 * verify, status-change and store-consume steps so a test can see how the task reacts when they
 * fail.
 */
package com.pridalio.android.iap.onestore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.pridalio.android.ServiceZone;
import com.pridalio.android.UserIdProvider;
import com.pridalio.android.iap.ConsumePurchaseRequest;
import com.pridalio.android.iap.IapException;
import com.pridalio.android.iap.IapResult;
import com.pridalio.android.iap.IapService;
import com.pridalio.android.iap.IapService.QueryRequest;
import com.pridalio.android.iap.ProductDetails;
import com.pridalio.android.iap.PurchaseRequest;
import com.pridalio.android.iap.PurchaseResult;
import com.pridalio.android.iap.TaskResult;
import com.pridalio.android.iap.ToastIap;
import com.pridalio.android.iap.ToastIapConfiguration;
import com.pridalio.android.iap.mobill.MobillApi;
import com.pridalio.android.iap.onestore.client.api.PurchaseData;
import com.pridalio.stub.IapServerStub;
import com.pridalio.stub.OneStorePurchaseServiceStub;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class OneStoreIapServiceTest {

    private static final String APP_KEY = "app-key";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * A thread-safe list, because purchase() reads its size while waiting for the listener to
     * append.
     */
    private final List<TaskResult> updates = new CopyOnWriteArrayList<>();
    /**
     * Adds every batch of TaskResults that ToastIap reports. purchase() picks out the first entry
     * added after its reservation.
     */
    private final IapService.PurchaseListener listener = updates::addAll;
    private Activity activity;
    private IapServerStub server;

    @Before
    public void setUp() {
        server = IapServerStub.start();
        System.setProperty(MobillApi.SERVER_PROPERTY, server.getAddress());
        activity = Robolectric.buildActivity(Activity.class).get();
        // Set before initialize. The paid purchase test expects user-1 on its results.
        UserIdProvider.setUserId(context, "user-1");
        ToastIap.initialize(configuration());
        ToastIap.addListener(listener);
    }

    @After
    public void tearDown() {
        ToastIap.removeListener(listener);
        // The paying switch is static, so it is reset here or a paid test would make the next
        // test's purchases succeed.
        OneStorePurchaseServiceStub.setPaying(false);
        server.stop();
        System.clearProperty(MobillApi.SERVER_PROPERTY);
    }

    @Test
    public void initializeMakesTheOneStoreServiceForTheUser() throws Exception {
        // A second initialize with the same configuration must still leave a working service. The
        // query after it succeeds and finds nothing before any purchase.
        ToastIap.initialize(configuration());

        final List<PurchaseResult> purchases = queryPurchases(false);
        assertTrue(purchases.isEmpty());
    }

    @Test
    public void productDetailsJoinTheStoreDetails() throws Exception {
        final AtomicReference<IapResult> result = new AtomicReference<>();
        final List<ProductDetails> details = new ArrayList<>();
        ToastIap.queryProductDetails(activity, QueryRequest.productDetails((r, list) -> {
            details.addAll(list);
            result.set(r);
        }));
        await(() -> result.get() != null);

        assertEquals(0, result.get().getCode());
        // Each detail joins server fields (productSeq, type) with store fields (title, price,
        // micros). For example, 1200 KRW gives 1200 × 1,000,000 = 1,200,000,000 micros.
        assertEquals(2, details.size());
        final ProductDetails gold = details.get(0);
        assertEquals("gold_100", gold.getProductId());
        assertEquals(1000001L, gold.getProductSeq());
        assertEquals("CONSUMABLE", gold.getType());
        assertEquals("100 Gold", gold.getTitle());
        assertEquals("1200 KRW", gold.getPrice());
        assertEquals(1200000000L, gold.getPriceAmountMicros());
        assertEquals("premium_monthly", details.get(1).getProductId());
    }

    @Test
    public void unpaidPurchaseEndsCanceled() throws Exception {
        // Paying is off, so the store flow ends canceled and no purchase is made.
        final TaskResult result = purchase("gold_100");

        assertEquals(IapResult.CODE_USER_CANCELED, result.getResult().getCode());
        assertNull(result.getPurchase());
    }

    @Test
    public void paidPurchaseIsVerifiedAndConsumedInTheStore() throws Exception {
        OneStorePurchaseServiceStub.setPaying(true);

        final TaskResult result = purchase("gold_100");

        assertEquals(0, result.getResult().getCode());
        final PurchaseResult purchase = result.getPurchase();
        assertEquals("gold_100", purchase.getProductId());
        assertEquals("user-1", purchase.getUserId());
        assertEquals(1200f, purchase.getPrice(), 0f);
        // Consuming the token again in the store answers ITEM_NOT_OWNED, which shows that the task
        // already consumed this consumable there.
        assertEquals(OneStorePurchaseServiceStub.RESULT_ITEM_NOT_OWNED,
                OneStorePurchaseServiceStub.consume(purchase.getPurchaseToken()));
    }

    @Test
    public void purchaseWithoutReservedPayloadTakesTheUsersPendingReservation() throws Exception {
        // Unpaid, so this only leaves a pending reservation for user-1 on the server.
        purchase("gold_100");
        // There is no developerPayload, so the task has to find the reservation through the user.
        final PurchaseData purchase = new PurchaseData(new JSONObject()
                .put("productId", "gold_100")
                .put("orderId", "order-1")
                .put("purchaseToken", "token-1"));

        // A store response code of 0 means the store reported success, so the task goes on to
        // verify the purchase.
        final PurchaseResult result =
                new UpdatePurchaseTask(client(APP_KEY), "user-1", 0, purchase).execute();

        assertEquals("gold_100", result.getProductId());
        assertEquals("user-1", result.getUserId());
        // Afterwards there is one unconsumed purchase, which is the completed reservation.
        assertEquals(1, queryPurchases(false).size());
    }

    @Test
    public void purchasesAreTheUnconsumedOrTheActiveOnes() throws Exception {
        OneStorePurchaseServiceStub.setPaying(true);
        purchase("gold_100");
        purchase("premium_monthly");

        // false asks for unconsumed purchases, which is only the consumable. true, below, asks for
        // active ones, which is only the subscription.
        final List<PurchaseResult> unconsumed = queryPurchases(false);
        assertEquals(1, unconsumed.size());
        assertEquals("gold_100", unconsumed.get(0).getProductId());
        final List<PurchaseResult> active = queryPurchases(true);
        assertEquals(1, active.size());
        assertEquals("premium_monthly", active.get(0).getProductId());
    }

    @Test
    public void consumeMarksThePurchaseConsumedOnce() throws Exception {
        OneStorePurchaseServiceStub.setPaying(true);
        final PurchaseResult purchase = purchase("gold_100").getPurchase();

        // The first consume gives 0. The second gives CODE_ALREADY_CONSUMED instead of succeeding
        // again.
        assertEquals(0, consume(purchase));
        assertEquals(IapResult.CODE_ALREADY_CONSUMED, consume(purchase));
        assertTrue(queryPurchases(false).isEmpty());
    }

    @Test
    public void builderMakesAWorkingService() throws Exception {
        final List<TaskResult> results = new CopyOnWriteArrayList<>();
        // Built apart from ToastIap, with its own list of results.
        final IapService service = new OneStoreIapService.Builder(context)
                .setAppKey(APP_KEY)
                .setListener(results::addAll)
                .build();
        final AtomicReference<IapResult> setup = new AtomicReference<>();
        service.startSetup(setup::set);
        // The user is set after setup has started, and the reservation below runs for user-2.
        service.setUserId("user-2");
        final AtomicReference<List<ProductDetails>> details = new AtomicReference<>();
        service.queryProductDetails(activity,
                QueryRequest.productDetails((result, list) -> details.set(list)));
        service.reservePurchase(activity, PurchaseRequest.builder().productId("gold_100").build());
        // Waits for both the product details and the canceled purchase result before dispose, so
        // neither answer is lost.
        await(() -> details.get() != null && !results.isEmpty());
        service.dispose();

        assertEquals(0, setup.get().getCode());
        assertEquals(2, details.get().size());
        assertEquals(IapResult.CODE_USER_CANCELED, results.get(0).getResult().getCode());
    }

    @Test
    public void failedStoreResponseCodeIsMapped() {
        final OneStoreClient client = client(APP_KEY);

        // 4: not logged in to the store; 99: a code the store does not name.
        assertEquals(IapResult.CODE_ONESTORE_NOT_LOGGED_IN,
                code(() -> new UpdatePurchaseTask(client, "user-1", 4, null).execute()));
        assertEquals(IapResult.CODE_UNKNOWN_ERROR,
                code(() -> new UpdatePurchaseTask(client, "user-1", 99, null).execute()));
    }

    @Test
    public void reservedPayloadOfAnotherAppOrUserIsRefused() throws Exception {
        final PurchaseData purchase = reservedPurchase();

        final OneStoreClient otherApp = client("other-app");
        // The payload reserves the purchase for user-1 of APP_KEY. Both a different user and a
        // client of a different app key fail with code 6.
        assertEquals(6, code(() -> new UpdatePurchaseTask(client(APP_KEY), "user-2", 0, purchase)
                .execute()));
        assertEquals(6, code(() -> new UpdatePurchaseTask(otherApp, "user-1", 0, purchase)
                .execute()));
    }

    @Test
    public void refundedOrAlreadyConsumedPurchasesAreConsumedInTheStore() throws Exception {
        final PurchaseData purchase = reservedPurchase();

        final FakeClient refunded = new FakeClient(context);
        // When verification says the purchase was refunded, the task fails, yet it still consumes
        // the purchase in the store.
        refunded.verifyFailure = new IapException(IapResult.CODE_ALREADY_REFUNDED, "Refunded.");
        assertEquals(IapResult.CODE_ALREADY_REFUNDED,
                code(() -> new UpdatePurchaseTask(refunded, "user-1", 0, purchase).execute()));
        assertTrue(refunded.consumed);

        final FakeClient invalid = new FakeClient(context);
        // When verification says the purchase is invalid, the task fails and the store purchase is
        // left alone.
        invalid.verifyFailure = new IapException(IapResult.CODE_INVALID_PURCHASE, "Invalid.");
        assertEquals(IapResult.CODE_INVALID_PURCHASE,
                code(() -> new UpdatePurchaseTask(invalid, "user-1", 0, purchase).execute()));
        assertFalse(invalid.consumed);

        final FakeClient consumedOnServer = new FakeClient(context);
        // When the server status change says the purchase is already consumed, the task still
        // succeeds. It returns payment "7" from the payload and consumes in the store.
        consumedOnServer.statusFailure =
                new IapException(IapResult.CODE_ALREADY_CONSUMED, "Consumed.");
        assertEquals("7", new UpdatePurchaseTask(consumedOnServer, "user-1", 0, purchase)
                .execute().getPaymentSeq());
        assertTrue(consumedOnServer.consumed);
    }

    private ToastIapConfiguration configuration() {
        return ToastIapConfiguration.builder(context).appKey(APP_KEY).storeCode("ONESTORE")
                .build();
    }

    private OneStoreClient client(String appKey) {
        // A client with a callback that does nothing, used to run UpdatePurchaseTask directly.
        return new OneStoreClient(context, appKey, ServiceZone.REAL, (code, purchase) -> { });
    }

    /**
     * A store purchase whose payload reserves payment 7 of gold_100 for user-1 of APP_KEY.
     */
    private static PurchaseData reservedPurchase() throws Exception {
        return new PurchaseData(new JSONObject()
                .put("productId", "gold_100")
                .put("purchaseToken", "token-1")
                .put("developerPayload", PurchasePayloadFactory.createReservedPayload(
                        APP_KEY, "CONSUMABLE", "7", "user-1").encode()));
    }

    private TaskResult purchase(String productId) throws Exception {
        // Index of the first result this reservation will add, since earlier results stay in
        // updates.
        final int before = updates.size();
        ToastIap.reservePurchase(activity,
                PurchaseRequest.builder().productId(productId).developerPayload("payload").build());
        await(() -> updates.size() > before);
        return updates.get(before);
    }

    private List<PurchaseResult> queryPurchases(boolean active) throws Exception {
        final AtomicReference<IapResult> result = new AtomicReference<>();
        final List<PurchaseResult> purchases = new ArrayList<>();
        final IapService.PurchasesListener listener = (r, list) -> {
            purchases.addAll(list);
            result.set(r);
        };
        // true asks for active purchases and false for unconsumed ones, both through the same
        // listener.
        ToastIap.queryPurchases(activity, active ? QueryRequest.activePurchases(listener)
                : QueryRequest.unconsumedPurchases(listener));
        await(() -> result.get() != null);
        // Any failed query fails the calling test here, so callers only see successful lists.
        assertEquals(0, result.get().getCode());
        return purchases;
    }

    private int consume(PurchaseResult purchase) throws Exception {
        final AtomicReference<IapResult> result = new AtomicReference<>();
        ToastIap.consumePurchase(activity, new ConsumePurchaseRequest(purchase, result::set));
        await(() -> result.get() != null);
        return result.get().getCode();
    }

    /**
     * Polls done, idling the main looper each round so posted answers run, and sleeping 10 ms
     * between rounds. It fails after 10,000 ms.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        final long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private static int code(ThrowingRunnable task) {
        // Gives the IapResult code carried by the IapException the task must throw.
        return assertThrows(IapException.class, task).getResult().getCode();
    }

    /**
     * A client whose server verification and status change fail as a test sets, and that records
     * store consumption.
     */
    private static class FakeClient extends OneStoreClient {
        /**
         * When null, verification passes with the fixed purchase below.
         */
        IapException verifyFailure;
        /**
         * When null, the status change succeeds.
         */
        IapException statusFailure;
        /**
         * Set once the task asks the store to consume, so a test can tell whether that happened.
         */
        boolean consumed;

        FakeClient(Context context) {
            super(context, APP_KEY, ServiceZone.REAL, (code, purchase) -> { });
        }

        @Override
        PurchaseResult verifyReservedPurchase(PurchaseData purchase, String paymentSeq)
                throws IapException {
            if (verifyFailure != null) {
                throw verifyFailure;
            }
            // A fixed purchase: order-1, user-1, 1200 KRW. paymentSeq is the one taken from the
            // payload, which is "7" for reservedPurchase().
            return new PurchaseResult(paymentSeq, "order-1", purchase.getProductId(),
                    "CONSUMABLE", "user-1", 1200f, "KRW", purchase.getPurchaseToken(), 0L);
        }

        @Override
        void changePurchaseStatus(String paymentSeq, String status) throws IapException {
            if (statusFailure != null) {
                throw statusFailure;
            }
        }

        @Override
        void consumePurchase(PurchaseData purchase) {
            consumed = true;
        }
    }
}
