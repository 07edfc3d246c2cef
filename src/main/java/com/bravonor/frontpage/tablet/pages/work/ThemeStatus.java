/*
 * Records the latest theme check's phase and message with a timestamp in private preferences, and
 * shows messages as toasts.
 */
package com.bravonor.frontpage.tablet.pages.work;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

final class ThemeStatus {
  static SharedPreferences prefs(Context context) {
    return context.getSharedPreferences("work-work-theme-status", Context.MODE_PRIVATE);
  }

  static void set(Context context, String phase, String message) {
    prefs(context).edit().putString("phase", phase).putString("message", message).putLong("time", System.currentTimeMillis()).apply();
  }

  static String message(Context context) {
    return prefs(context).getString("message", "Work has not checked the complete theme yet.");
  }

  static void announce(Context context, String message) {
    Context app = context.getApplicationContext();
    // Posting to the main looper lets callers on worker threads show the toast; the application
    // context avoids holding on to a shorter-lived one.
    new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(app, message, Toast.LENGTH_LONG).show());
  }
}
