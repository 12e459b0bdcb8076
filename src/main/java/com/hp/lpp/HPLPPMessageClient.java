package com.hp.lpp;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.hp.lpp.exception.GattException;
import com.hp.lpp.exception.HPLPPException;
import com.hp.lpp.message.BTCIFConfigRequestMessage;
import com.hp.lpp.message.BTCIFConfigResponseMessage;
import com.hp.lpp.message.DropJobRequestMessage;
import com.hp.lpp.message.DropJobResponseMessage;
import com.hp.lpp.message.EngineMessageActionMessage;
import com.hp.lpp.message.EngineMessageActionResponse;
import com.hp.lpp.message.FeatureDiscoveryRequestMessage;
import com.hp.lpp.message.FeatureDiscoveryResponseMessage;
import com.hp.lpp.message.FileReadRequestMessage;
import com.hp.lpp.message.FileReadResponseMessage;
import com.hp.lpp.message.FileWriteRequestMessage;
import com.hp.lpp.message.FileWriteResponseMessage;
import com.hp.lpp.message.InterfaceControlRequestMessage;
import com.hp.lpp.message.InterfaceControlResponseMessage;
import com.hp.lpp.message.ListJobsRequestMessage;
import com.hp.lpp.message.ListJobsResponseMessage;
import com.hp.lpp.message.MessageQueueItem;
import com.hp.lpp.message.PrintStartRequestMessage;
import com.hp.lpp.message.PrintStartResponseMessage;
import com.hp.lpp.message.ReadJobPropertyRequestMessage;
import com.hp.lpp.message.ReadJobPropertyResponseMessage;
import com.hp.lpp.message.ReadStatusResponseMessage;
import com.hp.lpp.message.ReadSystemAttributeRequestMessage;
import com.hp.lpp.message.ReadSystemAttributeResponseMessage;
import com.hp.lpp.message.ReadSystemConfigResponseMessage;
import com.hp.lpp.message.RequestListener;
import com.hp.lpp.message.SetTimeRequestMessage;
import com.hp.lpp.message.SetTimeResponseMessage;
import com.hp.lpp.message.TargetEventMessage;
import com.hp.lpp.message.TriggerActionRequestMessage;
import com.hp.lpp.message.TriggerActionResponseMessage;
import com.hp.lpp.message.UpdateApplyRequestMessage;
import com.hp.lpp.message.UpdateApplyResponseMessage;
import com.hp.lpp.message.UpdateStartRequestMessage;
import com.hp.lpp.message.UpdateStartResponseMessage;
import com.hp.lpp.message.VirtualReportRequestMessage;
import com.hp.lpp.message.VirtualReportResponseMessage;
import com.hp.lpp.message.WriteJobPropertyRequestMessage;
import com.hp.lpp.message.WriteJobPropertyResponseMessage;
import com.hp.lpp.message.WriteSystemAttributeRequestMessage;
import com.hp.lpp.message.WriteSystemAttributeResponseMessage;
import com.hp.lpp.message.WriteSystemConfigRequestMessage;
import com.hp.lpp.message.WriteSystemConfigurationResponseMessage;
import com.hp.lpp.message.model.DeviceSupportHelper;
import com.hp.lpp.message.model.FeatureTable;
import com.hp.lpp.message.model.JobProperty;
import com.hp.lpp.message.model.JobPropertyFields;
import com.hp.lpp.message.model.RemoteJobsCache;
import com.hp.lpp.message.model.StatusFields;
import com.hp.lpp.message.model.SystemAttribute;
import com.hp.lpp.message.model.SystemAttributeFields;
import com.hp.lpp.message.model.SystemConfig;
import com.hp.lpp.message.model.SystemConfigAttribute;
import com.hp.lpp.message.model.TargetEvent;
import com.hp.lpp.message.model.TriggerActionIdentifier;
import com.hp.lpp.message.model.UpdateTimingIdentifier;
import com.hp.lpp.message.model.UpdateTypeIdentifier;
import com.hp.lpp.message.model.VirtualReport;
import com.hp.lpp.transport.Controller;
import com.hp.lpp.transport.ReconnectionController;
import com.hp.lpp.transport.TransportInterface;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * Talks to one device through a BLE controller for onboarding and a main controller, which may be
 * BTC, an injected socket or BLE itself. Requests are queued on a controller, and results come
 * back through HPLPPListener or per-call callbacks. At most one print and one update transfer are
 * tracked at a time.
 */
@SuppressWarnings("unused")
public class HPLPPMessageClient {
  private static final String LOG_TAG = "HPLPPMessageClient";

  /**
   * Milliseconds to wait before dropping BLE after the reverse connect request is accepted.
   */
  private static final long BLE_DISCONNECT_DELAY = 500;

  private static final long REVERSE_CONNECT_MESSAGE_TIMEOUT = 10000;

  private Context context;
  private HPLPPBluetoothDevice device;
  private DeviceSupportHelper supportHelper;
  private String hostMac;

  private Controller mainController;
  private Controller bleController;
  private ReconnectionController reconnectController;

  private RemoteJobsCache remoteJobsCache;

  private HPLPPListener listener;
  private HPLPPTransferInfo currentUpdateTransferInfo;
  private HPLPPTransferInfo currentPrintTransferInfo;

  /**
   * INITIALIZING until the main controller reports setup complete, or BLE stays the main link; any
   * non-connected BTC state resets it. While INITIALIZING, a connected main link is reported as
   * CONNECTING.
   */
  private SetupState setupState;
  /**
   * Set when the target accepts the BTC request and BLE is being dropped. Cleared when the BTC
   * controller reports CONNECTING.
   */
  private boolean isSwitching;

  /**
   * Used by the main BTC controller and handed to the reconnection controller for controllers it
   * creates.
   */
  private Controller.ConnectionListener btcConnectionListener = new Controller.ConnectionListener() {
    @Override
    public void onConnectedStateChanged(TransportInterface.ConnectedState state) {
      Log.d(LOG_TAG, "BTC " + state);
      if (state == TransportInterface.ConnectedState.CONNECTING) {
        // BTC has started coming up, so the handover is over. Clearing the flag here lets
        // getConnectedState go back to reading the real controller states.
        isSwitching = false;
      }
      if (state != TransportInterface.ConnectedState.CONNECTED) {
        // Any drop or reconnect of the main link needs a new onConnSetupComplete before CONNECTED
        // is reported again.
        setupState = SetupState.INITIALIZING;
      }
      if (state == TransportInterface.ConnectedState.DISCONNECTED) {
        // An injected socket controller is not reused; fall back to the default BTC controller
        if (mainController != null && mainController.getMode() == TransportInterface.Mode.BTC_INJECTED_SOCKET) {
          setMainController(null);
          // A device without a classic address leaves mainController null here.
          createDefaultBTCController();
        }
      }

      // Listeners get the combined state from getConnectedState rather than this controller's raw
      // state.
      if (listener != null) {
        listener.onConnectedStateChanged(getConnectedState());
        listener.onOnboardingStateChanged(getOnboardingState());
      }
    }

    @Override
    public void onConnSetupComplete(int mtu) {
      Log.d(LOG_TAG, "BTC onConnSetupComplete");
      // Only the first setup completion after a (re)connect moves to DONE and notifies; further
      // calls while DONE are ignored.
      if (setupState == SetupState.INITIALIZING) {
        setupState = SetupState.DONE;
        if (listener != null) {
          listener.onOnboardingStateChanged(getOnboardingState());
          listener.onConnectedStateChanged(getConnectedState());
        }
      }
    }

    @Override
    public void onError(Exception e) {
      onBluetoothStackError(e);
    }

    @Override
    public void sendAnalyticsEvent(String category, String event, String label) {
      listener.sendAnalyticsEvent(category, event, label);
    }
  };

  private Controller.ConnectionListener bleConnectionListener = new Controller.ConnectionListener() {
    @Override
    public void onConnectedStateChanged(TransportInterface.ConnectedState state) {
      Log.d(LOG_TAG, "BLE " + state);
      if (state == TransportInterface.ConnectedState.DISCONNECTED) {
        if (mainController != null && mainController.getMode() == TransportInterface.Mode.BLE) {
          // After consolidateStayOnBle, mainController and bleController are the same object. This
          // assignment bypasses setMainController so that losing the BLE link does not dispose the
          // BLE controller through the main controller slot. A fresh BTC controller then takes
          // over, if the device has a classic address.
          mainController = null;
          createDefaultBTCController();
        }
      }
      // isSwitching stays true until the BTC controller reports CONNECTING, so getConnectedState
      // keeps answering CONNECTING through the gap between the BLE drop and the BTC start.
      if (state == TransportInterface.ConnectedState.DISCONNECTED && isSwitching) {
        // BLE was dropped for the switch, now connect the main controller
        if (mainController != null) {
          mainController.connect();
        } else {
          Log.e(LOG_TAG, "MessageClient:onConnectedStateChanged:286 Main Controller is NUll");
        }
      }

      if (listener != null) {
        listener.onConnectedStateChanged(getConnectedState());
        listener.onOnboardingStateChanged(getOnboardingState());
      }
    }

    @Override
    public void onConnSetupComplete(int mtu) {
      Log.d(LOG_TAG, "BLE conn setup complete");
      // After BLE setup, the host count check chooses between reporting a full connection and
      // starting the switch.
      doMaxThresholdCheck();
    }

    @Override
    public void onError(Exception e) {
      onBluetoothStackError(e);
    }

    @Override
    public void sendAnalyticsEvent(String category, String event, String label) {
      listener.sendAnalyticsEvent(category, event, label);
    }
  };

