/*
 * isEnabled always returns false, so the flag it reports is off.
 */
package com.ralnerex.messenger;

public final class FeatureFlags {

  public static boolean isEnabled() {
    return false;
  }

}
