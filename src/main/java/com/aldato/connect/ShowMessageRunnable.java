package com.aldato.connect;

import android.widget.Toast;

/**
 * Shows a message on MainActivity as a Toast of the given duration.
 */
public final class ShowMessageRunnable implements Runnable {
  private final MainActivity activity;
  private final String message;
  private final int duration;

  public ShowMessageRunnable(MainActivity activity, String message, int duration) {
    this.activity = activity;
    this.message = message;
    this.duration = duration;
  }

  @Override
  public void run() {
    Toast.makeText(activity, message, duration).show();
  }
}