  /**
   * Controllers created for incoming reverse connections become the main controller and report
   * through btcConnectionListener.
   */
  private ReconnectionController.Listener reconnectionListener = new ReconnectionController.Listener() {
    @Override
    public void onCreatedReconnectionController(Controller controller) {
      // Ok now that we have a BTC controller set it
      setMainController(controller);
    }

    @Override
    public Controller.ConnectionListener getControllerReconnectionListener() {
      return btcConnectionListener;
    }

    @Override
    public Controller.MessageListener getControllerMessageListener() {
      return messageListener;
    }
  };

  /**
   * Target events from either link arrive here; events that fail to parse are logged and dropped.
   */
  private Controller.MessageListener messageListener = new Controller.MessageListener() {
    @Override
    public void onTargetEventMessage(TargetEventMessage message) {
      Log.d(LOG_TAG, "onTargetEventMessage - Received target event");
      TargetEvent event = TargetEvent.fromTargetEventMessage(message);
      if (event != null) {
        Log.d(LOG_TAG, "onTargetEventMessage - Successfully notified listener of target event");
        listener.onTargetEvent(event);
      } else {
        Log.e(LOG_TAG, "onTargetEventMessage - Failed to parse target event");
      }
    }
  };

  /**
   * Creates a client without a pre-discovered host MAC address.
   *
   * @param context A context to use - can be kept around for the lifetime of the controller
   * @param device The {@link HPLPPBluetoothDevice} to interact with
   * @param supportHelper The {@link DeviceSupportHelper} used to determine optional feature support
   * @param listener An {@link HPLPPListener} that receives connection and operation callbacks
   */
  public HPLPPMessageClient(
          Context context,
          HPLPPBluetoothDevice device,
          DeviceSupportHelper supportHelper,
          HPLPPListener listener
  ) {
    this(context, device, supportHelper, null, listener);
  }

  /**
   * Creates the BLE and BTC controllers for the given device.
   *
   * @param context A context to use - can be kept around for the lifetime of the controller
   * @param device The {@link HPLPPBluetoothDevice} to interact with
   * @param supportHelper The {@link DeviceSupportHelper} used to determine optional feature support
   * @param hostMac Nullable host MAC address that you may pre-discover
   * @param listener An {@link HPLPPListener} that receives connection and operation callbacks
   * @throws RuntimeException if the device has neither a BLE nor a BTC address
   */
  public HPLPPMessageClient(
          Context context,
          HPLPPBluetoothDevice device,
          DeviceSupportHelper supportHelper,
          String hostMac,
          HPLPPListener listener
  ) {
    this.context = context;
    this.device = device;
    this.supportHelper = supportHelper;
    this.hostMac = hostMac;
    this.listener = listener;

    // Starts in INITIALIZING so the first connection reads as connecting until setup completes.
    this.setupState = SetupState.INITIALIZING;

    // Get all the controllers created
    createDefaultBLEController();
    // Either controller may stay null when the device lacks that address.
    createDefaultBTCController();

    // Ensure at least one is usable, else we have a major problem
    if (bleController == null && mainController == null) {
      throw new RuntimeException("Can't create message client with no addressing information");
    }
  }

  /**
   * Only GattException reaches the listener; other errors are only logged.
   */
  private void onBluetoothStackError(Exception e) {
    Log.d(LOG_TAG, "BLE conn error");
    if (listener != null) {
      if (e instanceof GattException) {
        listener.onBluetoothStackError(e);
      }
    }
  }

  /**
   * Method meant to check the reported number of connected hosts against the reported maximum number of hosts that can
   * be connected.
   */
  private void doMaxThresholdCheck() {
    // Both reads go over the BLE controller because the main link is not up yet at this point.
    readAvailableStatus(bleController, new StatusFields[]{StatusFields.NUMBER_OF_HOSTS}, (message, e) -> {
      if (message != null) {
        int connectedHosts = message.getNumberOfHosts();
        readSystemConfiguration(bleController, new SystemConfigAttribute[]{SystemConfigAttribute.HOSTS_THRESHOLD}, (systemConfig, systemException) -> {
          if (systemConfig != null) {
            Integer maxHosts = systemConfig.getHostsThreshold();
            // A threshold of 0, or none reported, means no limit. For example, a threshold of 3 with
            // 3 hosts connected reports the connection as full and drops BLE, while a threshold of 0
            // with 5 hosts goes on to switch. If either read fails, BLE is dropped.
            if (maxHosts != null && maxHosts != 0 && connectedHosts >= maxHosts) {
              listener.onConnectionFull();
              bleController.disconnect();
            } else {
              startSwitch();
            }
          } else {
            bleController.disconnect();
          }
        });
      } else {
        bleController.disconnect();
      }
    });
  }

  private void createDefaultBLEController() {
    if (device.getLowEnergy() != null) {
      createBleController(device.getLowEnergy().getDevice());
    }
  }

  private void createBleController(BluetoothDevice device) {
    setBleController(new Controller(context, device, bleConnectionListener, messageListener, TransportInterface.Mode.BLE));
  }

  /**
   * The replaced controller is disposed before the new one is stored.
   */
  private void setBleController(Controller controller) {
    if (bleController != null) {
      bleController.dispose();
    }
    bleController = controller;
  }

  private void createDefaultBTCController() {
    if (device.getClassic() != null) {
      createBtcController(device.getClassic().getDevice());
    }
  }

  private void createBtcController(BluetoothDevice device) {
    setMainController(new Controller(context, device, btcConnectionListener, messageListener, TransportInterface.Mode.BTC));
  }

  private void setMainController(Controller controller) {
    if (mainController != null) {
      mainController.dispose();
    }
    mainController = controller;
  }

  /**
   * Starts connecting when the client is disconnected. The BLE controller is used first if there is one, otherwise
   * the BTC controller. Once the BLE connection is set up, the client switches to BTC. State changes are reported
   * through the {@link HPLPPListener}.
   */
  public void connect() {
    // Acts only when fully disconnected; CONNECTING or CONNECTED is left alone.
    TransportInterface.ConnectedState st = getConnectedState();
    if (st != null && st == TransportInterface.ConnectedState.DISCONNECTED) {
      // BLE goes first because onboarding and the switch start from it. BTC alone is used when the
      // device has no BLE address.
      if (bleController != null) {
        Log.d(LOG_TAG, "connect - Connecting BLE controller");
        bleController.connect();
      } else if (mainController != null) {
        Log.d(LOG_TAG, "connect - Connecting BTC controller");
        mainController.connect();
      }
    }
  }

  /**
   * Disconnects the BLE and BTC controllers unless the client is already disconnected.
   */
  public void disconnect() {
    if (getConnectedState() != TransportInterface.ConnectedState.DISCONNECTED) {
      if (bleController != null) {
        Log.d(LOG_TAG, "connect - Disconnecting BLE controller");
        bleController.disconnect();
      }
      if (mainController != null) {
        Log.d(LOG_TAG, "connect - Disconnecting BTC controller");
        mainController.disconnect();
      }
    }
  }

  /**
   * Issue a print with the respective parameters contained in {@link HPLPPPrintParameters}
   *
   * @param params The {@link HPLPPPrintParameters} with your image data and job settings
   */
  public void print(HPLPPPrintParameters params) {
    // A running firmware transfer is paused first. The print starts only if the pause reports no
    // error; else that error goes to the listener as a print error.
    if (currentUpdateTransferInfo != null && currentUpdateTransferInfo.getTransferState() == HPLPPTransferInfo.TransferState.TRANSFERRING) {
      //Send a pause firmware cancel before print
      sendFirmwarePause(params);
    } else {
      noFirmwareTransferPrint(params);
    }
  }

