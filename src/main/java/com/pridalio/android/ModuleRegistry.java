/*
 * Keeps a process-wide set of module names and logs each name the first time it is registered,
 * together with the app's package name.
 */
package com.pridalio.android;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Records the modules of the SDK that an app has started.
 */
public final class ModuleRegistry {

  private static final Set<String> modules = new CopyOnWriteArraySet<>();


  private ModuleRegistry() { /* do nothing. */ }


  public static void register(@NonNull final Context context, @NonNull final String module) {
    // Set.add returns true only for a new name, so registering the same module again logs nothing.
    if (modules.add(module)) {
      Log.i("ModuleRegistry", "Module registered: " + module + " (" + context.getPackageName() + ")");
    }
  }

}
