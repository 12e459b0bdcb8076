package com.hp.lpp;

import com.hp.lpp.message.model.UpdateTimingIdentifier;

/**
 * When to apply a transferred firmware image, and the CRC the target checks it against.
 */
public class HPLPPApplyUpdateParameters {
  private final UpdateTimingIdentifier timingIdentifier;
  private final int crc;

  public HPLPPApplyUpdateParameters(UpdateTimingIdentifier timingIdentifier, int crc) {
    this.timingIdentifier = timingIdentifier;
    this.crc = crc;
  }

  public UpdateTimingIdentifier getTimingIdentifier() {
    return timingIdentifier;
  }

  public int getCRC() {
    return crc;
  }
}