  private void noFirmwareTransferPrint(HPLPPPrintParameters params) {
    // Setup info for printing
    HPLPPTransferInfo printInfo = new HPLPPTransferInfo(params.getImageData(), HPLPPTransferInfo.TransferType.IMAGE);
    JobProperty currentJobProperty = new JobProperty();
    currentJobProperty.setNumCopies(params.getNumCopies());
    currentJobProperty.setTimestamp(params.getTimestamp());
    currentJobProperty.setRgbColor(params.getJobColor());
    currentJobProperty.setJobDirection(params.getJobDirection());
    currentJobProperty.setLoopMode(params.getLoopMode());
    currentJobProperty.setLoops(params.getLoops());
    currentJobProperty.setIntensity(params.getIntensity());

    // The job property is always set here, so a print from this path always writes job properties
    // before any file data.
    printInfo.setJobProperty(currentJobProperty);

    // Send initial message
    PrintStartRequestMessage printStart = new PrintStartRequestMessage();
    printStart.setFileLength(printInfo.getLength());

    MessageQueueItem printMessage = printStart.createQueueItem(new RequestListener<PrintStartResponseMessage>() {
      @Override
      public void onError(Exception e) {
        listener.onOperationError(Operation.PRINT, e);
      }

      @Override
      public void onResponse(PrintStartResponseMessage message) {
        // Save info for later to confirm packets and get file handle to transfer to
        currentPrintTransferInfo = printInfo;
        currentPrintTransferInfo.setFileHandle(message.getFileHandle());
        // The job ID is reported before the properties and data are sent, so a job can be reported
        // as created and still fail later.
        listener.onPrintJobCreated(message.getJobID());

        //Check if we have to SetJobProperties otherwise sendWriteMessage
        if (printInfo.getJobProperty() != null) {
          JobProperty currentJobProperty = printInfo.getJobProperty();
          // The job ID exists only in the response, so it is put on the properties before they are
          // written.
          currentJobProperty.setJobID(message.getJobID());
          sendJobProperties(message, printInfo, currentJobProperty);
        } else {
          sendWriteMessage(message, printInfo);
        }
      }
    });
    mainController.queueMessage(printMessage);
  }

  private void sendWriteMessage(final PrintStartResponseMessage message, final HPLPPTransferInfo printInfo) {
    //Write Message Response Handling
    RequestListener<FileWriteResponseMessage> fileWriteRequestListener = getFileWriteResponseMessageRequestListener(printInfo);

    // Send file transfer message
    FileWriteRequestMessage fileWriteRequest = new FileWriteRequestMessage();
    // Each packet fills one target message minus the write header. For example, a 244 byte max
    // message with a 10 byte header carries 234 bytes of image per packet. The size follows
    // whichever controller is main when the transfer starts.
    printInfo.setPacketSize(mainController.getTargetMaxMessageSize() - fileWriteRequest.getHeaderByteSize());
    fileWriteRequest.setFileHandle(message.getFileHandle());
    fileWriteRequest.setFileData(printInfo.getImageData(), printInfo.getCurrentPosition(), printInfo.getPacketSize());

    MessageQueueItem fileWriteMessage = fileWriteRequest.createQueueItem(fileWriteRequestListener);
    mainController.queueMessage(fileWriteMessage);
  }

  /**
   * Writes the job properties of a new print job, then starts the file transfer.
   */
  private void sendJobProperties(final PrintStartResponseMessage message, final HPLPPTransferInfo printInfo, JobProperty jobProperty) {
    RequestListener<WriteJobPropertyResponseMessage> jobPropertyListener = new RequestListener<WriteJobPropertyResponseMessage>() {
      @Override
      public void onResponse(WriteJobPropertyResponseMessage response) {
        sendWriteMessage(message, printInfo);
      }

      @Override
      public void onError(Exception e) {
        // If the property write fails, the transfer is dropped and no file data is sent.
        currentPrintTransferInfo = null;
        listener.onOperationError(Operation.PRINT, e);
      }
    };
    WriteJobPropertyRequestMessage jobPropertyRequest = new WriteJobPropertyRequestMessage(jobProperty);
    mainController.queueMessage(jobPropertyRequest.createQueueItem(jobPropertyListener));
  }

  /**
   * Builds the listener that handles file write responses for a transfer
   *
   * @param transferInfo The {@code HPLPPTransferInfo} object for file responds
   * @return a listener that sends the next packet and reports progress, completion or errors
   */
  private RequestListener<FileWriteResponseMessage> getFileWriteResponseMessageRequestListener(final HPLPPTransferInfo transferInfo) {
    // One listener serves a whole transfer, print or firmware, and decides between PRINT and
    // UPDATE callbacks by transfer type.
    return new RequestListener<FileWriteResponseMessage>() {
      @Override
      public void onError(Exception e) {
        // Errors on a paused firmware transfer are dropped and its transfer info is kept. A paused
        // image transfer is cleared but not reported as an error.
        if (transferInfo.getTransferType() == HPLPPTransferInfo.TransferType.FIRMWARE &&
                transferInfo.getTransferState() != HPLPPTransferInfo.TransferState.PAUSE) {
          currentUpdateTransferInfo = null;
          listener.onOperationError(Operation.UPDATE, e);
        } else if (transferInfo.getTransferType() == HPLPPTransferInfo.TransferType.IMAGE) {
          currentPrintTransferInfo = null;
          if (transferInfo.getTransferState() != HPLPPTransferInfo.TransferState.PAUSE) {
            listener.onOperationError(Operation.PRINT, e);
          }
        }
      }

      @Override
      public void onResponse(FileWriteResponseMessage message) {
        FileWriteRequestMessage nextStatus = new FileWriteRequestMessage();
        nextStatus.setFileHandle(message.getFileHandle());
        // Status 1 confirms the packet and asks for the next one, status 2 ends the transfer, and
        // status 3 is treated as a pause. Any other status fails the transfer and clears its
        // current transfer info.
        if (message.getStatus() == 1) {
          // The received length is confirmed before the next packet is cut from the current
          // position, so these two calls must stay in this order.
          transferInfo.confirmPage(message.getReceivedLength());
          nextStatus.setFileData(transferInfo.getImageData(), transferInfo.getCurrentPosition(), transferInfo.getPacketSize());

          /* Let Listener know of progress */
          if (transferInfo.getTransferType() == HPLPPTransferInfo.TransferType.FIRMWARE) {
            listener.onOperationProgress(Operation.UPDATE, transferInfo.getProgress());
          } else {
            listener.onOperationProgress(Operation.PRINT, transferInfo.getProgress());
          }

          Log.d(LOG_TAG, "STATUS: " + message.getStatus() + " RECEIVED: " + message.getReceivedLength() + " TOTAL: " + message.getTotalLength());
          // Next packet
          mainController.queueMessage(nextStatus.createQueueItem(this));
        } else if (message.getStatus() == 2) {
          transferInfo.setTransferState(HPLPPTransferInfo.TransferState.COMPLETE);
          if (transferInfo.getTransferType() == HPLPPTransferInfo.TransferType.FIRMWARE) {
            // The final received length is confirmed so progress reaches its end value before
            // completion is reported.
            transferInfo.confirmPage(message.getReceivedLength());
            listener.onOperationProgress(Operation.UPDATE, transferInfo.getProgress());
            currentUpdateTransferInfo = null;
            listener.onOperationCompleted(Operation.UPDATE);
            Log.d(LOG_TAG, "STATUS: " + message.getStatus() + " RECEIVED Completed: " + message.getReceivedLength() + " TOTAL: " + message.getTotalLength());
          } else {
            transferInfo.confirmPage(message.getReceivedLength());
            listener.onOperationProgress(Operation.PRINT, transferInfo.getProgress());
            currentPrintTransferInfo = null;
            listener.onOperationCompleted(Operation.PRINT);
          }
        } else if (message.getStatus() == 3) {
          transferInfo.setTransferState(HPLPPTransferInfo.TransferState.PAUSE);
          if (transferInfo.getTransferType() == HPLPPTransferInfo.TransferType.FIRMWARE) {
            // A paused background update keeps currentUpdateTransferInfo and reports no error.
            // Other paused updates are cleared and reported as failed.
            if (transferInfo.getUpdateTypeIdentifier() != null && transferInfo.getUpdateTypeIdentifier() == UpdateTypeIdentifier.BACKGROUND) {
              return;
            }
            currentUpdateTransferInfo = null;
            listener.onOperationError(Operation.UPDATE, new Exception("Update failed"));
          } else {
            currentPrintTransferInfo = null;
            listener.onOperationError(Operation.PRINT, new Exception("Print Transfer failed"));
          }
        } else {
          if (transferInfo.getTransferType() == HPLPPTransferInfo.TransferType.FIRMWARE) {
            currentUpdateTransferInfo = null;
            listener.onOperationError(Operation.UPDATE, new Exception("Update failed"));
          } else {
            currentPrintTransferInfo = null;
            listener.onOperationError(Operation.PRINT, new Exception("Print Transfer failed"));
          }
        }
      }
    };
  }

  /**
   * Method to start the Firmware apply process after the firmware image transfer
   * is completed
   *
   * @param timingIdentifier    The {@code UpdateTimingidentifier} for apply update message
   * @param crc                 The {@code int} of the  device firmware CRC
   * @param hplppCallback       The {@code HPLPPCallback<Void>} from UI
   */
  private void sendApplyFirmwareUpdate(UpdateTimingIdentifier timingIdentifier, int crc, HPLPPCallback<Void> hplppCallback) {
    UpdateApplyRequestMessage requestMessage = new UpdateApplyRequestMessage();
    requestMessage.setCRC(crc);
    requestMessage.setTiming(timingIdentifier.getValue());
    MessageQueueItem messageQueueItem = requestMessage.createQueueItem(new RequestListener<UpdateApplyResponseMessage>() {
      @Override
      public void onError(Exception e) {
        Log.e(LOG_TAG, "sendApplyFirmwareUpdate:Firmware Update Apply Failed:" + e.getMessage());
        hplppCallback.onResult(null, e);
      }

      @Override
      public void onResponse(UpdateApplyResponseMessage message) {
        // The transfer info is cleared only after a successful apply; on error it stays current.
        currentUpdateTransferInfo = null;
        hplppCallback.onResult(null, null);
      }
    });
    mainController.queueMessage(messageQueueItem);
  }

