package W0;

/**
 * String checks shared by the Java classes.
 */
public final class StringUtils {
  private StringUtils() {}

  /** True when the text is empty or holds only white space. */
  public static boolean isBlank(String text) {
    return text.trim().isEmpty();
  }
}
