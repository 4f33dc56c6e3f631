/*
 * Bridges chat between the local event hub and the remote RS_Chat stream in both directions.
 * Outgoing: a listener registered in onStart turns each EVENT_CHAT_SEND_MESSAGE event into a
 * TVCmdChat command and reports whether the send worked as EVENT_CHAT_SENDING_STATUS. Incoming:
 * handleTvCommand unpacks the message, type and sender of a TVCmdChat command into an
 * EVENT_CHAT_MESSAGE_RECEIVED event. onStop removes the listener, so outgoing chat is forwarded
 * only between onStart and onStop.
 */
package com.ixnevan.sdk.screensharing.internal;

import com.ixnevan.corelib.logging.Logging;
import com.ixnevan.teamviewerlib.event.EventHub;

class ChatModule extends RemoteSupportModule
{
  /**
   * Runs once for each send-message event while registered; the text and message type are copied
   * unchanged from the event into the command.
   */
  private EventListener2 chatListener = new EventListener2()
  { 
    @Override
    public void onEvent(EventHub.EventType type, EventProperties args)
    {
      int type2 = args.getInt(EventParam.EP_CHAT_MESSAGE_TYPE);
      String message = args.getString(EventParam.EP_CHAT_MESSAGE);

      StreamCommand t = new StreamCommand(CommandContext.TVCmdChat);
      t.put(CommandContext.ChatField.Message, message);
      t.put(CommandContext.ChatField.MessageType, type2);
      // The result of sendTvCommandTo goes out unchanged in the status event, so a failed send is
      // reported to listeners and is not retried here.
      boolean success = sendTvCommandTo(t, ScreenSharingTypes.StreamType.StreamType_RS_Chat);

      EventProperties status = new EventProperties();
      status.putBool(EventParam.EP_CHAT_STATUS, success);
      EventHub.getInstance().dispatchEvent(EventHub.EventType.EVENT_CHAT_SENDING_STATUS, status);
    }

  };

  public ChatModule()
  {
    super(ModuleType.Chat, 1);
  }

  @Override
  protected boolean onStart()
  {
    return EventHub.getInstance().addListener(chatListener, EventHub.EventType.EVENT_CHAT_SEND_MESSAGE);
  }

  @Override
  protected boolean onStop()
  {
    // A failed removal is only logged; onStop still reports success.
    if (!EventHub.getInstance().removeListener(chatListener))
      Logging.error("ModuleChat", "unregister listener failed!");
    TvNotificationManager.cancelNotification(4);
    return true;
  }

  @Override
  protected boolean onInitialize()
  {
    // Binds the module to the same stream that outgoing messages are sent on.
    setStreamType(ScreenSharingTypes.StreamType.StreamType_RS_Chat);
    return true;
  }

  @Override
  public boolean handleTvCommand(StreamCommand command)
  {
    StreamCommand in = command;
    boolean result = false;

    // Commands of any other context leave the result false, so they count as not handled.
    if (in.getCommandContext() == CommandContext.TVCmdChat)
    {
      String message = "";
      EmptyStringParam stringParam = in.getStringField(CommandContext.ChatField.Message);
      // A missing message is logged, but the event is still sent with an empty string; a missing
      // type stays ENTRY_UNDEFINED without a log, and a missing sender becomes
      // Participant.UNKNOWN.
      if (stringParam.code > 0)
        message = stringParam.payload;
      else
        Logging.error("ModuleChat", "processCommand: message missing");

      ParticipantList.EntryType messageType = ParticipantList.EntryType.ENTRY_UNDEFINED;
      IntField intParam = in.getIntField(CommandContext.ChatField.MessageType);
      if (intParam.type > 0)
        messageType = ParticipantList.EntryType.fromValue(intParam.value);

      Participant participant = Participant.UNKNOWN;
      LongField longParam = in.getLongField(PacketField.SenderParticipantID);
      if (longParam.type > 0)
        participant = new Participant(longParam.value);
      else
        Logging.error("ModuleChat", "processCommand: sender missing");

      EventProperties args = new EventProperties();
      args.putLong(EventParam.EP_CHAT_SENDER_PARTICIPANT_ID, participant.getValue());
      args.putInt(EventParam.EP_CHAT_MESSAGE_TYPE, messageType.getValue());
      args.putString(EventParam.EP_CHAT_MESSAGE, message);
      EventHub.getInstance().dispatchEvent(EventHub.EventType.EVENT_CHAT_MESSAGE_RECEIVED, args);
      // Every TVCmdChat command counts as handled, even when some of its fields were missing.
      result = true;
    }
    return result;
  }

  @Override
  public boolean handleRsCommand(RemoteSupportMessage msg)
  {
    return super.handleRsCommand(msg);
  }


}