  private void sendFirmwareUpdate(final HPLPPTransferInfo transferInfo) {
    // Start the update process by sending the update start message
    UpdateStartRequestMessage updateReq = new UpdateStartRequestMessage();
    updateReq.setUpdateLength(transferInfo.getLength());
    // The type is set only for BACKGROUND; other updates keep the request's default type.
    if (transferInfo.getUpdateTypeIdentifier() == UpdateTypeIdentifier.BACKGROUND) {
      updateReq.setUpdateType(UpdateTypeIdentifier.BACKGROUND.getValue());
    }
    updateReq.setUpdateUID(transferInfo.calculateSHA());
    MessageQueueItem updateMessage = updateReq.createQueueItem(new RequestListener<UpdateStartResponseMessage>() {
      @Override
      public void onError(Exception e) {
        Log.e(LOG_TAG, "sendFirmwareUpdate:Firmware Update Apply Failed:" + e.getMessage());
        listener.onOperationError(Operation.UPDATE, e);
      }

      @Override
      public void onResponse(UpdateStartResponseMessage message) {
        // Parse byte array into packet requests to send to write file
        currentUpdateTransferInfo = transferInfo;
        transferInfo.setTransferState(HPLPPTransferInfo.TransferState.TRANSFERRING);

        FileWriteRequestMessage fileWriteRequest = new FileWriteRequestMessage();
        fileWriteRequest.setFileHandle(message.getFileHandle());

        // Listen for firmware transfer write status
        currentUpdateTransferInfo.setFileHandle(message.getFileHandle());
        // The packet size is taken from the main controller at start time, with the same header
        // deduction as for prints.
        transferInfo.setPacketSize(mainController.getTargetMaxMessageSize() - fileWriteRequest.getHeaderByteSize());
        // Writing starts at the offset the target returns, not at zero. An offset equal to the
        // image length leaves nothing remaining.
        transferInfo.setCurrentPosition(message.getOffset());

        // With nothing left to send, completion is reported right away and no file write is
        // queued.
        if (transferInfo.remaining() == 0) {
          transferInfo.setTransferState(HPLPPTransferInfo.TransferState.COMPLETE);
          listener.onOperationCompleted(Operation.UPDATE);
          return;
        }

        fileWriteRequest.setFileData(transferInfo.getImageData(), transferInfo.getCurrentPosition(), transferInfo.getPacketSize());

        RequestListener<FileWriteResponseMessage> requestListener = getFileWriteResponseMessageRequestListener(transferInfo);
        MessageQueueItem fileWriteRequestMessage = fileWriteRequest.createQueueItem(requestListener);
        mainController.queueMessage(fileWriteRequestMessage);
      }
    });
    mainController.queueMessage(updateMessage);
  }

  /*
  * Method to pause the firmware update and then print
  * */
  private void sendFirmwarePause(final HPLPPPrintParameters params) {
    Log.d(LOG_TAG, "ADDING FW PAUSE TO QUEUE");
    pauseUpdate((result, e) -> {
      if (e != null) {
        Log.d(LOG_TAG, "FIRMWARE UNSUCCESSFULLY CANCELED: " + e.getMessage());
        listener.onOperationError(Operation.PRINT, (Exception) e);
      } else {
        Log.d(LOG_TAG, "FIRMWARE SUCCESSFULLY CANCELED");
        noFirmwareTransferPrint(params);
      }
    });
  }

  /**
   * Reads the given status fields from the device through the {@link #mainController}.
   *
   * @param fields Array of bytes specifying which status fields to read
   * @param readStatusResponseHplppCallback Callback to be returned with the {@link ReadStatusResponseMessage} for that request
   */
  public void readAvailableStatus(byte[] fields, HPLPPCallback<ReadStatusResponseMessage> readStatusResponseHplppCallback) {
    StatusFields[] statusFields = new StatusFields[fields.length];
    for(int i = 0; i < fields.length; i++) {
      statusFields[i] = StatusFields.valueOf(fields[i]);
    }
    readAvailableStatus(statusFields, readStatusResponseHplppCallback);
  }

  /**
   * Reads status information from the device engine available through the {@link #mainController}
   *
   * @param fields The status fields to read
   * @param statusResponseHplppCallback Callback to be returned with the {@link ReadStatusResponseMessage} for that request
   */
  public void readAvailableStatus(StatusFields[] fields, HPLPPCallback<ReadStatusResponseMessage> statusResponseHplppCallback) {
    readAvailableStatus(mainController, fields, statusResponseHplppCallback);
  }

  /**
   * Reads status information explicitly from the controller provided
   *
   * @param controller The specific controller on which to issue your read command.
   * @param fields The status fields to read
   * @param callback Callback to be returned with the {@link ReadStatusResponseMessage} for that request
   */
  private void readAvailableStatus(Controller controller, StatusFields[] fields, HPLPPCallback<ReadStatusResponseMessage> callback) {
    // A missing controller is reported through the callback, not thrown. The public overloads pass
    // mainController, which stays null until a BTC controller exists.
    if (controller == null) {
      Log.e(LOG_TAG, "readAvailableStatus:Controller unavailable");
      callback.onResult(null, new Exception("Controller unavailable"));
      return;
    }
    MessageQueueItem req = supportHelper.buildReadStatus(fields).createQueueItem(new RequestListener<ReadStatusResponseMessage>() {
      @Override
      public void onError(Exception e) {
        callback.onResult(null, e);
      }

      @Override
      public void onResponse(ReadStatusResponseMessage message) {
        callback.onResult(message, null);
      }
    });
    controller.queueMessage(req);
  }

  /**
   * Reads the given {@link SystemAttributeFields} from the device through the {@link #mainController}.
   *
   * @param fields Array of bytes specifying which system attributes to read
   * @param systemAttributeResponseHplppCallback Callback with the response or an exception
   */
  public void readSystemAttributes(byte[] fields, HPLPPCallback<ReadSystemAttributeResponseMessage> systemAttributeResponseHplppCallback) {
    SystemAttributeFields[] attributeFields = new SystemAttributeFields[fields.length];
    for(int i = 0; i < fields.length; i++) {
      attributeFields[i] = SystemAttributeFields.valueOf(fields[i]);
    }
    readSystemAttributes(attributeFields, systemAttributeResponseHplppCallback);
  }

  /**
   * Reads through the main controller and reports a missing controller through the callback.
   */
  public void readSystemAttributes(SystemAttributeFields[] fields, HPLPPCallback<ReadSystemAttributeResponseMessage> systemAttributeResponseHplppCallback) {
    readSystemAttributes(mainController, fields, systemAttributeResponseHplppCallback);
  }

  private void readSystemAttributes(Controller controller, SystemAttributeFields[] fields, HPLPPCallback<ReadSystemAttributeResponseMessage> systemAttributeResponseHplppCallback) {
    if (controller == null) {
      Log.e(LOG_TAG, "readSystemAttributes:Controller unavailable");
      systemAttributeResponseHplppCallback.onResult(null, new Exception("Controller unavailable"));
      return;
    }
    MessageQueueItem req = supportHelper.buildReadSystemAttribute(fields).createQueueItem(new RequestListener<ReadSystemAttributeResponseMessage>() {
      @Override
      public void onError(Exception e) {
        systemAttributeResponseHplppCallback.onResult(null, e);
      }

      @Override
      public void onResponse(ReadSystemAttributeResponseMessage message) {
        systemAttributeResponseHplppCallback.onResult(message, null);
      }
    });
    controller.queueMessage(req);
  }

  /**
   * Writes one attribute over the main controller. A missing controller is reported through the
   * callback.
   */
  public void writeSystemAttributes(SystemAttribute systemAttribute, HPLPPCallback<WriteSystemAttributeResponseMessage> hplppCallback) {
    if (mainController == null) {
      Log.e(LOG_TAG, "writeSystemAttributes:Controller unavailable");
      hplppCallback.onResult(null, new Exception("Controller unavailable"));
      return;
    }
    WriteSystemAttributeRequestMessage requestMessage = new WriteSystemAttributeRequestMessage(systemAttribute);
    MessageQueueItem req = requestMessage.createQueueItem(new RequestListener<WriteSystemAttributeResponseMessage>() {
      @Override
      public void onError(Exception e) {
        hplppCallback.onResult(null, e);
      }

      @Override
      public void onResponse(WriteSystemAttributeResponseMessage message) {
        hplppCallback.onResult(message, null);
      }
    });
    mainController.queueMessage(req);
  }

