/*
 * Keeps one process-wide user ID and broadcasts a change notice each time it is set; the value
 * itself is read back through getUserId.
 */
package com.pridalio.android;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Holds the app's current user ID and announces each change with the
 * {@link #ACTION_USER_ID_CHANGED} broadcast.
 */
public final class UserIdProvider {

  public static final String ACTION_USER_ID_CHANGED = "com.pridalio.core.USER_ID_CHANGED";

  /**
   * Volatile, so a value set on one thread is seen by getUserId on any other thread.
   */
  @Nullable
  private static volatile String userId;


  private UserIdProvider() { /* do nothing. */ }


  @Nullable
  public static String getUserId() {
    return userId;
  }


  /**
   * Stores the user ID and sends {@link #ACTION_USER_ID_CHANGED} through
   * {@link ToastBroadcastManager}.
   */
  public static void setUserId(@NonNull final Context context, @Nullable final String userId) {
    UserIdProvider.userId = userId;
    // The broadcast goes out on every call, even when the ID is unchanged or null. Delivery runs
    // later on the main thread, so receivers already see the new value through getUserId.
    ToastBroadcastManager.getInstance(context).sendBroadcast(new Intent(ACTION_USER_ID_CHANGED));
  }

}
