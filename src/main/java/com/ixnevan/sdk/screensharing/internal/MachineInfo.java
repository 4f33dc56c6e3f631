/*
 * Mutable record for one machine in a buddy list, with public fields that callers fill. Its
 * display name is the numeric dyngateId as text.
 */
package com.ixnevan.sdk.screensharing.internal;

public class MachineInfo implements BuddyListElement {

  public int                        buddyId;
  public long                       dyngateId;
  public StatusCodes.PresenceState  status;
  public int                        flags;
  public int                        port;
  public int                        index;

  @Override
  public String toString() {
    return "Machine buddyID=" + this.buddyId + " dyngateID=" + this.dyngateId;
  }

  @Override
  public String getDisplayName() {
    // For example dyngateId 123456789 is shown as "123456789".
    return String.valueOf(dyngateId);
  }
}