  /**
   * Each byte is mapped through SystemConfigAttribute.valueOf before the read over the main
   * controller.
   */
  public void readSystemConfiguration(byte[] attributeIds, HPLPPCallback<ReadSystemConfigResponseMessage> systemConfigResponseHPLPPCallback) {
    SystemConfigAttribute[] systemConfigAttributes = new SystemConfigAttribute[attributeIds.length];
    for (int i = 0; i < attributeIds.length; i++) {
      systemConfigAttributes[i] = SystemConfigAttribute.valueOf(attributeIds[i]);
    }
    readSystemConfiguration(systemConfigAttributes, systemConfigResponseHPLPPCallback);
  }

  public void readSystemConfiguration(SystemConfigAttribute[] attributes, HPLPPCallback<ReadSystemConfigResponseMessage> systemConfigResponseHPLPPCallback) {
    readSystemConfiguration(mainController, attributes, systemConfigResponseHPLPPCallback);
  }

  private void readSystemConfiguration(Controller controller, SystemConfigAttribute[] attributes, HPLPPCallback<ReadSystemConfigResponseMessage> systemConfigResponseHPLPPCallback) {
    if (controller == null) {
      Log.e(LOG_TAG, "readSystemConfiguration:Controller unavailable");
      systemConfigResponseHPLPPCallback.onResult(null, new Exception("Controller unavailable"));
      return;
    }
    MessageQueueItem req = supportHelper.buildReadSystemConfig(attributes).createQueueItem(new RequestListener<ReadSystemConfigResponseMessage>() {
      @Override
      public void onError(Exception e) {
        systemConfigResponseHPLPPCallback.onResult(null, e);
      }

      @Override
      public void onResponse(ReadSystemConfigResponseMessage message) {
        systemConfigResponseHPLPPCallback.onResult(message, null);
      }
    });
    controller.queueMessage(req);
  }

  public void writeSystemConfiguration(SystemConfig systemConfig, HPLPPCallback<WriteSystemConfigurationResponseMessage> writeSystemConfigResponse) {
    if (mainController == null) {
      Log.e(LOG_TAG, "writeSystemConfiguration:Controller unavailable");
      writeSystemConfigResponse.onResult(null, new Exception("Controller unavailable"));
      return;
    }
    WriteSystemConfigRequestMessage requestMessage = new WriteSystemConfigRequestMessage(systemConfig);
    MessageQueueItem req = requestMessage.createQueueItem(new RequestListener<WriteSystemConfigurationResponseMessage>() {
      @Override
      public void onError(Exception e) {
        writeSystemConfigResponse.onResult(null, e);
      }

      @Override
      public void onResponse(WriteSystemConfigurationResponseMessage message) {
        writeSystemConfigResponse.onResult(message, null);
      }
    });
    mainController.queueMessage(req);
  }

  /**
   * Starts the switch into BTC once the BLE connection is set up.
   */
  private void startSwitch() {
    Log.d(LOG_TAG, "Connection setup complete");
    // Create BTC controller for switch if we haven't already
    if (mainController == null) {
      Log.d(LOG_TAG, "getting BTC address");
      ReadSystemAttributeRequestMessage requestMesg = new ReadSystemAttributeRequestMessage();
      requestMesg.addAttribute(SystemAttributeFields.BLUETOOTH_MAC_ADDRESS);
      requestMesg.addAttribute(SystemAttributeFields.DEVICE_ID);
      requestMesg.addAttribute(SystemAttributeFields.CUSTOM_NAME);
      requestMesg.addAttribute(SystemAttributeFields.DEVICE_SUB_MODEL);

      bleController.queueMessage(requestMesg.createQueueItem(new RequestListener<ReadSystemAttributeResponseMessage>() {
        @Override
        public void onResponse(ReadSystemAttributeResponseMessage message) {
          if (message.getDeviceBluetoothMacAddress() != null && !message.getDeviceBluetoothMacAddress().isEmpty()) {
            if (message.getDeviceId() != null) {
              BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
              BluetoothDevice btcDevice = adapter.getRemoteDevice(message.getDeviceBluetoothMacAddress());
              if (btcDevice != null) {
                /* Finally, create a BTC controller which we'll eventually use for main communication */
                if (mainController == null) {
                  // Don't overwrite a BTC controller that may have just been injected
                  createBtcController(btcDevice);
                }
              }
            }
          }

          // If that passed we should have our BTC controller now.
          if (mainController != null) {
            sendBTCListen();
          } else {
            Log.e(LOG_TAG, "Can't get Bluetooth address");
            // Without a BTC controller the switch cannot happen, so the BLE link is dropped.
            bleController.disconnect();
          }
        }

        @Override
        public void onError(Exception e) {
          Log.e(LOG_TAG, "BLE read mac error ", e);
          bleController.disconnect();
        }
      }));

    } else {
      // and then send the final command
      sendBTCListen();
    }
  }

  /**
   * Sends the interface control request that asks the target to switch to BTC.
   */
  private void sendBTCListen() {
    // If the main link is already connected, for example through a reverse connection, no switch
    // request is sent and BLE is simply dropped.
    if (mainController != null && mainController.getConnectedState() == TransportInterface.ConnectedState.CONNECTED) {
      // BTC is already up, so the BLE link is no longer needed
      Log.d(LOG_TAG, "BTC Already Established, disconnecting BLE");
      bleController.disconnect();
    } else {

      // Debug overrides for reverse connect or staying on BLE
      if (HPLPPOverrideOptions.getInstance().isHPLPPForceReverseConnect()) {
        setupBTCReconnect();
      } else if (HPLPPOverrideOptions.getInstance().isHPLPPForceStayOnBLE()) {
        setupStayOnBLE();
      } else {
        Log.d(LOG_TAG, "SENDING ICR MESSAGE");
        InterfaceControlRequestMessage mesg = new InterfaceControlRequestMessage((byte) 2);
        mesg.setBtcRequest(InterfaceControlRequestMessage.BTC_REQUEST_LISTEN);

        bleController.queueMessage(mesg.createQueueItem(new RequestListener<InterfaceControlResponseMessage>() {
          @Override
          public void onResponse(InterfaceControlResponseMessage message) {
            Log.d(LOG_TAG, "ICR RESPONSE");
            // The ICR was accepted: drop the BLE link so the BTC controller connects once it is down
            isSwitching = true;
            bleController.disconnect();

          }

          @Override
          public void onError(Exception e) {
            // A failed request drops BLE without setting isSwitching, so the main controller is
            // not started by the BLE listener.
            bleController.disconnect();
          }
        }));
      }
    }
  }

  /**
   * Setup reconnection controller if its not started already
   */
  private void startupReconnectController() {
    // Created at most once, and only for devices with a classic address. If setup fails, the field
    // stays null and the caller falls back to BLE.
    if (reconnectController == null && device.getClassic() != null) {
      ReconnectionController rc = new ReconnectionController(context, reconnectionListener);
      try {
        rc.setup();
      } catch (HPLPPException f) {
        Log.e(LOG_TAG, "Can't spin up reconnection controller", f);
        return;
      }
      // Only this device's classic address is allowed to connect back.
      rc.addAllowedDevice(device.getClassicAddress());
      reconnectController = rc;
    }
  }

  /**
   * Set up pairing via UUID reconnect
   *
   */
  private void setupBTCReconnect() {
    // Get the reconnect controller up and running
    startupReconnectController();

    // Reverse connect needs both a running reconnection controller and a host MAC, from the
    // constructor or fetchHostMac. Lacking either, the client stays on BLE.
    if (reconnectController == null || hostMac == null) {
      // If it's still null, we can't reverse pair, so we should just continue over BLE
      Log.d(LOG_TAG, "giving up on BTC reconnect");
      setupStayOnBLE();
    } else {

      Log.d(LOG_TAG, "sending ICR reverse connect message");
      InterfaceControlRequestMessage reverseICR = new InterfaceControlRequestMessage((byte) 2);
      reverseICR.setBtcRequest(InterfaceControlRequestMessage.BTC_REQUEST_UUID_RECONNECT);

      reverseICR.setConnectMac(hostMac);
      reverseICR.setConnectUUID(reconnectController.getReconnectUUID());

      MessageQueueItem revReq = reverseICR.createQueueItem(new RequestListener<InterfaceControlResponseMessage>() {
        @Override
        public void onResponse(InterfaceControlResponseMessage message) {
          Log.d(LOG_TAG, "interface control suceeded");
          // Give the target time to connect back before dropping the BLE link
          new Handler().postDelayed(() -> bleController.disconnect(), BLE_DISCONNECT_DELAY);

        }

        @Override
        public void onError(Exception e) {
          Log.e(LOG_TAG, "UUID reconnect call failed", e);
          bleController.disconnect();
        }
      });
      // Only the reverse connect request gets the longer 10 second timeout.
      revReq.setTimeout(REVERSE_CONNECT_MESSAGE_TIMEOUT);
      bleController.queueMessage(revReq);
    }
  }

