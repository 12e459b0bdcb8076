package com.hp.lpp;

/**
 * An image to print and the job settings that go with it. One copy, stamped
 * with the time the parameters were made, black, forward, no looping and full intensity.
 */
public class HPLPPPrintParameters {
  private final byte[] imageData;
  private final byte numCopies = 1;
  /**
   * Seconds since the epoch.
   */
  private final int timestamp = (int) (System.currentTimeMillis() / 1000);
  /**
   * 0xRRGGBB
   */
  private final int jobColor = 0x000000;
  private final byte jobDirection = 0;
  private final byte loopMode = 0;
  private final byte loops = 1;
  /**
   * Percent.
   */
  private final byte intensity = 100;

  public HPLPPPrintParameters(byte[] imageData) {
    this.imageData = imageData;
  }

  public byte[] getImageData() {
    return imageData;
  }

  public byte getNumCopies() {
    return numCopies;
  }

  public int getTimestamp() {
    return timestamp;
  }

  public int getJobColor() {
    return jobColor;
  }

  public byte getJobDirection() {
    return jobDirection;
  }

  public byte getLoopMode() {
    return loopMode;
  }

  public byte getLoops() {
    return loops;
  }

  public byte getIntensity() {
    return intensity;
  }
}
