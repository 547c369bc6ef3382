/*
 * Keeps one process-wide set of receivers, each with its filter. sendBroadcast picks the receivers
 * whose filter has the intent's action while holding the lock. It then posts one main-thread task
 * that calls them in registration order with the application context. UserIdProvider announces
 * user ID changes through this class.
 */
package com.pridalio.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An in-process broadcast manager: an intent sent through it reaches only the receivers registered
 * here for its action, on the main thread.
 */
public class ToastBroadcastManager {

  /**
   * Created by the first getInstance call and never replaced; the synchronized getInstance guards
   * it.
   */
  private static ToastBroadcastManager instance;

  private final Context context;
  /**
   * A LinkedHashMap keeps registration order for delivery. Registering the same receiver again
   * replaces its filter but keeps its first place.
   */
  private final Map<BroadcastReceiver, IntentFilter> receivers = new LinkedHashMap<>();


  private ToastBroadcastManager(@NonNull final Context context) {
    this.context = context;
  }


  @NonNull
  public static synchronized ToastBroadcastManager getInstance(@NonNull final Context context) {
    if (instance == null) {
      // Only the application context is stored, so an activity passed in is not held for the life
      // of the process.
      instance = new ToastBroadcastManager(context.getApplicationContext());
    }
    return instance;
  }


  public void registerReceiver(@NonNull final BroadcastReceiver receiver,
                               @NonNull final IntentFilter filter) {
    synchronized (receivers) {
      receivers.put(receiver, filter);
    }
  }


  public void unregisterReceiver(@NonNull final BroadcastReceiver receiver) {
    synchronized (receivers) {
      receivers.remove(receiver);
    }
  }


  /**
   * Delivers the intent later, on the main thread, to the receivers registered for its action now.
   */
  public void sendBroadcast(@NonNull final Intent intent) {
    // The targets are a snapshot taken under the lock. A receiver unregistered after this call but
    // before the post runs still gets the intent. The lock is not held during onReceive, so a
    // receiver can unregister itself.
    final List<BroadcastReceiver> targets = new ArrayList<>();
    synchronized (receivers) {
      for (Map.Entry<BroadcastReceiver, IntentFilter> entry : receivers.entrySet()) {
        if (entry.getValue().hasAction(intent.getAction())) {
          targets.add(entry.getKey());
        }
      }
    }
    // A task is posted even when no receiver matched; it then does nothing.
    new Handler(Looper.getMainLooper()).post(() -> {
      for (BroadcastReceiver receiver : targets) {
        receiver.onReceive(context, intent);
      }
    });
  }

}
