/*
 * Runs the in-app purchase jobs of one user against IapServerStub, first with store code GG and
 * then with ONESTORE, and prints every answer a listener gets. run starts the server, registers
 * one purchase listener for both stores, and calls runJobs once per store code. runJobs sends each
 * request and then calls waitFor, which pumps the main looper until that listener's name appears
 * in received. receive is the one sink for all callbacks: it prints the answer and records the
 * listener name, and waitFor takes away one recorded name for each answer it waits for.
 */
package com.pridalio.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.pridalio.android.UserIdProvider;
import com.pridalio.android.iap.ConsumePurchaseRequest;
import com.pridalio.android.iap.IapResult;
import com.pridalio.android.iap.IapService;
import com.pridalio.android.iap.PurchaseRequest;
import com.pridalio.android.iap.PurchaseResult;
import com.pridalio.android.iap.TaskResult;
import com.pridalio.android.iap.ToastIap;
import com.pridalio.android.iap.ToastIapConfiguration;
import com.pridalio.android.iap.mobill.MobillApi;
import com.pridalio.stub.IapServerStub;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * An example app of the library, not a test: for the store codes GG and ONESTORE it runs the jobs
 * through ToastIap against the IAP server stand-in and the store stand-ins, and prints what each
 * listener receives. Robolectric is its Android host, so the JUnit runner starts it:
 * {@code mvn -B -q test -Dtest=IapExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class IapExample {

  private final Context context = RuntimeEnvironment.getApplication();
  /**
   * Robolectric's setup drives the activity through its start-up lifecycle, so the requests below
   * get a started activity.
   */
  private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
  /**
   * Holds the names of listeners that answered and have not yet been waited for. It is a
   * copy-on-write list, so adds and removes can come from different threads without locking.
   */
  private final List<String> received = new CopyOnWriteArrayList<>();

  @Test
  public void run() throws InterruptedException {
    final IapServerStub server = IapServerStub.start();
    // The property is set before any ToastIap call, so it is in place for everything that runs
    // after it.
    System.setProperty(MobillApi.SERVER_PROPERTY, server.getAddress());
    System.out.println("IAP server stand-in: " + server.getAddress());
    // Registered once, before the store loop, so it gets the purchase updates of both stores.
    // getPurchase() is null for a failed task and prints as "null".
    ToastIap.addListener(results -> {
      for (TaskResult result : results) {
        receive("PurchaseListener", text(result.getResult()) + " " + result.getPurchase());
      }
    });
    try {
      for (String storeCode : new String[] {"GG", "ONESTORE"}) {
        runJobs(storeCode);
      }
    } finally {
      // Stopped in finally so the server also ends when a job throws.
      server.stop();
    }
  }

  private void runJobs(final String storeCode) throws InterruptedException {
    System.out.println("\n== " + storeCode);
    ToastIap.initialize(ToastIapConfiguration.builder(context).appKey("example-app")
        .storeCode(storeCode).build());
    UserIdProvider.setUserId(context, "example-user");
    System.out.println("initialize, user ID example-user");
    // Setup and the user's registration may hand earlier purchases to the purchase listener.
    waitFor(null, 100);
    // received.remove(null) never finds an entry, so the wait above always spends all 100 tries.
    // Clearing afterwards drops answers that came from setup, so they cannot end the waits below
    // early.
    received.clear();

    ToastIap.queryProductDetails(activity, IapService.QueryRequest.productDetails(
        (result, details) -> receive("ProductDetailsListener", text(result) + " " + details)));
    waitFor("ProductDetailsListener", 1000);

    ToastIap.reservePurchase(activity, PurchaseRequest.builder().productId("gold_100").build());
    waitFor("PurchaseListener", 1000);

    final AtomicReference<List<PurchaseResult>> unconsumed = new AtomicReference<>();
    ToastIap.queryPurchases(activity, IapService.QueryRequest.unconsumedPurchases(
        (result, purchases) -> {
          unconsumed.set(purchases);
          receive("PurchasesListener (unconsumed)", text(result) + " " + purchases);
        }));
    waitFor("PurchasesListener (unconsumed)", 1000);
    ToastIap.queryPurchases(activity, IapService.QueryRequest.activePurchases(
        (result, purchases) -> receive("PurchasesListener (active)",
            text(result) + " " + purchases)));
    waitFor("PurchasesListener (active)", 1000);

    // If the unconsumed query gave null or an empty list, a purchase built here with payment
    // sequence unknown-seq is consumed instead. This way the consume step still runs and prints
    // whatever the server answers; otherwise the first unconsumed purchase is used.
    final PurchaseResult purchase = unconsumed.get() == null || unconsumed.get().isEmpty()
        ? new PurchaseResult("unknown-seq", null, "gold_100", "CONSUMABLE", "example-user", 0f,
            null, "unknown-token", 0L)
        : unconsumed.get().get(0);
    System.out.println("consume " + purchase.getPaymentSeq());
    ToastIap.consumePurchase(activity, new ConsumePurchaseRequest(purchase,
        result -> receive("ConsumeListener", text(result))));
    waitFor("ConsumeListener", 1000);
  }

  private void receive(final String listener, final String answer) {
    System.out.println(listener + ": " + answer);
    received.add(listener);
  }

  /**
   * Runs the main looper, as an app's main thread would, until the listener (if any) has received
   * an answer or the tries are spent.
   */
  private void waitFor(final String listener, final int tries) throws InterruptedException {
    // The loop ends as soon as remove finds the name. remove takes away one occurrence only, so a
    // second answer from the same listener is left for a later wait. With 1000 tries and a 10 ms
    // sleep, giving up takes at least about 10 s. Giving up is silent: the job just goes on.
    for (int i = 0; i < tries && !received.remove(listener); i++) {
      // Runs the tasks that are waiting on the main looper, such as ToastBroadcastManager
      // deliveries, the way an app's main thread would.
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }
  }

  /**
   * For example, a result with code 3 and message "x" becomes "code 3 (x)".
   */
  private static String text(final IapResult result) {
    return "code " + result.getCode() + " (" + result.getMessage() + ")";
  }
}
