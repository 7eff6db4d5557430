package E0;

import android.content.Intent;

/**
 * Reads Intent extras the API 33 way.
 */
public final class IntentCompat {
  private IntentCompat() {}

  /** The Intent stored under Intent.EXTRA_INTENT, or null. Needs API 33. */
  public static Intent getParcelableIntent(Intent intent) {
    return intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
  }
}
