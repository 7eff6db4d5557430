package P0;

/**
 * Null checks for parameters that callers declare as never null.
 */
public final class ParameterCheck {
  private ParameterCheck() {}

  public static void checkNotNullParameter(String name, Object value) {
    if (value == null) {
      throw new NullPointerException("Parameter specified as non-null is null: " + name);
    }
  }
}