  /**
   * Pairs over BLE and asks the target for the fast BLE mode, then keeps BLE as the main link.
   */
  private void setupStayOnBLE() {
    Log.d(LOG_TAG, "Setting up controllers to stay on BLE");
    // Pairing must succeed before the BLE interface request is sent; a pairing failure drops the
    // BLE link.
    bleController.interfacePair(new TransportInterface.TransportInterfacePairingListener() {
      @Override
      public void onPaired() {
        InterfaceControlRequestMessage mesg = new InterfaceControlRequestMessage((byte) 1);
        mesg.setBleRequest(InterfaceControlRequestMessage.BLE_REQUEST_FAST);

        bleController.queueMessage(mesg.createQueueItem(new RequestListener<InterfaceControlResponseMessage>() {
          @Override
          public void onResponse(InterfaceControlResponseMessage message) {
            consolidateStayOnBle();
          }

          @Override
          public void onError(Exception e) {
            // Continue on BLE even if the fast mode is rejected
            Log.e(LOG_TAG, "ble fast rejected, continuing either way");
            // Even a rejected request leaves BLE as the main link.
            consolidateStayOnBle();
          }
        }));
      }

      @Override
      public void onError(Exception e) {
        Log.e(LOG_TAG, "Pairing over BLE failed, can't continue on BLE link", e);
        bleController.disconnect();
      }
    });
  }

  /**
   * After this, mainController and bleController refer to one object, and state is recomputed from
   * it. Setup is DONE: the BLE link completed its setup before the switch began.
   */
  private void consolidateStayOnBle() {
    // Use the BLE controller as the main controller
    setMainController(bleController);
    setupState = SetupState.DONE;
    if (listener != null) {
      listener.onConnectedStateChanged(getConnectedState());
      listener.onOnboardingStateChanged(getOnboardingState());
    }
  }

  /**
   * Combines both controllers into one state. With no main controller, only BLE counts. While
   * switching, the answer is CONNECTING. Otherwise a live main link wins and is held at CONNECTING
   * until setup is DONE; a live BLE link alone also gives CONNECTING.
   */
  public TransportInterface.ConnectedState getConnectedState() {
    if (mainController == null) {
      // No main controller yet, only BLE can be in progress
      return bleController != null && bleController.getConnectedState() != TransportInterface.ConnectedState.DISCONNECTED ?
              TransportInterface.ConnectedState.CONNECTING :
              TransportInterface.ConnectedState.DISCONNECTED;
    } else if (isSwitching) {
      // While switching, intermediate transitions are reported as connecting
      return TransportInterface.ConnectedState.CONNECTING;
    } else {
      // One of the controllers in use here needs to be not disconnected, otherwise we're disconnected.
      TransportInterface.ConnectedState blec = TransportInterface.ConnectedState.DISCONNECTED;
      if (bleController != null) {
        blec = bleController.getConnectedState();
      }
      TransportInterface.ConnectedState brc = mainController.getConnectedState();
      if (brc != TransportInterface.ConnectedState.DISCONNECTED) {
        // Until setup is done, report connecting rather than connected
        return setupState == SetupState.DONE ?
                (brc == TransportInterface.ConnectedState.CONNECTED ? TransportInterface.ConnectedState.CONNECTED : TransportInterface.ConnectedState.CONNECTING) :
                TransportInterface.ConnectedState.CONNECTING;
      } else if (blec != TransportInterface.ConnectedState.DISCONNECTED) {
        // if the BLE controller is still around though, we're connecting.
        return TransportInterface.ConnectedState.CONNECTING;
      } else {
        return TransportInterface.ConnectedState.DISCONNECTED;
      }
    }
  }

  /**
   * Derived from getConnectedState first. PAIRING covers the switch and the main link coming up,
   * and GATHERING_INFO means the main link is connected but setup is not complete.
   */
  public TransportInterface.OnboardingState getOnboardingState() {
    TransportInterface.ConnectedState state = getConnectedState();
    if (state == TransportInterface.ConnectedState.CONNECTED) {
      return TransportInterface.OnboardingState.READY;
    } else if (state == TransportInterface.ConnectedState.DISCONNECTED) {
      return TransportInterface.OnboardingState.DISCONNECTED;
    } else if (isSwitching || (mainController != null && mainController.getConnectedState() == TransportInterface.ConnectedState.CONNECTING)) {
      // The main controller is coming up after the BLE link
      return TransportInterface.OnboardingState.PAIRING;
    } else if (setupState == SetupState.INITIALIZING && mainController != null && mainController.getConnectedState() == TransportInterface.ConnectedState.CONNECTED) {
      return TransportInterface.OnboardingState.GATHERING_INFO;
    } else {
      return TransportInterface.OnboardingState.CONNECTING;
    }
  }

  /**
   * Starts a firmware update transfer with the given parameters.
   *
   * @param params The {@link HPLPPUpdateParameters} with the firmware image and update type
   */
  public void update(HPLPPUpdateParameters params) {
    // The transfer info becomes current only once the target answers the update start.
    HPLPPTransferInfo updateInfo = new HPLPPTransferInfo(params.getImageData(), HPLPPTransferInfo.TransferType.FIRMWARE);
    if (params.getTypeIdentifier() != null) {
      updateInfo.setUpdateTypeIdentifier(params.getTypeIdentifier());
    }
    sendFirmwareUpdate(updateInfo);
  }

  public void applyUpdate(HPLPPApplyUpdateParameters params, HPLPPCallback<Void> callback) {
    sendApplyFirmwareUpdate(params.getTimingIdentifier(), params.getCRC(), callback);
  }

  /*
  Stops the current update transfer, if any
   */
  public void pauseUpdate(HPLPPCallback<Void> hplppCallback) {
    // Having no transfer in progress is reported as success with a null error. sendFirmwarePause
    // relies on this to go ahead and print.
    if (currentUpdateTransferInfo == null) {
      Log.w(LOG_TAG, "pauseUpdate - Aborted due to missing file handle");
      hplppCallback.onResult(null, null);
      return;
    }
    Log.d(LOG_TAG, "pauseUpdate - Found update file handle");
    sendPauseTransfer(currentUpdateTransferInfo, hplppCallback);
  }

  /*
  Process for PausingPrint
   */
  public void pausePrint(HPLPPCallback<Void> hplppCallback) {
    if (currentPrintTransferInfo == null) {
      Log.w(LOG_TAG, "pausePrint - Aborted due to missing file handle");
      hplppCallback.onResult(null, null);
      return;
    }
    Log.d(LOG_TAG, "pausePrint - Found print file handle");
    sendPauseTransfer(currentPrintTransferInfo, hplppCallback);
  }

  /**
   * Instructs the target module to cancel the file transfer currently active.
   */
  @Deprecated
  public void pauseTransfer(HPLPPCallback<Void> hplppCallback) {
    // A print transfer is checked before an update transfer.
    if (currentPrintTransferInfo != null) {
      pausePrint(hplppCallback);
    } else if (currentUpdateTransferInfo != null) {
      pauseUpdate(hplppCallback);
    } else {
      Log.w(LOG_TAG, "pauseTransfer - Aborted due to missing file handle");
      hplppCallback.onResult(null, null);
    }
  }

  /**
   * A file write carrying only the handle is sent as the pause request. Only a status 3 reply
   * counts as paused; any other status is passed to the callback as an error.
   */
  private void sendPauseTransfer(HPLPPTransferInfo transferInfo, HPLPPCallback<Void> hplppCallback) {
    FileWriteRequestMessage requestMessage = new FileWriteRequestMessage();
    requestMessage.setFileHandle(transferInfo.getFileHandle());
    MessageQueueItem req = requestMessage.createQueueItem(new RequestListener<FileWriteResponseMessage>() {
      @Override
      public void onResponse(FileWriteResponseMessage message) {
        if (message.getStatus() == 3) {
          Log.d(LOG_TAG, "pauseTransfer - Successfully cancelled transfer");
          // Marking the transfer PAUSE makes the shared write listener skip reporting errors that
          // arrive for it afterwards.
          transferInfo.setTransferState(HPLPPTransferInfo.TransferState.PAUSE);
          if (transferInfo.getTransferType() == HPLPPTransferInfo.TransferType.IMAGE) {
            listener.onOperationPaused(Operation.PRINT);
          } else listener.onOperationPaused(Operation.UPDATE);
          hplppCallback.onResult(null, null);
        } else {
          Log.e(LOG_TAG, "pauseTransfer - Failed to cancel transfer with status: " + message.getStatus());
          hplppCallback.onResult(null, new Exception("Unexpected status: " + message.getStatus()));
        }
      }

      @Override
      public void onError(Exception e) {
        Log.e(LOG_TAG, "pauseTransfer - Failed to cancel transfer with exception: " + e.getMessage());
        hplppCallback.onResult(null, e);
      }
    });
    mainController.queueMessage(req);
  }

  /**
   * Determine if the underlying device supports a given job property, based on the support helper.
   *
   * @param job The field of the property.
   * @return the boolean value of whether or not he property is supported.
   */
  public boolean supportsJobProperty(JobPropertyFields job) {
    return supportHelper.supportsJobProperty(job);
  }
  /**
   * The byte is mapped through JobPropertyFields.valueOf before the support check.
   */
  public boolean supportsJobProperty(byte fieldId) {
    return supportHelper.supportsJobProperty(JobPropertyFields.valueOf(fieldId));
  }

