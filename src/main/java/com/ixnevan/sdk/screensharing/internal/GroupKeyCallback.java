/*
 * On an Ok response, adds the group with the returned id and this callback's preset name and key
 * to the manager as owned.
 */
package com.ixnevan.sdk.screensharing.internal;

class GroupKeyCallback implements BuddyListManager.ResponseCallback
{
  BuddyListManager manager;
  String groupName;
  byte[] groupKey;

  @Override
  public void onResponse(ResponseStatus status, String message, int messageNumber, BuddyCommand command)
  {
    if (status == ResponseStatus.Ok)
    {
      int groupID = command.getIntField(CommandCode.MessageField.GroupID).value;
      manager.addGroup(groupID, groupName, groupKey, true);
    }
  }
}
