package com.hp.lpp;

import com.hp.lpp.message.model.UpdateTypeIdentifier;

/**
 * A firmware image to transfer and how to transfer it.
 */
public class HPLPPUpdateParameters {
  private final byte[] imageData;
  private final UpdateTypeIdentifier typeIdentifier;

  /**
   * @param typeIdentifier the update type, or null for the target's default
   */
  public HPLPPUpdateParameters(byte[] imageData, UpdateTypeIdentifier typeIdentifier) {
    this.imageData = imageData;
    this.typeIdentifier = typeIdentifier;
  }

  public byte[] getImageData() {
    return imageData;
  }

  public UpdateTypeIdentifier getTypeIdentifier() {
    return typeIdentifier;
  }
}
