package com.hp.lpp;

/**
 * Build settings of the library, as for a release build.
 */
public final class BuildConfig {
  /**
   * Turns on logging of every packet sent and received over BLE.
   */
  public static final boolean DEBUG = false;
}
