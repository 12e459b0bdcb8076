package com.hp.lpp;

import com.hp.lpp.message.model.JobProperty;
import com.hp.lpp.message.model.UpdateTypeIdentifier;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Tracks one file transfer to the target, a print image or a firmware image: where it goes (file
 * handle), how big each packet is, and how much of the data the target has confirmed.
 */
public class HPLPPTransferInfo {

  public enum TransferType {
    IMAGE,
    FIRMWARE
  }

  public enum TransferState {
    TRANSFERRING,
    PAUSE,
    COMPLETE
  }

  private final byte[] imageData;
  private final TransferType transferType;
  private TransferState transferState = TransferState.TRANSFERRING;
  private JobProperty jobProperty;
  private UpdateTypeIdentifier updateTypeIdentifier;
  private byte fileHandle;
  private int packetSize;
  /**
   * Bytes the target has confirmed, which is where the next packet starts.
   */
  private int currentPosition;

  public HPLPPTransferInfo(byte[] data, TransferType transferType) {
    this.imageData = data;
    this.transferType = transferType;
  }

  public TransferType getTransferType() {
    return transferType;
  }

  public int getLength() {
    return imageData.length;
  }

  public byte[] getImageData() {
    return imageData;
  }

  public JobProperty getJobProperty() {
    return jobProperty;
  }

  public void setJobProperty(JobProperty jobProperty) {
    this.jobProperty = jobProperty;
  }

  public byte getFileHandle() {
    return fileHandle;
  }

  public void setFileHandle(byte fileHandle) {
    this.fileHandle = fileHandle;
  }

  public int getPacketSize() {
    return packetSize;
  }

  public void setPacketSize(int packetSize) {
    this.packetSize = packetSize;
  }

  public int getCurrentPosition() {
    return currentPosition;
  }

  /**
   * Kept within 0 and the length.
   */
  public void setCurrentPosition(int currentPosition) {
    this.currentPosition = Math.max(0, Math.min(currentPosition, imageData.length));
  }

  /**
   * Takes the target's count of bytes received so far for the file, which is where the next
   * packet starts.
   */
  public void confirmPage(int receivedLength) {
    setCurrentPosition(receivedLength);
  }

  public int remaining() {
    return imageData.length - currentPosition;
  }

  /**
   * @return the confirmed share of the data, from 0 to 1; an empty file counts as done
   */
  public float getProgress() {
    return imageData.length == 0 ? 1f : (float) currentPosition / imageData.length;
  }

  public TransferState getTransferState() {
    return transferState;
  }

  public void setTransferState(TransferState transferState) {
    this.transferState = transferState;
  }

  public UpdateTypeIdentifier getUpdateTypeIdentifier() {
    return updateTypeIdentifier;
  }

  public void setUpdateTypeIdentifier(UpdateTypeIdentifier updateTypeIdentifier) {
    this.updateTypeIdentifier = updateTypeIdentifier;
  }

  /**
   * @return the SHA-256 of the data, which identifies a firmware image to the target
   */
  public byte[] calculateSHA() {
    try {
      return MessageDigest.getInstance("SHA-256").digest(imageData);
    } catch (NoSuchAlgorithmException e) {
      // Every Java platform has SHA-256
      throw new IllegalStateException(e);
    }
  }
}
