package com.hp.lpp;

/**
 * Process-wide switches for debugging, all off until a caller sets them: reverse connect instead
 * of the BTC switch, staying on BLE, and treating every feature as supported.
 */
public class HPLPPOverrideOptions {
  private static final HPLPPOverrideOptions INSTANCE = new HPLPPOverrideOptions();

  private volatile boolean forceReverseConnect;
  private volatile boolean forceStayOnBLE;
  private volatile boolean forceFullCompliance;

  private HPLPPOverrideOptions() {
  }

  public static HPLPPOverrideOptions getInstance() {
    return INSTANCE;
  }

  public boolean isHPLPPForceReverseConnect() {
    return forceReverseConnect;
  }

  public void setHPLPPForceReverseConnect(boolean forceReverseConnect) {
    this.forceReverseConnect = forceReverseConnect;
  }

  public boolean isHPLPPForceStayOnBLE() {
    return forceStayOnBLE;
  }

  public void setHPLPPForceStayOnBLE(boolean forceStayOnBLE) {
    this.forceStayOnBLE = forceStayOnBLE;
  }

  public boolean isHplppForceFullCompliance() {
    return forceFullCompliance;
  }

  public void setHplppForceFullCompliance(boolean forceFullCompliance) {
    this.forceFullCompliance = forceFullCompliance;
  }
}
