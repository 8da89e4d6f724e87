package com.valdavia.app;

public final class UpdatePolicy {
  public static boolean available(int installedVersionCode, int publishedVersionCode) {
    // Equal codes mean no update.
    return installedVersionCode < publishedVersionCode;
  }

  public static boolean required(int installedVersionCode, int minimumVersionCode) {
    return installedVersionCode < minimumVersionCode;
  }

  /**
   * Checks that the published and minimum version codes are consistent with
   * the installed one.
   */
  public static boolean valid(int installedVersionCode, int publishedVersionCode,
      int minimumVersionCode, boolean enabled) {
    // e.g. installed 10, published 12, minimum 11 is valid; minimum 13 is not, nor is published 9.
    return enabled
        && publishedVersionCode >= installedVersionCode
        && minimumVersionCode >= 0
        && minimumVersionCode <= publishedVersionCode;
  }
}
