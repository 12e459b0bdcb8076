package com.hp.lpp;

/**
 * An image to print and the job settings that go with it. Unless set otherwise: one copy, stamped
 * with the time the parameters were made, black, forward, no looping and full intensity.
 */
public class HPLPPPrintParameters {
  private final byte[] imageData;
  private byte numCopies = 1;
  /**
   * Seconds since the epoch.
   */
  private int timestamp = (int) (System.currentTimeMillis() / 1000);
  /**
   * 0xRRGGBB
   */
  private int jobColor = 0x000000;
  private byte jobDirection = 0;
  private byte loopMode = 0;
  private byte loops = 1;
  /**
   * Percent.
   */
  private byte intensity = 100;

  public HPLPPPrintParameters(byte[] imageData) {
    this.imageData = imageData;
  }

  public byte[] getImageData() {
    return imageData;
  }

  public byte getNumCopies() {
    return numCopies;
  }

  public void setNumCopies(byte numCopies) {
    this.numCopies = numCopies;
  }

  public int getTimestamp() {
    return timestamp;
  }

  public void setTimestamp(int timestamp) {
    this.timestamp = timestamp;
  }

  public int getJobColor() {
    return jobColor;
  }

  public void setJobColor(int jobColor) {
    this.jobColor = jobColor;
  }

  public byte getJobDirection() {
    return jobDirection;
  }

  public void setJobDirection(byte jobDirection) {
    this.jobDirection = jobDirection;
  }

  public byte getLoopMode() {
    return loopMode;
  }

  public void setLoopMode(byte loopMode) {
    this.loopMode = loopMode;
  }

  public byte getLoops() {
    return loops;
  }

  public void setLoops(byte loops) {
    this.loops = loops;
  }

  public byte getIntensity() {
    return intensity;
  }

  public void setIntensity(byte intensity) {
    this.intensity = intensity;
  }
}
