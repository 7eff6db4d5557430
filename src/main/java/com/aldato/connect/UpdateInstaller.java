package com.aldato.connect;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.os.Build;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Installs a downloaded update APK through a PackageInstaller session. The session's status
 * reaches an UpdateResultReceiver registered on the MainActivity, so its messages show there.
 */
public final class UpdateInstaller {
  public static final AtomicBoolean installInProgress = new AtomicBoolean(false);
  private static final String ACTION = "com.aldato.connect.UPDATE_STATUS";
  private static File apk;
  private static MainActivity receiverHost;

  private UpdateInstaller() {}

  /** Does nothing while another install is in progress. */
  public static void install(MainActivity activity, File file) throws IOException {
    if (!installInProgress.compareAndSet(false, true)) {
      return;
    }
    apk = file;
    try {
      PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
      int id = installer.createSession(
          new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL));
      try (PackageInstaller.Session session = installer.openSession(id)) {
        try (OutputStream out = session.openWrite("update.apk", 0, file.length())) {
          Files.copy(file.toPath(), out);
          session.fsync(out);
        }
        if (receiverHost != activity) {
          IntentFilter filter = new IntentFilter(ACTION);
          if (Build.VERSION.SDK_INT >= 33) {
            activity.registerReceiver(new UpdateResultReceiver(), filter, Context.RECEIVER_NOT_EXPORTED);
          } else {
            activity.registerReceiver(new UpdateResultReceiver(), filter);
          }
          receiverHost = activity;
        }
        // The installer fills in the status extras, so the PendingIntent must be mutable.
        PendingIntent status = PendingIntent.getBroadcast(activity, id,
            new Intent(ACTION).setPackage(activity.getPackageName()),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        session.commit(status.getIntentSender());
      }
    } catch (IOException | RuntimeException e) {
      finishUpdate(activity);
      throw e;
    }
  }

  /** Ends the install and deletes the downloaded file. */
  public static void finishUpdate(Context context) {
    installInProgress.set(false);
    if (apk != null) {
      apk.delete();
      apk = null;
    }
  }
}
