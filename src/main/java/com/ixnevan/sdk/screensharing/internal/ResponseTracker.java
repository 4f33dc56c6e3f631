/*
 * Records which of three handshake responses have arrived; isComplete treats any level of 1 or
 * below as complete, while higher levels need all three.
 */
package com.ixnevan.sdk.screensharing.internal;

class ResponseTracker
{
  private boolean deviceInfoReceived = false;
  private boolean modulesReceived = false;
  private boolean accessControlsReceived = false;

  void onResponse(RSCommandType command) {
    // Other command types are ignored, and no flag is ever cleared once set.
    switch (command) {
    case RSCmdDiscoverModulesResponse:
      this.modulesReceived = true;
      break;
    case RSCmdDeviceInfo:
      this.deviceInfoReceived = true;
      break;
    case RSCmdSendAccessControls:
      this.accessControlsReceived = true;
    }
  }

  boolean isComplete(int level)
  {
    return (level <= 1) || ((this.accessControlsReceived) && (this.modulesReceived) && (this.deviceInfoReceived));
  }
}
