/*
 * Keeps one process-wide in-app purchase service behind static methods. initialize builds the
 * service from a ToastIapConfiguration, gives it the shared purchase listener and the current user
 * ID, registers a receiver for user ID changes, and starts setup. The request methods then forward
 * to that service through getService, which throws IllegalStateException until initialize has run.
 * Purchase updates from the service reach DefaultPurchaseListener, which passes them on to every
 * listener added through addListener. Calling initialize again disposes the previous service
 * before a new one is built.
 */
package com.pridalio.android.iap;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.NonNull;

import com.pridalio.android.ToastBroadcastManager;
import com.pridalio.android.UserIdProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * 이 클래스는 인앱 결제 서비스를 사용하기 위한 클래스입니다.
 */
public class ToastIap {


  private static final String TAG = "ToastIap";

  private static Context context;
  /**
   * Null before initialize and after dispose; getService depends on that to detect the
   * uninitialized state.
   */
  static IapService service;
  private static boolean initialized;

  /**
   * Guarded by locking on the list itself, not the class. Being an ArrayList, it keeps duplicates:
   * a listener added twice is called twice per update, and removeListener removes one occurrence.
   */
  static final List<IapService.PurchaseListener> listeners = new ArrayList<>();
  /**
   * The same instance is handed to every service that initialize builds, and the listener list is
   * static, so added listeners keep receiving updates across re-initialization.
   */
  private static final IapService.PurchaseListener serviceListener = new DefaultPurchaseListener();


  /**
   * A single receiver instance, so dispose unregisters exactly the object that initialize
   * registered.
   */
  private static final BroadcastReceiver userIdReceiver = new UserIdReceiver();


  /**
   * 주어진 설정 값으로 인앱 결제 서비스를 초기화합니다.
   *
   * @param configuration 인앱 결제 설정 {@link ToastIapConfiguration}
   */
  public static synchronized void initialize(final ToastIapConfiguration configuration) {

    IapLogger.debug(TAG, "Initialize the TOAST In-app purchase service.");
    IapLogger.info(TAG, configuration.toString());

    if (service != null) {
      IapLogger.warn(TAG, "Service is already valid.");
      // Runs before the context field is overwritten, so dispose unregisters the receiver from the
      // broadcast manager of the old context.
      dispose();
    }

    context = configuration.getContext();

    final ServiceConfiguration.ServiceConfigurationBuilder builder =
        ServiceConfiguration.builder(configuration.getContext());
    builder.appKey(configuration.getAppKey());
    builder.storeCode(configuration.getStoreCode());
    builder.serviceZone(configuration.getServiceZone());
    builder.listener(serviceListener);

    service = ServiceFactory.create(builder.build());
    // Sets the user ID right away, because the receiver only reacts to changes broadcast after
    // this point.
    service.setUserId(UserIdProvider.getUserId());

    final IntentFilter filter = new IntentFilter("com.pridalio.core.USER_ID_CHANGED");
    ToastBroadcastManager.getInstance(context).registerReceiver(userIdReceiver, filter);

    // Setup starts last, once the listener and user ID are in place. ConnectionListener only logs
    // the setup result, so a failed setup appears only in the log.
    service.startSetup(new ConnectionListener());

    initialized = true;
  }



  /**
   * 사용 중인 인앱 결제 서비스를 해제합니다.
   */
  private static synchronized void dispose() {

    IapLogger.debug(TAG, "Dispose the In-app purchase service.");

    if (context != null) {
      ToastBroadcastManager.getInstance(context).unregisterReceiver(userIdReceiver);
    }

    if (service != null) {
      service.dispose();
      service = null;
    }

  }


  /**
   * 요청된 {@link IapService.QueryRequest}에 있는 목록에 대한 상품들의 정보를 요청합니다.
   *
   * @param activity     결제를 요청하려는 액티비티
   * @param queryRequest {@link IapService.QueryRequest}
   */
  public static synchronized void queryProductDetails(final Activity activity, final IapService.QueryRequest queryRequest) {

    getService().queryProductDetails(activity, queryRequest);

  }


  public static void addListener(IapService.PurchaseListener listener) {

    // Locks the list rather than the class, so adding a listener does not wait for a synchronized
    // service call to finish.
    synchronized (listeners) {
      listeners.add(listener);
    }

  }


  /**
   * Removes a listener added with {@link #addListener(IapService.PurchaseListener)}, for example
   * when the activity or fragment that added it is destroyed.
   */
  public static void removeListener(IapService.PurchaseListener listener) {

    synchronized (listeners) {
      listeners.remove(listener);
    }

  }


  public static synchronized void reservePurchase(Activity activity, PurchaseRequest reserveRequest) {

    getService().reservePurchase(activity, reserveRequest);

  }


  public static synchronized void consumePurchase(Activity activity, final ConsumePurchaseRequest request) {

    getService().consumePurchase(activity, request);

  }


  public static synchronized void queryPurchases(final Activity activity, final IapService.QueryRequest request) {
    getService().queryPurchases(activity, request);
  }


  /**
   * Each public request method goes through here, so each request checks the service and refreshes
   * the user ID first.
   */
  static synchronized IapService getService() {

    if (service == null) {
      throw new IllegalStateException("The service is not valid. You must activate the service by calling ToastIap.startSetup().");
    }

    // Re-reads the user ID on every request, so the service gets the current ID even without a
    // change broadcast.
    service.setUserId(UserIdProvider.getUserId());

    return service;
  }


  /**
   * Hands each purchase update of the service to every listener added with
   * {@link #addListener(IapService.PurchaseListener)} and not removed since.
   */
  static class DefaultPurchaseListener implements IapService.PurchaseListener {
    @Override
    public void onPurchasesUpdated(@NonNull final List<TaskResult> results) {
      // Holds the list lock during all callbacks, so add or remove calls from other threads wait
      // until every listener has been given these results.
      synchronized (listeners) {
        for (IapService.PurchaseListener listener : listeners) {
          listener.onPurchasesUpdated(results);
        }
      }
    }
  }


  /**
   * Passes a changed user ID on to the service.
   */
  static class UserIdReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      // Reads the static field once, so the null check and the call use the same reference even if
      // dispose clears the field in between.
      final IapService current = service;
      if (current != null) {
        current.setUserId(UserIdProvider.getUserId());
      }
    }
  }


  static class ConnectionListener implements IapService.SetupListener {
    @Override
    public void onSetupFinished(@NonNull final IapResult result) {
      IapLogger.info(TAG, "Setup finished: " + result);
    }
  }

}
