/*
 * Robolectric tests that drive the Google Play path end to end through ToastIap against an
 * IapServerStub, with BillingClient.setPaying deciding whether the store completes a payment. They
 * then exercise the preparation, update and reprocessing tasks directly. Purchase results reach
 * the listener added in setUp and collect in updates, and the helpers buy, update and waitFor poll
 * them while idling the main looper. Work that waits on store or server answers runs on a worker
 * through onWorker while the test thread keeps the looper running. tearDown undoes the listener,
 * the paying flag, the server and the system property.
 */
package com.pridalio.android.iap.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.pridalio.android.UserIdProvider;
import com.pridalio.android.iap.ConsumePurchaseRequest;
import com.pridalio.android.iap.IapException;
import com.pridalio.android.iap.IapResult;
import com.pridalio.android.iap.IapService;
import com.pridalio.android.iap.ProductDetails;
import com.pridalio.android.iap.PurchaseRequest;
import com.pridalio.android.iap.PurchaseResult;
import com.pridalio.android.iap.TaskResult;
import com.pridalio.android.iap.ToastIap;
import com.pridalio.android.iap.ToastIapConfiguration;
import com.pridalio.android.iap.google.billing.api.BillingListener;
import com.pridalio.android.iap.google.billing.api.GooglePurchase;
import com.pridalio.android.iap.mobill.MobillApi;
import com.pridalio.stub.IapServerStub;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The jobs of the Google Play store through ToastIap, then the purchase rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class GoogleIapTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final Activity activity = Robolectric.buildActivity(Activity.class).get();
    /**
     * Copy-on-write, so the test thread can iterate over updates while new ones are appended.
     */
    private final List<TaskResult> updates = new CopyOnWriteArrayList<>();
    private final IapService.PurchaseListener listener = updates::addAll;
    /**
     * Payment seqs already returned by buy, so buying the same product again picks the newer
     * purchase.
     */
    private final Set<String> bought = new HashSet<>();
    private IapServerStub server;

    @Before
    public void setUp() {
        server = IapServerStub.start();
        // Points MobillApi at the stub through a system property, which tearDown clears again.
        System.setProperty(MobillApi.SERVER_PROPERTY, server.getAddress());
        ToastIap.addListener(listener);
    }

    @After
    public void tearDown() {
        ToastIap.removeListener(listener);
        // Resets the static paying flag, so a test that sets it cannot make the next test's
        // purchase succeed.
        BillingClient.setPaying(false);
        server.stop();
        System.clearProperty(MobillApi.SERVER_PROPERTY);
    }

    @Test
    public void initializeAgainSetsUpTheStoreAndRegistersTheUser() throws Exception {
        final PurchaseResult bought = buy("user-1", "gold_100");
        // Cleared, so that only updates caused by the next initialize count.
        updates.clear();

        initialize();

        // Passes when the earlier purchase, matched by payment seq, is reported again after
        // initialize.
        waitFor(() -> update(p -> p.getPaymentSeq().equals(bought.getPaymentSeq())) != null);
    }

    @Test
    public void productDetailsJoinTheServerAndTheStore() throws Exception {
        initialize();
        final AtomicReference<List<ProductDetails>> answer = new AtomicReference<>();

        ToastIap.queryProductDetails(activity, IapService.QueryRequest.productDetails(
                (result, details) -> answer.set(details)));

        waitFor(() -> answer.get() != null);
        // Three products come back. The first joins server fields, such as the product seq, with
        // store fields, such as title and price; a price of ₩1,200 gives 1200 × 1,000,000 =
        // 1200000000 micros.
        assertEquals(3, answer.get().size());
        final ProductDetails gold = answer.get().get(0);
        assertEquals("gold_100", gold.getProductId());
        assertEquals(1000001L, gold.getProductSeq());
        assertEquals("100 Gold", gold.getTitle());
        assertEquals("\u20a91,200", gold.getPrice());
        assertEquals(1200000000L, gold.getPriceAmountMicros());
    }

    @Test
    public void unpaidPurchaseEndsCanceled() throws Exception {
        // Paying is left false, so the store flow finishes without a purchase.
        UserIdProvider.setUserId(context, "user-3");
        initialize();

        ToastIap.reservePurchase(activity, PurchaseRequest.builder().productId("gold_100").build());

        // The outcome is an update with no purchase and the code CODE_USER_CANCELED.
        waitFor(() -> updates.stream().anyMatch(update -> update.getPurchase() == null
                && update.getResult().getCode() == IapResult.CODE_USER_CANCELED));
    }

    @Test
    public void paidPurchaseIsVerifiedAndConsumedOnTheStore() throws Exception {
        final PurchaseResult first = buy("user-3", "gold_100");
        assertEquals("user-3", first.getUserId());
        assertEquals("CONSUMABLE", first.getProductType());
        // The verified purchase carries the buying user, the product type and the price 1200.
        assertEquals(1200f, first.getPrice(), 0f);

        // Bought again only if the store consumed the first one.
        buy("user-3", "gold_100");
    }

    @Test
    public void purchasesAreTheUsersUnconsumedAndActiveOnes() throws Exception {
        final PurchaseResult pass = buy("user-4", "gem_pass_monthly");

        // Runs the unconsumed query first and then the active one; the pass must come back alone
        // from both.
        for (boolean active : new boolean[] {false, true}) {
            final AtomicReference<List<PurchaseResult>> answer = new AtomicReference<>();
            final IapService.PurchasesListener listener =
                    (result, purchases) -> answer.set(purchases);
            ToastIap.queryPurchases(activity, active
                    ? IapService.QueryRequest.activePurchases(listener)
                    : IapService.QueryRequest.unconsumedPurchases(listener));
            waitFor(() -> answer.get() != null);
            assertEquals(1, answer.get().size());
            assertEquals(pass.getPurchaseToken(), answer.get().get(0).getPurchaseToken());
        }
    }

    @Test
    public void consumedPurchaseIsRefusedTheSecondTime() throws Exception {
        final PurchaseResult gold = buy("user-5", "gold_100");
        final List<IapResult> answers = new CopyOnWriteArrayList<>();

        ToastIap.consumePurchase(activity, new ConsumePurchaseRequest(gold, answers::add));
        // Both consumes use the same purchase, and the answers are checked in send order, so the
        // second must see the effect of the first.
        ToastIap.consumePurchase(activity, new ConsumePurchaseRequest(gold, answers::add));

        waitFor(() -> answers.size() == 2);
        assertEquals(IapResult.CODE_SUCCESS, answers.get(0).getCode());
        assertEquals(IapResult.CODE_ALREADY_CONSUMED, answers.get(1).getCode());
    }

    @Test
    public void userChangeRegistersTheNewUser() throws Exception {
        final PurchaseResult gold = buy("user-6", "gold_100");
        UserIdProvider.setUserId(context, "user-6b");
        // Idled so the first user change is handled before updates are cleared.
        idle();
        updates.clear();

        UserIdProvider.setUserId(context, "user-6");

        // Switching back to user-6 reports the earlier gold purchase again.
        waitFor(() -> update(p -> p.getPaymentSeq().equals(gold.getPaymentSeq())) != null);
    }

    @Test
    public void preparationRefusesMissingUserUnknownProductsAndOtherOwners() throws Exception {
        final GoogleIapProductManager manager = manager();
        // Each refusal runs on a worker and must throw an IapException with the code shown: first
        // an empty user, then two product ids that preparation does not accept.
        assertCode(9, () -> new PreparePurchaseTask(manager, "gold_100", "").execute());
        assertCode(4, () -> new PreparePurchaseTask(manager, "old_bundle", "u").execute());
        assertCode(4, () -> new PreparePurchaseTask(manager, "no_such", "u").execute());

        BillingClient.setPaying(true);
        // With the store paying, user "owner" buys the subscription first. A preparation by
        // another user is then refused, while the owner's preparation succeeds and returns the
        // product titled Premium (monthly).
        onWorker(() -> new LaunchPurchaseFlowTask(activity, manager, "premium_monthly", "owner",
                "", Collections.emptyMap()).execute());
        assertCode(7, () -> new PreparePurchaseTask(manager, "premium_monthly", "other").execute());
        assertEquals("Premium (monthly)", onWorker(() -> new PreparePurchaseTask(manager,
                "premium_monthly", "owner").execute()).getTitle());
    }

    @Test
    public void failedBillingResponseSkipsThePurchases() throws Exception {
        final GooglePurchase purchase = new GooglePurchase("gold_100", "token", "order",
                PayloadFactory.createReservedPayload("app", "CONSUMABLE", "1", "u").getPayload(),
                null);

        // With the failing response code, the purchase list is not processed: one result comes
        // back, with CODE_UNKNOWN_ERROR.
        final List<TaskResult> results = new UpdatePurchasesTask(manager(), "u", 6,
                Collections.singletonList(purchase)).execute();

        assertEquals(1, results.size());
        assertEquals(IapResult.CODE_UNKNOWN_ERROR, results.get(0).getResult().getCode());
    }

    @Test
    public void reprocessingTriesReservedThenPurchaseThenDeveloperPayload() throws Exception {
        final GoogleIapProductManager manager = manager();
        // A payment is requested first, so the reserved payload carries a payment seq the server
        // knows.
        final String seq = onWorker(() -> manager.requestPayment("premium_monthly", 5500000000L,
                "KRW", "reserved", "", Collections.emptyMap())).getPaymentSeq();
        final String reserved = PayloadFactory.createReservedPayload("app", "AUTO_RENEWABLE", seq,
                "reserved").getPayload();
        final String flow = new NonReservedPurchasePayload("app", 1L, "KRW", "flow").getPayload();
        final String developer =
                new NonReservedPurchasePayload("app", 1L, "KRW", "dev").getPayload();

        // Order of precedence: a reserved payload wins, and a non-reserved payload beats the
        // developer payload. The developer payload is used when there is no payload, and a plain
        // string payload gives its own text as the user. With neither, the task's user "task" is
        // used.
        assertEquals("reserved", reprocessedUser(manager, reserved, developer));
        assertEquals("flow", reprocessedUser(manager, flow, developer));
        assertEquals("dev", reprocessedUser(manager, null, developer));
        assertEquals("plain", reprocessedUser(manager, "plain", null));
        assertEquals("task", reprocessedUser(manager, null, null));
    }

    private String reprocessedUser(final GoogleIapProductManager manager, final String payload,
                                   final String developerPayload) throws Exception {
        final GooglePurchase purchase = new GooglePurchase("premium_monthly",
                "token-" + payload + developerPayload, "order", payload, developerPayload);
        return onWorker(() -> new ReprocessPurchasesTask(manager, "subs", "task")
                .processPurchase(purchase)).getUserId();
    }

    private GoogleIapProductManager manager() throws Exception {
        final BillingListener ignored = (code, purchases) -> { };
        final GoogleIapProductManager manager =
                new GoogleIapProductManager(context, "app", null, ignored);
        // Idled so the setup callbacks posted to the main looper run before the manager is used.
        manager.initialize(result -> { });
        idle();
        return manager;
    }

    /**
     * Initializes ToastIap for GG, then buys the product as the user with the store paying.
     */
    private PurchaseResult buy(final String userId, final String productId) throws Exception {
        UserIdProvider.setUserId(context, userId);
        initialize();
        // Set after initialize and left on; tearDown turns it off.
        BillingClient.setPaying(true);
        ToastIap.reservePurchase(activity, PurchaseRequest.builder().productId(productId).build());
        // Skips purchases an earlier buy already returned, so a repeat buy of the same product
        // waits for the new one.
        final Predicate<PurchaseResult> fresh = purchase ->
                productId.equals(purchase.getProductId())
                        && !bought.contains(purchase.getPaymentSeq());
        waitFor(() -> update(fresh) != null);
        final PurchaseResult purchase = update(fresh);
        bought.add(purchase.getPaymentSeq());
        return purchase;
    }

    /**
     * @return the first purchase of the updates that matches, or null
     */
    private PurchaseResult update(final Predicate<PurchaseResult> match) {
        // Scans in arrival order and returns the earliest match.
        for (TaskResult update : updates) {
            final PurchaseResult purchase = update.getPurchase();
            if (purchase != null && match.test(purchase)) {
                return purchase;
            }
        }
        return null;
    }

    private void initialize() throws Exception {
        // Initializes with store code GG and app key app, then idles so setup finishes on the main
        // looper.
        ToastIap.initialize(ToastIapConfiguration.builder(context).appKey("app").storeCode("GG")
                .build());
        idle();
    }

    private static void assertCode(final int code, final Callable<?> task) {
        // The task runs on a worker and must fail with an IapException carrying the given code.
        assertEquals(code, assertThrows(IapException.class, () -> onWorker(task))
                .getResult().getCode());
    }

    /**
     * Runs the task on a worker thread, as the service does, while the main looper runs.
     */
    private static <T> T onWorker(final Callable<T> task) throws Exception {
        final FutureTask<T> future = new FutureTask<>(task);
        new Thread(future).start();
        // Waiting through waitFor keeps idling the main looper, so work the task posts there can
        // run instead of blocking.
        waitFor(future::isDone);
        try {
            return future.get();
        } catch (ExecutionException e) {
            // Unwraps the cause, so callers see the task's own exception, such as IapException.
            throw (Exception) e.getCause();
        }
    }

    private static void waitFor(final BooleanSupplier done) throws InterruptedException {
        // At most 1000 rounds of idle plus a 10 ms sleep, about 10 seconds, before the final
        // assertion fails.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    private static void idle() {
        // Runs every task that is due on the main looper's queue.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