  /**
   * Returns whether the connected device reports support for a given trigger action, based on the support helper.
   *
   * @param triggerActionIdentifier the trigger action
   * @return whether the action is supported
   */
  public boolean supportsAction(TriggerActionIdentifier triggerActionIdentifier) {
    return supportsAction(triggerActionIdentifier.getValue());
  }

  public boolean supportsAction(short triggerActionIdentifier) {
    return supportHelper.supportsAction(triggerActionIdentifier);
  }

  /**
   * Triggers the device to perform an action on the device engine. Actions the support helper doesn't report as
   * supported fail right away through the callback.
   *
   * @param identifier The identifier to issue to the device engine.
   * @param callback Callback for your benefit to know if the action was successful
   */
  public void triggerAction(TriggerActionIdentifier identifier, HPLPPCallback<Void> callback) {
    triggerAction(identifier.getValue(), callback);
  }

  public void triggerAction(short triggerActionIdentifier, HPLPPCallback<Void> callback) {
    // Actions the support helper does not list are never sent to the device.
    if (supportHelper.supportsAction(triggerActionIdentifier)) {
      TriggerActionRequestMessage req = new TriggerActionRequestMessage(triggerActionIdentifier);
      MessageQueueItem mesg = req.createQueueItem(new RequestListener<TriggerActionResponseMessage>() {
        @Override
        public void onResponse(TriggerActionResponseMessage message) {
          Log.d(LOG_TAG, "triggerAction - Successfully triggered action: " + triggerActionIdentifier);
          callback.onResult(null, null);
        }

        @Override
        public void onError(Exception e) {
          Log.e(LOG_TAG, "triggerAction - Failed to trigger action with exception: " + e.getMessage());
          callback.onResult(null, e);
        }
      });
      mainController.queueMessage(mesg);
    } else{
      Log.e(LOG_TAG, "triggerAction - Failed due to command not supported");
      callback.onResult(null, new Exception("Command not supported by device"));
    }
  }

  /**
   * Asks the target device to remove a job from its queue.
   *
   * @param jobId The job id to remove
   * @param callback Callback for success or failure
   */
  public void dropPrintJob(short jobId, HPLPPCallback<DeletionStatus> callback) {
    DropJobRequestMessage req = new DropJobRequestMessage(jobId);

    mainController.queueMessage(new MessageQueueItem(req, new RequestListener<DropJobResponseMessage>() {
      @Override
      public void onResponse(DropJobResponseMessage message) {
        Log.d(LOG_TAG, "dropPrintJob - Successfully dropped print job");
        callback.onResult(DeletionStatus.SUCCESS, null);
      }

      @Override
      public void onError(Exception e) {
        Log.w(LOG_TAG, "dropPrintJob - Failed to drop print job with exception: " + e.getMessage());

        // Error code 0x05 maps to NOT_FOUND and 0x0C to NOT_ALLOWED. Any other code, or an error
        // that is no HPLPPException, gives UNKNOWN_ERROR.
        if (e instanceof HPLPPException) {
          byte code = ((HPLPPException) e).getErrorCode();
          if (code == 0x05) {
            callback.onResult(DeletionStatus.NOT_FOUND, e);
          } else if (code == 0x0C) {
            callback.onResult(DeletionStatus.NOT_ALLOWED, e);
          } else {
            callback.onResult(DeletionStatus.UNKNOWN_ERROR, e);
          }
        } else {
          callback.onResult(DeletionStatus.UNKNOWN_ERROR, e);
        }
      }
    }));
  }

  private ReadJobPropertyRequestMessage buildReadAllSupportedJobPropertyCmd(short jobID) {
    return supportHelper.buildReadJobProperties(new ReadJobPropertyRequestMessage(jobID));
  }

  /**
   * Fetches the job list from the target and returns the cached {@link JobProperty} list. Properties are read only
   * for jobs that are new since the last call; the cache is kept in {@link RemoteJobsCache}.
   *
   * @param callback Callback with your job list or an exception
   */
  public void fetchPrintJobs(HPLPPCallback<Collection<JobProperty>> callback) {
    mainController.queueMessage(new ListJobsRequestMessage().createQueueItem(new RequestListener<ListJobsResponseMessage>() {
      @Override
      public void onResponse(ListJobsResponseMessage message) {
        Log.d(LOG_TAG, "fetchPrintJobs - Obtained print job list");

        // The cache lives across calls, so later calls read properties only for jobs added since
        // the last list.
        if (remoteJobsCache == null) {
          remoteJobsCache = new RemoteJobsCache();
        }

        // Update the cache of job IDs
        RemoteJobsCache.UpdateResult result = remoteJobsCache.updateJobList(message.getJobIds());
        remoteJobsCache.setJobIds(message.getJobIds());

        // Send requests for any new items
        final Map<Short, JobProperty> jobsToRead = new HashMap<>();
        for (JobProperty p : result.getAddedJobs()) {
          jobsToRead.put(p.getJobID(), p);
        }

        for (JobProperty jobToRead : jobsToRead.values()) {
          MessageQueueItem report = buildReadAllSupportedJobPropertyCmd(jobToRead.getJobID()).createQueueItem(new RequestListener<ReadJobPropertyResponseMessage>() {
            final short jobID = jobToRead.getJobID();

            @Override
            public void onResponse(ReadJobPropertyResponseMessage message) {
              Log.d(LOG_TAG, "fetchPrintJobs - Obtained print job properties");
              remoteJobsCache.addOrUpdateJob(message.getProperties());
              jobsToRead.remove(message.getProperties().getJobID());

              if (jobsToRead.size() == 0) {
                Log.d(LOG_TAG, "fetchPrintJobs - Successfully returned the updated print job list");
                callback.onResult(remoteJobsCache.allJobs(), null);
              }
            }

            @Override
            public void onError(Exception e) {
              Log.e(LOG_TAG, "fetchPrintJobs - Failed to obtain job properties with exception: " + e.getMessage());

              if (e instanceof HPLPPException) {
                byte error = ((HPLPPException) e).getErrorCode();
                // Code 5, the same code dropPrintJob maps to NOT_FOUND, removes the job from the
                // cache. Other errors keep any cached entry.
                if (error == 5) {
                  remoteJobsCache.removeJob(jobID);
                }
              }

              // Here we should continue
              jobsToRead.remove(this.jobID);
              if (jobsToRead.size() == 0) {
                Log.d(LOG_TAG, "fetchPrintJobs - Successfully returned the updated print job list");
                callback.onResult(remoteJobsCache.allJobs(), null);
              }
            }
          });
          mainController.queueMessage(report);
        }

        // Return if there's no work to do
        if (result.getAddedJobs().size() == 0) {
          Log.d(LOG_TAG, "fetchPrintJobs - Successfully returned the local print job list");
          callback.onResult(remoteJobsCache.allJobs(), null);
        }
      }

      @Override
      public void onError(Exception e) {
        Log.e(LOG_TAG, "fetchPrintJobs - Failed to obtain print job list with exception: " + e.getMessage());
        callback.onResult(null, e);
      }
    }));
  }

  /**
   * Reads the feature table for the connected device and returns a {@link FeatureTable} object.
   * <p>
   * The cached feature table of the support helper is returned when its version matches the feature set version
   * reported by the device; otherwise a feature discovery is run and the result is cached.
   *
   * @param discoveryTableHplppCallback Callback that will be returned with the discovery table or an exception
   */
  public void fetchFeatureTable(HPLPPCallback<FeatureTable> discoveryTableHplppCallback) {
    ReadSystemAttributeRequestMessage requestMsg = new ReadSystemAttributeRequestMessage();
    requestMsg.addAttribute(SystemAttributeFields.FEATURE_SET_VERSION);
    mainController.queueMessage(requestMsg.createQueueItem(new RequestListener<ReadSystemAttributeResponseMessage>() {
      @Override
      public void onResponse(ReadSystemAttributeResponseMessage message) {
        Log.d(LOG_TAG, "fetchFeatureTable - Obtained feature set version");
        // The cached table is reused only when its version equals the feature set version the
        // device reports. A missing table or version runs discovery.
        if (supportHelper.getFeatureTable() != null && supportHelper.getFeatureTable().getVersion() != null && supportHelper.getFeatureTable().getVersion().equals(message.getFeatureSetVersion())) {
          Log.e(LOG_TAG, "fetchFeatureTable - Successfully returned cached feature table");
          discoveryTableHplppCallback.onResult(supportHelper.getFeatureTable(), null);
        } else {
          runFeatureDiscovery(discoveryTableHplppCallback);
        }
      }

      @Override
      public void onError(Exception e) {
        Log.e(LOG_TAG, "fetchDiscoveryTable - Failed to fetch discovery table with exception: " + e.getMessage());
        discoveryTableHplppCallback.onResult(null, e);
      }
    }));
  }

