/*
 * Handles the status broadcast from an Android package installer update session. A
 * pending-user-action status opens the system confirmation screen. Success clears a notification
 * and calls UpdateInstaller.finishUpdate. Cancellation or any other status clears the shared
 * installInProgress flag so another install can start, and shows a toast only when the context is
 * a MainActivity.
 */
package com.aldato.connect;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.widget.Toast;

import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

/**
 * Receives package installer session status callbacks for app updates.
 */
public final class UpdateResultReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    Intrinsics.checkNotNullParameter(context, "context");
    Intrinsics.checkNotNullParameter(intent, "intent");
    AtomicBoolean installInProgress = UpdateInstaller.installInProgress;
    // If the status extra is missing, it defaults to STATUS_FAILURE and falls to the default
    // branch.
    int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
    switch (status) {
      // installInProgress stays set here because the session continues until the user answers.
      case PackageInstaller.STATUS_PENDING_USER_ACTION -> {
        // The typed getParcelableExtra exists from API 33; older releases need the untyped
        // overload.
        Intent confirmation = Build.VERSION.SDK_INT >= 33
            ? intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class)
            : intent.getParcelableExtra(Intent.EXTRA_INTENT);
        if (confirmation != null) {
          // NEW_TASK is required because a receiver's context may not be an activity.
          confirmation.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          context.startActivity(confirmation);
        }
      }
      case PackageInstaller.STATUS_SUCCESS -> {
        context.getSystemService(NotificationManager.class).cancel(54);
        UpdateInstaller.finishUpdate(context);
      }
      case PackageInstaller.STATUS_FAILURE_ABORTED -> {
        installInProgress.set(false);
        if (context instanceof MainActivity activity) {
          activity.runOnUiThread(new ShowMessageRunnable(
              activity,
              "Install was cancelled. Tap Install when you want to replace this version.",
              Toast.LENGTH_SHORT));
        }
      }
      default -> {
        installInProgress.set(false);
        String statusMessage = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
        // A missing or whitespace-only installer message is replaced with a generic one.
        if (statusMessage == null || StringsKt.isBlank(statusMessage)) {
          statusMessage = "Android did not install the update.";
        }
        if (context instanceof MainActivity activity) {
          activity.runOnUiThread(new ShowMessageRunnable(activity, statusMessage, Toast.LENGTH_SHORT));
        }
      }
    }
  }
}
