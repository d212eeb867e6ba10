package io.confluent.provider.integration.util;

public class StringUtils {
  /**
   * True for null, an empty string or one made only of whitespace, so a blank role ARN, session
   * name or external ID counts as not given.
   */
  public static boolean isBlank(String value) {
    return value == null || value.isBlank();
  }
}