  /**
   * Discovery returns a file handle. The file is read in chunks into one buffer until no data
   * remains, then parsed with the reported format and cached in the support helper.
   */
  private void runFeatureDiscovery(final HPLPPCallback<FeatureTable> callback) {
    FeatureDiscoveryRequestMessage featureDiscoveryMsg = new FeatureDiscoveryRequestMessage();
    mainController.queueMessage(featureDiscoveryMsg.createQueueItem(new RequestListener<FeatureDiscoveryResponseMessage>() {
      @Override
      public void onResponse(final FeatureDiscoveryResponseMessage featureDiscoveryRsp) {
        Log.d(LOG_TAG, "runFeatureDiscovery - Obtained feature table file handle");
        final ByteArrayOutputStream receivedFeatureTableBytes = new ByteArrayOutputStream();
        RequestListener<FileReadResponseMessage> fileReadRequestListener = new RequestListener<FileReadResponseMessage>() {
          @Override
          public void onResponse(FileReadResponseMessage message) {
            if (message.getData() != null) {
              try {
                receivedFeatureTableBytes.write(message.getData());

                if (message.hasRemaining()) {
                  // Read more file
                  mainController.queueMessage(new FileReadRequestMessage(featureDiscoveryRsp.getFileHandle()).createQueueItem(this));
                } else {
                  Log.d(LOG_TAG, "runFeatureDiscovery - Obtained feature table data");
                  // Done reading file
                  try {
                    FeatureTable ft = FeatureTable.createFromData(receivedFeatureTableBytes.toByteArray(), featureDiscoveryRsp.getDiscoveryFormat());
                    Log.d(LOG_TAG, "runFeatureDiscovery - Successfully obtained feature table");
                    supportHelper.setFeatureTable(ft);
                    callback.onResult(ft, null);
                  } catch (HPLPPException f) {
                    Log.e(LOG_TAG, "runFeatureDiscovery - Failed to parse feature table with exception: " + f.getMessage());
                    callback.onResult(null, f);
                  }
                }
              } catch (IOException e) {
                Log.e(LOG_TAG, "runFeatureDiscovery - Failed to obtain feature table data with exception: " + e.getMessage());
                callback.onResult(null, e);
              }
            } else {
              callback.onResult(null, new Exception("Data not available"));
            }
          }

          @Override
          public void onError(Exception e) {
            Log.e(LOG_TAG, "runFeatureDiscovery - Failed to obtain feature table data with exception: " + e.getMessage());
            callback.onResult(null, e);
          }
        };
        FileReadRequestMessage fileReadMsg = new FileReadRequestMessage(featureDiscoveryRsp.getFileHandle());
        mainController.queueMessage(fileReadMsg.createQueueItem(fileReadRequestListener));
      }

      @Override
      public void onError(Exception e) {
        Log.e(LOG_TAG, "runFeatureDiscovery - Failed to obtain feature table file handle with exception: " + e.getMessage());
        callback.onResult(null, e);
      }
    }));
  }

  /**
   * Returns the cached host mac, or reads it from the target's BTC interface configuration and caches it.
   *
   * @param callback Callback containing the host mac string
   */
  public void fetchHostMac(HPLPPCallback<String> callback) {
    // A cached value, including one passed to the constructor, is returned without asking the
    // device.
    if (hostMac != null) {
      Log.d(LOG_TAG, "fetchHostMac - Successfully returned cached host mac");
      callback.onResult(hostMac, null);
      return;
    }
    BTCIFConfigRequestMessage req = new BTCIFConfigRequestMessage();
    mainController.queueMessage(req.createQueueItem(new RequestListener<BTCIFConfigResponseMessage>() {
      @Override
      public void onResponse(BTCIFConfigResponseMessage message) {
        Log.e(LOG_TAG, "fetchHostMac - Successfully obtained host mac");
        // Cached here so a later reverse connect can use it.
        hostMac = message.getHostMac();
        callback.onResult(hostMac, null);
      }

      @Override
      public void onError(Exception e) {
        Log.e(LOG_TAG, "fetchHostMac - Failed to obtain host mac with exception: " + e.getMessage());
        callback.onResult(null, e);
      }
    }));
  }

  public void setTime(HPLPPCallback<Void> callback) {
    TimeZone timeZone = TimeZone.getDefault();
    Date now = new Date();
    int offset = timeZone.getOffset(now.getTime());
    // Sends epoch milliseconds and the zone offset in seconds, daylight saving included for the
    // current instant. For example, UTC+5:30 gives 19,800,000 ms, which is sent as 19800.
    SetTimeRequestMessage req = new SetTimeRequestMessage(System.currentTimeMillis(), offset / 1000);
    mainController.queueMessage(req.createQueueItem(new RequestListener<SetTimeResponseMessage>() {
      @Override
      public void onResponse(SetTimeResponseMessage message) {
        Log.d(LOG_TAG, "setTime - Successfully set time");
        callback.onResult(null, null);
      }

      @Override
      public void onError(Exception e) {
        Log.e(LOG_TAG, "setTime - Failed to set time with exception: " + e.getMessage());
        callback.onResult(null, e);
      }
    }));
  }

  public void sendEngineMessageAction(int appResponseCode, int buttonID, HPLPPCallback<Void> callback) {
    EngineMessageActionMessage request = new EngineMessageActionMessage(appResponseCode, buttonID);
    mainController.queueMessage(request.createQueueItem(new RequestListener<EngineMessageActionResponse>() {
      @Override
      public void onResponse(EngineMessageActionResponse message) {
        Log.d(LOG_TAG, "sendEngineMessageAction - Successfully sent engine message action");
        callback.onResult(null, null);
      }

      @Override
      public void onError(Exception e) {
        Log.e(LOG_TAG, "sendEngineMessageAction - Failed to send engine message action with exception: " + e.getMessage());
        callback.onResult(null, e);
      }
    }));
  }

  /**
   * Uses the same chunked read as feature discovery. A chunk without data ends the read with a
   * "Data not available" error.
   */
  public void fetchVirtualReport(short reportId, HPLPPCallback<VirtualReport> callback) {
    VirtualReportRequestMessage virtualReportMsg = new VirtualReportRequestMessage(reportId);
    mainController.queueMessage(virtualReportMsg.createQueueItem(new RequestListener<VirtualReportResponseMessage>() {
      @Override
      public void onResponse(final VirtualReportResponseMessage virtualReportRsp) {
        final ByteArrayOutputStream receivedVirtualReportBytes = new ByteArrayOutputStream();
        RequestListener<FileReadResponseMessage> fileReadRequestListener = new RequestListener<FileReadResponseMessage>() {
          @Override
          public void onResponse(FileReadResponseMessage message) {
            if (message.getData() != null) {
              try {
                receivedVirtualReportBytes.write(message.getData());

                if (message.hasRemaining()) {
                  // Read more file
                  mainController.queueMessage(new FileReadRequestMessage(virtualReportRsp.getFileHandle()).createQueueItem(this));
                } else {
                  // Done reading file
                  try {
                    VirtualReport report = VirtualReport.createFromData(receivedVirtualReportBytes.toByteArray(), virtualReportRsp.getFormat());
                    callback.onResult(report, null);
                  } catch (HPLPPException f) {
                    callback.onResult(null, f);
                  }
                }
              } catch (IOException e) {
                callback.onResult(null, e);
              }
            } else {
              callback.onResult(null, new Exception("Data not available"));
            }
          }

          @Override
          public void onError(Exception e) {
            callback.onResult(null, e);
          }
        };
        FileReadRequestMessage fileReadMsg = new FileReadRequestMessage(virtualReportRsp.getFileHandle());
        mainController.queueMessage(fileReadMsg.createQueueItem(fileReadRequestListener));
      }

      @Override
      public void onError(Exception e) {
        callback.onResult(null, e);
      }
    }));
  }

  /**
   * Outcome of dropPrintJob.
   */
  public enum DeletionStatus {
    SUCCESS,
    NOT_FOUND,
    NOT_ALLOWED,
    UNKNOWN_ERROR
  }

  /**
   * Whether the main link has reported setup complete since it last connected.
   */
  private enum SetupState {
    INITIALIZING,
    DONE
  }

  /**
   * Says which transfer a listener callback refers to.
   */
  public enum Operation {
    UPDATE,
    PRINT
  }

  /**
   * Interface definition of what a listener can hear from HPLPP
   * <ul>
   *   <li>onConnectedStateChanged a method that fires whenever any connection is established, dropped, or started</li>
   *   <li>onBluetoothStackError an assorted Bluetooth stack error</li>
   *   <li>onTargetEvent will fire whenever an HPLPP device sends an asynchronous event</li>
   * </ul>
   */
  public interface HPLPPListener {
    void onConnectedStateChanged(TransportInterface.ConnectedState state);

    void onBluetoothStackError(Exception e);

    void onTargetEvent(TargetEvent event);

    void onOperationCompleted(Operation type);

    void onOperationProgress(Operation type, float progress);

    void onOperationPaused(Operation type);

    void onOperationError(Operation type, Exception e);

    void onConnectionFull();

    /**
     * Receive the job id for a created print job
     * @param jobID The job id of the created print
     */
    void onPrintJobCreated(Short jobID);

    void onOnboardingStateChanged(TransportInterface.OnboardingState state);

    void sendAnalyticsEvent(
            String category,
            String event,
            String label
    );
  }

  /**
   * Gets either a result or an error. Several calls pass null for both on success.
   */
  public interface HPLPPCallback<T> {
    void onResult(T t, Throwable e);
  }
}
