/*
 * Robolectric tests of ToastIap's static wiring: a user-id broadcast reaching the service,
 * listener removal, builder argument checks and a failed initialize. The tests set the static
 * ToastIap.service and listeners directly, so each test cleans up what it sets.
 */
package com.pridalio.android.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Looper;

import com.pridalio.android.ToastBroadcastManager;
import com.pridalio.android.UserIdProvider;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ToastIapTest {

  private final Context context = RuntimeEnvironment.getApplication();

  @After
  public void tearDown() {
    // The service is static, so it is cleared to keep one test's proxy out of the next.
    ToastIap.service = null;
  }

  @Test
  public void userIdChangeReachesTheService() {
    final List<String> userIds = new ArrayList<>();
    // A dynamic proxy acts as the service: it records each setUserId argument and returns null
    // from every call.
    ToastIap.service = (IapService) Proxy.newProxyInstance(IapService.class.getClassLoader(),
        new Class<?>[] {IapService.class}, (proxy, method, args) -> {
          if (method.getName().equals("setUserId")) {
            userIds.add((String) args[0]);
          }
          return null;
        });
    final ToastIap.UserIdReceiver receiver = new ToastIap.UserIdReceiver();
    final ToastBroadcastManager manager = ToastBroadcastManager.getInstance(context);
    // The receiver gets the user-id change action only while it is registered.
    manager.registerReceiver(receiver, new IntentFilter("com.pridalio.core.USER_ID_CHANGED"));

    UserIdProvider.setUserId(context, "user-1");
    // Idling the main looper runs the posted broadcast before the next step.
    shadowOf(Looper.getMainLooper()).idle();
    manager.unregisterReceiver(receiver);
    UserIdProvider.setUserId(context, "user-2");
    shadowOf(Looper.getMainLooper()).idle();

    // Only the change made while the receiver was registered reaches the service.
    assertEquals(Collections.singletonList("user-1"), userIds);
  }

  @Test
  public void removedListenerGetsNoMoreUpdates() {
    final List<TaskResult> kept = new ArrayList<>();
    final List<TaskResult> removed = new ArrayList<>();
    final IapService.PurchaseListener keptListener = kept::addAll;
    final IapService.PurchaseListener removedListener = removed::addAll;
    ToastIap.addListener(keptListener);
    ToastIap.addListener(removedListener);

    ToastIap.removeListener(removedListener);
    // The default listener fans one update out to the listeners registered at that moment.
    new ToastIap.DefaultPurchaseListener().onPurchasesUpdated(
        Collections.singletonList(new TaskResult(IapResult.success())));
    // Listeners are static, so the kept one is removed before asserting; otherwise it would leak
    // into other tests.
    ToastIap.removeListener(keptListener);

    assertEquals(1, kept.size());
    assertTrue(removed.isEmpty());
  }

  @Test
  public void buildersRefuseMissingValues() {
    // Each build leaves out one value, and the exact message shows which check refused it.
    assertRefused("Context cannot be null or empty.",
        () -> ToastIapConfiguration.builder(null).appKey("key").storeCode("GG").build());
    assertRefused("App key cannot be null or empty.",
        () -> ToastIapConfiguration.builder(context).appKey("").storeCode("GG").build());
    assertRefused("Store code cannot be null or empty.",
        () -> ToastIapConfiguration.builder(context).appKey("key").build());
    // An explicit null zone is refused, while the next test builds with no zone set at all.
    assertRefused("Service zone cannot be null.", () -> ToastIapConfiguration.builder(context)
        .appKey("key").storeCode("GG").serviceZone(null).build());
    assertRefused("Payment sequence cannot be null or empty.",
        () -> IapReservation.builder().accessToken("token").build());
    assertRefused("Access token cannot be null or empty.",
        () -> IapReservation.builder().paymentSeq("seq").accessToken("").build());
  }

  @Test
  public void unknownStoreCodeLeavesNoService() {
    final ToastIapConfiguration configuration =
        ToastIapConfiguration.builder(context).appKey("key").storeCode("XX").build();

    // An unknown store code makes initialize throw, and getService then throws
    // IllegalStateException, so the failed call leaves no service behind.
    assertThrows(IllegalArgumentException.class, () -> ToastIap.initialize(configuration));
    assertThrows(IllegalStateException.class, ToastIap::getService);
  }

  private static void assertRefused(final String message, final ThrowingRunnable build) {
    // Compares the exact message, not just the exception type.
    assertEquals(message, assertThrows(IllegalArgumentException.class, build).getMessage());
  }
}
