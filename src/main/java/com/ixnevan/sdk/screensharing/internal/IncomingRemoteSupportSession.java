/*
 * Runs the device side of an incoming remote support session as a state machine that moves from
 * setup through run, teardownpending and teardown to ended. All transitions go through
 * sendConnectionMode, and each transition has side effects such as timers, notifications, module
 * callbacks and final cleanup. Remote support messages arrive through dispatchCommand and stream
 * commands through setImageListener. Replies leave through onSessionOpened, or through
 * onSessionClosed when an answer is expected, in which case the request type is queued in
 * pendingResponses. A graceful teardown waits until that queue is empty or a 10 s timer fires. The
 * setup timer and the end timer bound the other phases.
 */
package com.ixnevan.sdk.screensharing.internal;

import android.app.Notification;
import android.content.Context;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;

import com.ixnevan.corelib.logging.Logging;
import com.ixnevan.sdk.screensharing.R;
import com.ixnevan.teamviewerlib.bcommands.BCommand;
import com.ixnevan.teamviewerlib.event.EventHub;
import com.ixnevan.teamviewerlib.settings.Settings;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class IncomingRemoteSupportSession extends AbstractTvSession implements ScreenSharingCallback, SessionListener, ScreenSharingListener2, ScreenSharingStatus, SessionEventListener2
{
  private static final String ms_logTag = "SessionIncomingRemoteSupport";
  /**
   * Passed unchanged to Dialog.setTimeout for the remote-control confirmation dialog, so its unit
   * is whatever that method uses.
   */
  private static final int ANSWER_TIMEOUT_RESIDUAL = 30;
  private final String remoteName;
  /**
   * Holds SystemClock uptime when run is entered. On entering teardown it is overwritten with the
   * elapsed length, so after teardown it no longer holds a start time.
   */
  private long sessionStartMillis = 0;
  /**
   * The authoritative session state. It starts in setup and is changed only inside
   * sendConnectionMode.
   */
  private SessionState state2 = SessionState.setup;
  /**
   * Records the phase implied by the last received protocol command, through updateLastState. It
   * is kept apart from state2 and does not trigger transitions.
   */
  private SessionState lastState = SessionState.undefined;
  /**
   * Makes the final cleanup branch of stop2 run at most once. That branch is reached only when the
   * state is none of setup, run, teardownpending or teardown.
   */
  private AtomicBoolean destroyed = new AtomicBoolean(false);
  /**
   * The RSCmdAskConfirmationResponse held back while the remote-control dialog is open.
   * onUserConfirmation takes it and clears it. stop2 releases it unsent if the session ends first.
   */
  private RemoteSupportMessage pendingConfirmation = null;
  /**
   * Request types sent through onSessionClosed whose answers have not arrived. Duplicates are
   * allowed, and each matching response removes one entry. Every access synchronizes on the list
   * itself.
   */
  private final List<RSCommandType> pendingResponses = new LinkedList<RSCommandType>();
  /**
   * Armed for 10 s by tryCompleteTeardown while in teardownpending with answers outstanding. When
   * it fires, the origin is marked as timeout and the state is forced to teardown, which runs
   * finishTeardown.
   */
  private final ScheduledRunnable pendingResponsesTimer = new ScheduledRunnable(new Runnable()
  {
    @Override public void run()
    {
      Logging.error(ms_logTag, "PendingResponses timeout");
      setTeardownOrigin(DisconnectReason.timeout);
      if (getSessionState() != SessionState.teardownpending) {
        Logging.error(ms_logTag, "PendingResponses timeout");
      }
      sendConnectionMode(SessionState.teardown);
    }
  });
  /**
   * Tells finishTeardown and sendSessionTeardownResponse who started the teardown, which decides
   * who sends RSCmdSessionEnd and which reason is reported.
   */
  private DisconnectReason teardownOrigin = DisconnectReason.undefined;
  private final Object teardownLock = new Object();
  /**
   * Acquired in the constructor and released by stop2. The field is nulled before release so a
   * second cleanup finds nothing to release.
   */
  private PowerManager.WakeLock wakeLock;
  private final MultimediaManager multimedia = new MultimediaManager();
  /**
   * Filled by handleRequestSession: index holds the partner version, value the partner flags,
   * flags the agreed flags, and id the negotiated version. The rest of the class queries hasFlag
   * with 2 and 8.
   */
  private BitFlags negotiation = new BitFlags();
  /**
   * Told the type of every message sent through onSessionOpened. sendSetupComplete asks it, with
   * the negotiated version, whether setup may be completed.
   */
  private final ResponseTracker responseTracker = new ResponseTracker();
  /**
   * Its field name is the string registered in showRemoteControlConfirmation for the positive
   * button, so renaming it requires changing that string as well.
   */
  public final ResultCallback onRSAskForConfirmationPositive = new ResultCallback()
  {
    @Override public void onResult(Dialog dialog)
    {
      dialog.dismiss();
      onUserConfirmation(true);
    }
  };
  /**
   * Registered under its field name for the negative button. The dialog is dismissed before the
   * denial is sent.
   */
  public final ResultCallback onRSAskForConfirmationNegative = new ResultCallback()
  {
    @Override public void onResult(Dialog dialog)
    {
      dialog.dismiss();
      onUserConfirmation(false);
    }
  };
  /**
   * Scheduled for 10 s in start. When it fires, it acts only if the session is still in setup,
   * treating the stall as a network loss and tearing down without waiting for answers.
   */
  private final ScheduledRunnable setupTimer = new ScheduledRunnable(new Runnable()
  {
    @Override public void run()
    {
      if (state2 == SessionState.setup) {
        Logging.warning(ms_logTag, "Setup timed out.");
        setTeardownOrigin(DisconnectReason.network);
        clearPendingAndTeardown();
      }
    }
  });
  /**
   * Armed for 3 s after answering a partner-initiated teardown. If the partner's RSCmdSessionEnd
   * does not cancel it in time, it forces the ended state itself.
   */
  private final ScheduledRunnable endTimer = new ScheduledRunnable(new Runnable()
  {
    @Override public void run()
    {
      Logging.warning(ms_logTag, "Did not receive endSession in time.");
      sendConnectionMode(SessionState.ended);
    }
  });
  /**
   * Reacts to EVENT_STREAM_IN_REGISTERED by registering the incoming stream with the window
   * together with its required features. Only the remote support stream types listed below are
   * subscribed, and every other type is ignored.
   */
  private final EventListener2 streamListener = new EventListener2()
  {
    @Override public void onEvent(EventHub.EventType eventType, EventProperties properties)
    {
      int streamId = properties.getInt(EventParam.EPARAM_STREAM_ID);
      int streamType = properties.getInt(EventParam.EPARAM_STREAM_TYPE);
      int requiredFeatures = properties.getInt(EventParam.EPARAM_STREAM_REQUIRED_FEATURES);
      switch (ScreenSharingTypes.StreamType.fromValue(streamType)) {
      case StreamType_RemoteSupport:
      case StreamType_RS_Misc:
      case StreamType_RS_Monitoring:
      case StreamType_RS_Apps:
      case StreamType_RS_Processes:
      case StreamType_RS_Configuration:
      case StreamType_RS_Logs:
      case StreamType_RS_Screenshot:
      case StreamType_RS_Chat:
      case StreamType_RS_Legacy:
        ScreenSharingTypes.StreamType type = ScreenSharingTypes.StreamType.fromValue(streamType);
        Logging.debug(ms_logTag, "Subscribing " + type + "(" + streamId + ")");
        getWindow().registerStream(streamId, type, requiredFeatures);
        break;
      default:  /* do nothing */ break;
      }
    }
  };

  /**
   * Wires this instance into the RSModuleManager singleton as sender, config and status, so
   * modules send and query through it. The wake lock is taken immediately and held until stop2.
   * Outside SDK builds a connect notification with id 1 is shown and a foreground service is
   * started. stop2 later reuses id 1.
   */
  public IncomingRemoteSupportSession(SessionController sessionController)
  {
    super(sessionController, ConnectionTypes.SessionType.RemoteSupport, false);
    RSModuleManager rsManager = RSModuleManager.getInstance();
    rsManager.setSender((SessionListener)this);
    rsManager.setConfig((ScreenSharingListener2)this);
    rsManager.setStatus((ScreenSharingStatus)this);
    PowerManager powMgr = (PowerManager)ContextHelper.getSystemService(Context.POWER_SERVICE);
    this.wakeLock = powMgr.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "TeamViewer");
    wakeLock.acquire();
    remoteName = sessionController.getSessionInfo().getDisplayName();
    if (!BuildFlags.IS_SCREEN_SHARING_SDK) {
      Notification notification =
        TvNotificationManager.createNotification(ContextHelper.getString(R.string.tv_rs_notification_title),
          HelperFuncs.formatString(R.string.tv_rs_notification_connect_text, remoteName),
          ContextHelper.getString(R.string.tv_rs_notification_connect_ticker),
          R.drawable.tv_notification_icon, true);
      TvNotificationManager.showNotification(notification, 1);
      ServiceLauncher.startService(ContextHelper.getContext(), notification);
    }
  }

  /**
   * The stream listener is added before the outgoing stream is registered, so stream registrations
   * that follow are seen. Setup must then complete within 10000 ms or setupTimer tears the session
   * down.
   */
  @Override public void start()
  {
    Logging.info(ms_logTag, " irs session start");
    EventHub.getInstance().addListener(streamListener, EventHub.EventType.EVENT_STREAM_IN_REGISTERED);
    getWindow().registerOutgoingStream(ScreenSharingTypes.StreamType.StreamType_RemoteSupport);
    setupTimer.scheduleOnce(10000);
  }

  @Override public boolean handleEvent(CloseReason info)
  {
    // The timeout is not handled here; the session is torn down instead.
    sendSessionTeardown(info);
    // Returns false in every case, after starting a local teardown or an immediate teardown,
    // depending on the state.
    return false;
  }

  /**
   * Network-loss handling depends on the state. In setup it tears down at once without waiting. In
   * run it enters teardownpending so outstanding answers can still arrive. In teardownpending it
   * drops them and forces teardown. In teardown it does nothing. Only in ended or undefined does
   * it release resources, for example when sendConnectionMode(ended) calls back here after state2
   * is already ended.
   */
  @Override public void stop2()
  {
    boolean destroy = false;
    SessionState currentState = getSessionState();
    if (currentState == SessionState.setup) {
      Logging.info(ms_logTag, "Disconnect from network during session setup.");
      this.setupTimer.cancelTask();
      this.setTeardownOrigin(DisconnectReason.network);
      this.clearPendingAndTeardown();
    }
    //Session was still running when the network connection was lost.
    else if (currentState == SessionState.run) {
      Logging.info(ms_logTag, "Want to destroy, but session is running!");
      this.setTeardownOrigin(DisconnectReason.network);
      this.sendConnectionMode(SessionState.teardownpending);
    }
    //Network connection was lost during teardown. Rush things a little.
    else if (currentState == SessionState.teardownpending) {
      Logging.info(ms_logTag, "Destroy from network. Forcing teardown.");
      this.setTeardownOrigin(DisconnectReason.network);
      this.clearPendingAndTeardown();
    }
    else if (currentState == SessionState.teardown) {
      Logging.info(ms_logTag, "Called destroy() while session is in teardown!");
    } else if (destroyed.getAndSet(true)) {
      Logging.warning(ms_logTag, "Session already destroyed!");
    } else {
      destroy = true;
    }
    if (destroy) {
      Logging.info(ms_logTag, "destroying SessionIncomingRemoteSupport");
      this.pendingResponsesTimer.cancelTask();
      this.setupTimer.cancelTask();
      this.endTimer.cancelTask();
      // The field is read and nulled first, so a repeated call cannot release the same lock twice.
      PowerManager.WakeLock wakelock = wakeLock;
      this.wakeLock = null;
      if (wakelock != null) {
        if (wakelock.isHeld()) {
          wakelock.release();
        } else {
          Logging.error(ms_logTag, "destroy() - release wake lock failed - already released");
        }
      }
      // Multimedia, the module manager, cleaners and the stream listener are shut down before the
      // base class cleanup.
      multimedia.shutdown();
      RSModuleManager.release();
      SessionCleaner.resetInstance();
      SubscriptionCleaner.destroy();
      EventHub.getInstance().removeListener(streamListener);
      super.cleanup();
      // A confirmation still waiting for the user is released without being sent.
      RemoteSupportMessage dialogTag = this.pendingConfirmation;
      this.pendingConfirmation = null;
      if (dialogTag != null) {
        dialogTag.release();
      }
      if (!BuildFlags.IS_SCREEN_SHARING_SDK) {
        ServiceLauncher.stopService(ContextHelper.getContext());
      }
      // The disconnect notification reuses id 1, replacing the connect one, and is cancelled after
      // a delay of 5000. Unlike the connect notification, it is shown in SDK builds too.
      String title = ContextHelper.getString(R.string.tv_rs_notification_title);
      String message = HelperFuncs.formatString(R.string.tv_qs_notification_disconnect_text, remoteName != null ? remoteName : "-");
      Notification notification = TvNotificationManager.createNotification(title,
        message,
        message,
        R.drawable.tv_notification_icon, false);
      TvNotificationManager.showNotification(notification, 1);
      TvNotificationManager.cancelNotificationDelayed(1, 5000);
      Logging.info(ms_logTag, "SessionIncomingRemoteSupport destroyed");
    }
  }

  /**
   * Synchronized, so remote support commands are handled one at a time on this object. Responses
   * to tracked requests are removed from pendingResponses, which also gives a pending teardown a
   * chance to complete. For the teardown response the handler runs first, so lastState is updated
   * before the state can move. Types not listed here go to the modules only in run or
   * teardownpending.
   */
  @Override public final synchronized void dispatchCommand(RemoteSupportMessage cmd)
  {
    switch (cmd.getRemoteType()) {
    case RSCmdRequestSession:
      handleRequestSession(cmd);
      break;
    case RSCmdDiscoverModules:
      handleDiscoverModules(cmd);
      break;
    case RSCmdRequestSessionResponse:
      removePendingResponse(cmd);
      handleRequestSessionResponse(cmd);
      break;
    case RSCmdSetupCompleteResponse:
      removePendingResponse(cmd);
      handleSetupCompleteResponse(cmd);
      break;
    case RSCmdSessionTeardown:
      handleSessionTeardown(cmd);
      break;
    case RSCmdSessionTeardownResponse:
      handleSessionTeardownResponse(cmd);
      removePendingResponse(cmd);
      break;
    case RSCmdSessionEnd:
      handleSessionEnd(cmd);
      break;
    case RSCmdSubscribeModules:
      handleSubscribeModules(cmd);
      break;
    case RSCmdSubscribeModulesConfirmed:
      removePendingResponse(cmd);
      handleSubscribeModulesConfirmed(cmd);
      break;
    case RSCmdUnsubscribeModules:
      handleUnsubscribeModules(cmd);
      break;
    case RSCmdUnsubscribeModulesResponse:
      handleUnsubscribeModulesResponse(cmd);
      break;
    case RSCmdDiscoverProvidedFeatures:
      handleDiscoverProvidedFeatures(cmd);
      break;
    case RSCmdRequestProvidedFeatures:
      handleRequestProvidedFeatures(cmd);
      break;
    case RSCmdSendAccessControls:
      handleAccessControls(cmd);
      break;
    case RSCmdAskConfirmation:
      handleAskConfirmation(cmd);
      break;
    default:
      if ((this.getSessionState() == SessionState.run) || (this.getSessionState() == SessionState.teardownpending)) {
        if (!RSModuleManager.getInstance().dispatchCommand(cmd)) {
          Logging.warning(ms_logTag, "received unexpected command: " + cmd.getRemoteType());
        }
      } else {
        Logging.warning(ms_logTag, "received unexpected command: " + cmd.getRemoteType());
      }
      break;
    }
  }

  /**
   * Routes stream commands. Only the default case counts as unprocessed, while
   * TVCmdNewParticipantUpAndRunning counts as processed with no action. Because the run check
   * comes first in the condition below, every command in run is also offered to the modules,
   * including ones already handled here.
   */
  @Override public void setImageListener(final StreamCommand cmd)
  {
    boolean processed = true;
    switch (cmd.getCommandContext()) {
    case TVCmdInfo:
      handleTvInfo(cmd);
      break;
    case TVCmdSendAccessControl:
      handleTvAccessControls(cmd);
      break;
    case TVCmdAskConfirmation:
      handleTvAskConfirmation(cmd);
      break;
    default:
      processed = false;
      break;
    case TVCmdNewParticipantUpAndRunning:
      break;
    case TVCmdMMPing: case TVCmdMMInit: case TVCmdMMQuit: case TVCmdMMAudData: case TVCmdMMVidData:
    case TVCmdMMNoiseGateEnable: case TVCmdMMAdjust: case TVCmdMMVideoFrameAck:
    case TVCmdInitRemoteAudio: case TVCmdRemoteAudioData:
      multimedia.processCommand(cmd);
      break;
    }
    if (((this.getSessionState() == SessionState.run) && RSModuleManager.getInstance().dispatchTvCommand(cmd))
      || (processed)) {
      return;
    }
    Logging.warning(ms_logTag, "processCommand: unexpected TVCommand " + cmd);
  }

  private void handleTvInfo(StreamCommand cmd)
  {
    // stop() here sends this side's capability info rather than ending the session.
    outputs.processCommand(cmd);
    // stop() sends this side's TVCmdInfo in answer to the supporter's.
    stop();
  }

  private void handleTvAccessControls(StreamCommand cmd)
  {
    inputs.applyMessage(cmd);
  }

  /**
   * Answers only when the WhatAccess field is present. The reply goes to the Requester participant
   * if given, otherwise to the window's destination. Unlike the remote support path,
   * AfterConfirmation never opens a dialog here: it is denied with UserChoice. Replies go through
   * sendCommand, so they are not tracked.
   */
  private void handleTvAskConfirmation(StreamCommand answerQuestion)
  {
    IntField what = answerQuestion.getIntField(CommandContext.AccessRequestField.WhatAccess);
    if (what.type > 0) {
      Logging.debug(ms_logTag, "Received TV AskConfirmation for " + what.value);
      LongField question = answerQuestion.getLongField(CommandContext.AccessRequestField.Requester);
      Participant me = (question.type > 0) ? new Participant(question.value) : this.getWindow().getDestinationParticipantId();
      StreamCommand answer = new StreamCommand(CommandContext.TVCmdAskConfirmation, me);
      answer.put(CommandContext.AccessRequestField.WhatAccess, what.value);
      AccessControlManager.AccessRight questionAccess = AccessControlManager.AccessRight.fromValue(what.value);
      switch (inputs.currentAccessControl.getLevel(questionAccess)) {
      case Allowed:
        answer.put(CommandContext.AccessRequestField.Answer, true);
        this.sendCommand(answer, false);
        break;
      case AfterConfirmation:
        answer.put(CommandContext.AccessRequestField.Answer, false);
        answer.put(CommandContext.AccessRequestField.DenyReason, AccessControlManager.ControlPolicy.UserChoice.getValue());
        this.sendCommand(answer, false);
        break;
      default:
        answer.put(CommandContext.AccessRequestField.Answer, false);
        answer.put(CommandContext.AccessRequestField.DenyReason, AccessControlManager.ControlPolicy.SessionRestriction.getValue());
        this.sendCommand(answer, false);
        break;
      }
    }
  }

  /**
   * After applying the partner's access controls, the local ones may be sent back.
   */
  private void handleAccessControls(RemoteSupportMessage cmd)
  {
    inputs.applyRsMessage(cmd);
    this.sendAccessControlsIfEnabled();
  }

  /**
   * When negotiated flag 2 is set (handleRequestSession sets it for protocol version 2), this
   * sends the local access controls and then tries to complete setup.
   */
  private void sendAccessControlsIfEnabled()
  {
    if (this.negotiation.hasFlag(2L)) {
      RemoteSupportMessage accessControl = inputs.createRsMessage(inputs.currentAccessControl);
      onSessionOpened(accessControl, ScreenSharingTypes.StreamType.StreamType_RemoteSupport);
      this.sendSetupComplete();
    }
  }

  /**
   * Negotiates the protocol. Nothing is sent unless both the version and flag fields are present.
   * Example: partner version 2 with flags 0x21 gives negotiated min(2,2)=2 and flags 0x21 & 0x1F =
   * 0x01, with bit 2 added, for 0x03. Partner version 1 with flags 0x08 gives version 1 and flags
   * 0x08, without bit 2.
   */
  private void handleRequestSession(RemoteSupportMessage cmd)
  {
    this.updateLastState(SessionState.setup);
    if (this.getSessionState() == SessionState.setup) {
      IntField partner = cmd.getIntField(RSCommandType.ProtocolFeatureParam.ProtocolVersion);
      LongField partnerFlagsField = cmd.getLongField(RSCommandType.ProtocolFeatureParam.FeatureFlags);
      if ((partner.type > 0) && (partnerFlagsField.type > 0)) {
        int partnerVersion = partner.value;
        // the local protocol version is 2
        int negotiated = Math.min(2, partnerVersion);
        long partnerFlags = partnerFlagsField.value;
        // Keeps only the low five partner bits; bits from 0x20 upward are dropped.
        long flags = 0x1fL & partnerFlags;
        if (negotiated > 1) {
          flags |= 2L;
        }
        negotiation.index = partnerVersion;
        negotiation.value = partnerFlags;
        negotiation.flags = flags;
        negotiation.id = negotiated;
        Logging.info(ms_logTag, "Partner protocol version: " + partnerVersion);
        Logging.info(ms_logTag, "negotiated protocol version: " + negotiated + " flags: " + flags);
        RemoteSupportMessage accept = new RemoteSupportMessage(RSCommandType.RSCmdRequestSessionResponse);
        accept.put(RSCommandType.ProtocolParam.ProtocolVersion, 2);
        accept.put(RSCommandType.ProtocolParam.UseProtocolVersion, negotiated);
        accept.put(RSCommandType.ProtocolParam.UseFeatureFlags, flags);
        // With bit 0x10 agreed, the response also names the server type: MobileSDK in SDK builds,
        // RemoteSupport in quick-support builds. Otherwise finishTeardown runs, yet the response
        // below is still sent with the Unknown code.
        if ((flags & 0x10L) != 0) {
          RemoteServerType serverType = RemoteServerType.RSServerType_Unknown;
          if (BuildFlags.IS_SCREEN_SHARING_SDK) {
            serverType = RemoteServerType.RSServerType_MobileSDK;
          } else if (BuildFlags.IS_QUICK_SUPPORT) serverType = RemoteServerType.RSServerType_RemoteSupport;
          if (serverType == RemoteServerType.RSServerType_Unknown) {
            finishTeardown();
          }
          accept.put(RSCommandType.ProtocolParam.ServerType, (int) serverType.getCode());
        }
        // Sent through onSessionOpened, so no answer is awaited for it.
        onSessionOpened(accept, ScreenSharingTypes.StreamType.StreamType_RemoteSupport);
      }
    } else {
      Logging.error(ms_logTag, "handleRequestSession: received unexpected command: RSCmdRequestSession");
    }
  }

  /**
   * In setup, the modules answer the discovery first, then device info goes out, then setup
   * completion is attempted.
   */
  private void handleDiscoverModules(RemoteSupportMessage cmd)
  {
    if (this.getSessionState() == SessionState.setup) {
      RSModuleManager.getInstance().dispatchCommand(cmd);
      this.sendDeviceInfo();
      this.sendSetupComplete();
    } else {
      Logging.error(ms_logTag, "handleDiscover:  wrong state");
    }
  }

  private void handleSetupCompleteResponse(RemoteSupportMessage cmd)
  {
    Logging.info(ms_logTag, " received setup complete");
    // Entering run cancels setupTimer and announces the session start.
    this.updateLastState(SessionState.run);
    if (this.getSessionState() == SessionState.setup) {
      this.sendConnectionMode(SessionState.run);
    } else {
      Logging.error(ms_logTag, "handleSetupCompleteResponse: wrong state");
    }
  }

  /**
   * A missing WhatAccess field leaves what at -1, which is still echoed and looked up. Allowed
   * rights are granted at once. For AfterConfirmation, desktop viewing is granted and raised to
   * Allowed so later requests pass directly. Remote control waits for the user. Any other right,
   * or any other level, is denied with SessionRestriction.
   */
  private void handleAskConfirmation(RemoteSupportMessage cmd)
  {
    AccessControlManager.AccessRight questionAccess;
    int what = -1;
    IntField intField = cmd.getIntField(RSCommandType.AccessRequestParam.WhatAccess);
    if (intField.type > 0) {
      what = intField.value;
    }
    RemoteSupportMessage accessControl = new RemoteSupportMessage(RSCommandType.RSCmdAskConfirmationResponse);
    accessControl.put(RSCommandType.AccessParam.WhatAccess, what);
    Logging.debug(ms_logTag, "Received RS AskConfirmation for " + what);
    questionAccess = AccessControlManager.AccessRight.fromValue(what);
    switch (inputs.currentAccessControl.getLevel(questionAccess)) {
    case Allowed:
      accessControl.put(RSCommandType.AccessParam.Answer, true);
      this.onSessionOpened(accessControl, ScreenSharingTypes.StreamType.StreamType_RemoteSupport);
      break;
    case AfterConfirmation:
      switch (questionAccess) {
      case AllowPartnerViewDesktop:
        accessControl.put(RSCommandType.AccessParam.Answer, true);
        inputs.currentAccessControl.setLevel(
          AccessControlManager.AccessRight.AllowPartnerViewDesktop,
          AccessControlManager.AccessLevel.Allowed);
        this.onSessionOpened(accessControl, ScreenSharingTypes.StreamType.StreamType_RemoteSupport);
        break;
      case RemoteControlAccess:
        // Stored before the dialog is shown so a button callback finds it. A second remote-control
        // request while one is open replaces the stored reply.
        this.pendingConfirmation = accessControl;
        Dialog answer = showRemoteControlConfirmation();
        answer.show();
        break;
      default:
        accessControl.put(RSCommandType.AccessParam.Answer, false);
        accessControl.put(RSCommandType.AccessParam.DenyReason, AccessControlManager.ControlPolicy.SessionRestriction.getValue());
        this.onSessionOpened(accessControl, ScreenSharingTypes.StreamType.StreamType_RemoteSupport);
        break;
      }
      break;
    default:
      accessControl.put(RSCommandType.AccessParam.Answer, false);
      accessControl.put(RSCommandType.AccessParam.DenyReason, AccessControlManager.ControlPolicy.SessionRestriction.getValue());
      this.onSessionOpened(accessControl, ScreenSharingTypes.StreamType.StreamType_RemoteSupport);
      break;
    }
  }

  /**
   * The dialog cannot be cancelled, so it can only be resolved by a button or its timeout. Both
   * buttons are registered against this session by the callback field names.
   */
  private Dialog showRemoteControlConfirmation()
  {
    String actualName = connection.getSessionInfo().getDisplayName();
    String title = ContextHelper.getFormattedString(R.string.tv_IDS_ACCESS_CONFIRMFOR, actualName);
    ConfirmationRegistry registry = DialogHolder.getDialogFactory();
    Dialog dialog = registry.createDialog();
    dialog.setCancelable(false);
    dialog.setTitle(title);
    dialog.setMessage(R.string.tv_IDS_ACCESS_ASKCONFIRMATION_FORREMOTECONTROL);
    dialog.setPositiveButton(R.string.tv_qs_allow);
    dialog.setNegativeButton(R.string.tv_qs_deny);
    dialog.setTimeout(IncomingRemoteSupportSession.ANSWER_TIMEOUT_RESIDUAL);
    registry.register(this,
      new DialogButtonEvent("onRSAskForConfirmationPositive", dialog.getButtonResult(),
        DialogButtonEvent.ButtonType.Positive));
    registry.register(this,
      new DialogButtonEvent("onRSAskForConfirmationNegative", dialog.getButtonResult(),
        DialogButtonEvent.ButtonType.Negative));
    return dialog;
  }

  /**
   * The reply is taken and cleared so it is sent at most once. On allow, the asked right is raised
   * to Allowed. After the answer, TVCmdClientInputDisable is sent with disable set to !allow, so a
   * denial disables client input and an approval enables it.
   */
  private void onUserConfirmation(final boolean allow)
  {
    RemoteSupportMessage reply = pendingConfirmation;
    pendingConfirmation = null;
    if (reply != null) {
      Logging.info(ms_logTag, "User confirmation for access control: " + allow);
      reply.put(RSCommandType.AccessParam.Answer, allow);
      if (allow) {
        AccessControlManager.AccessRight access;
        IntField intField = reply.getIntField(RSCommandType.AccessParam.WhatAccess);
        // WhatAccess was always put into this reply by handleAskConfirmation, so its value is read
        // without checking the field type.
        access = AccessControlManager.AccessRight.fromValue(intField.value);
        inputs.currentAccessControl.setLevel(access, AccessControlManager.AccessLevel.Allowed);
      }
      onSessionOpened(reply, ScreenSharingTypes.StreamType.StreamType_RemoteSupport);
      {
        StreamCommand inputDisable = new StreamCommand(CommandContext.TVCmdClientInputDisable);
        inputDisable.put(CommandContext.ClientInputDisableField.ClientInput_Disable, !allow);
        onReset(inputDisable);
      }
    } else {
      Logging.warning(ms_logTag, "onRSAskForConfirmationPositive: no pending command!");
    }
  }

  /**
   * Accepted in setup, run and teardownpending, and forwarded to the modules.
   */
  private void handleSubscribeModules(RemoteSupportMessage cmd)
  {
    SessionState state = getSessionState();
    if ((state == SessionState.run) || (state == SessionState.setup) || (state == SessionState.teardownpending)) {
      RSModuleManager.getInstance().dispatchCommand(cmd);
    } else {
      Logging.error(ms_logTag, "handleSubscribeModule:  wrong state");
    }
  }

  private void handleSubscribeModulesConfirmed(RemoteSupportMessage cmd)
  {
    SessionState state = getSessionState();
    if ((state == SessionState.run) || (state == SessionState.setup) || (state == SessionState.teardownpending)) {
      RSModuleManager.getInstance().dispatchCommand(cmd);
    } else {
      Logging.error(ms_logTag, "handleSubscribeModule:  wrong state");
    }
  }

  /**
   * Unlike subscribing, unsubscribing is refused during setup.
   */
  private void handleUnsubscribeModules(RemoteSupportMessage cmd)
  {
    SessionState state = getSessionState();
    if ((state == SessionState.run) || (state == SessionState.teardownpending)) {
      RSModuleManager.getInstance().dispatchCommand(cmd);
    } else {
      Logging.error(ms_logTag, "handleUnsubscribeModuleCommand:  wrong state");
    }
  }

  /**
   * Unsubscribe responses are not matched against pendingResponses.
   */
  private void handleUnsubscribeModulesResponse(RemoteSupportMessage cmd)
  {
  }

  private void handleRequestProvidedFeatures(RemoteSupportMessage cmd)
  {
    forwardToModules(cmd);
  }

  private void handleDiscoverProvidedFeatures(RemoteSupportMessage cmd)
  {
    forwardToModules(cmd);
  }

  /**
   * Shared by both provided-features commands. It uses the same three-state guard as subscribing.
   */
  private void forwardToModules(RemoteSupportMessage cmd)
  {
    SessionState state = getSessionState();
    if ((state == SessionState.run) || (state == SessionState.setup) || (state == SessionState.teardownpending)) {
      RSModuleManager.getInstance().dispatchCommand(cmd);
    } else {
      Logging.error(ms_logTag, "handleSubscribeModule:  wrong state");
    }
  }

  /**
   * Maps the response to its request type and removes one matching entry. The break is required,
   * because continuing a for-each over a LinkedList after remove would throw
   * ConcurrentModificationException. Teardown completion is tried even when nothing matched.
   */
  private void removePendingResponse(RemoteSupportMessage cmd)
  {
    RSCommandType type = RSCommandType.getRequestFor(cmd.getRemoteType());
    synchronized (pendingResponses) {
      for (RSCommandType t : pendingResponses) {
        if (t == type) {
          pendingResponses.remove(t);
          break;
        }
      }
    }
    this.tryCompleteTeardown();
  }

  private void handleRequestSessionResponse(RemoteSupportMessage cmd)
  {
  }

  /**
   * Partner-initiated teardown, accepted only in run. The origin is set first so finishTeardown
   * later answers with a teardown response instead of ending on its own.
   */
  private void handleSessionTeardown(RemoteSupportMessage cmd)
  {
    Logging.info(ms_logTag, "handle session teardown");
    updateLastState(SessionState.teardownpending);
    SessionState state = getSessionState();
    if (state == SessionState.run) {
      this.setTeardownOrigin(DisconnectReason.partner);
      this.sendConnectionMode(SessionState.teardownpending);
    } else {
      Logging.error(ms_logTag, "handleSessionTeardown: session in wrong state: " + state);
    }
  }

  /**
   * In run, RSCmdSessionTeardown goes out through onSessionClosed, so it stays pending until the
   * partner's response clears it. Only then can teardownpending advance. In any other state,
   * outstanding answers are dropped and teardown happens immediately. A null reason is sent as
   * Unknown.
   */
  public void sendSessionTeardown(CloseReason reason)
  {
    SessionState state = getSessionState();
    Logging.info(ms_logTag, "sendSessionTeardown: state: " + state + " reason: " + reason);
    if (state == SessionState.run) {
      this.setTeardownOrigin(DisconnectReason.local);
      RemoteSupportMessage message = new RemoteSupportMessage(RSCommandType.RSCmdSessionTeardown);
      if (reason == null) {
        reason = CloseReason.Unknown;
        Logging.error(ms_logTag, "sendSessionTeardown: reason unknown");
      }
      message.put(RSCommandType.ReasonInfoParam.Reason, reason.getValue());
      onSessionClosed(message, ScreenSharingTypes.StreamType.StreamType_RemoteSupport);
      this.sendConnectionMode(SessionState.teardownpending);
    } else {
      Logging.warning(ms_logTag, "sendSessionTeardown: state not run: " + state + " reason: " + reason);
      clearPendingAndTeardown();
    }
  }

  private void handleSessionTeardownResponse(RemoteSupportMessage cmd)
  {
    Logging.info(ms_logTag, "handle session teardown response");
    // Only records the phase; dispatchCommand calls removePendingResponse right after, which is
    // what moves the state.
    this.updateLastState(SessionState.teardown);
  }

  /**
   * The end timer is cancelled in any state. Ended is reached only from teardown.
   */
  private void handleSessionEnd(RemoteSupportMessage cmd)
  {
    Logging.info(ms_logTag, "handle session end");
    this.endTimer.cancelTask();
    SessionState state = getSessionState();
    if (state == SessionState.teardown) {
      this.sendConnectionMode(SessionState.ended);
    } else {
      Logging.error(ms_logTag, "handleSessionEnd: session in wrong state: " + state);
    }
  }

  /**
   * The message is sent even when no device info is available; only the string is then missing.
   */
  private void sendDeviceInfo()
  {
    RemoteSupportMessage report = new RemoteSupportMessage(RSCommandType.RSCmdDeviceInfo);
    List<DeviceInfoItem> deviceInfos = CachedListHolder.getInstance().getDeviceInfoItems();
    if (deviceInfos != null && deviceInfos.size() > 0) {
      JSONObject obj = JSONFactory.createJsonFromNamedValues(deviceInfos);
      report.put(RSCommandType.DeviceInfoParam.DeviceInfoString, obj.toString());
    } else {
      Logging.error(ms_logTag, "sendDeviceInfo: could not get device infos");
    }
    onSessionOpened(report, ScreenSharingTypes.StreamType.StreamType_RemoteSupport);
  }

  /**
   * Called after module discovery and after access controls. It is sent only when the tracker
   * reports completion for the negotiated version. It goes through onSessionClosed, so
   * RSCmdSetupCompleteResponse is awaited.
   */
  private void sendSetupComplete()
  {
    if (responseTracker.isComplete(negotiation.id)) {
      RemoteSupportMessage setupCmd = new RemoteSupportMessage(RSCommandType.RSCmdSetupComplete);
      onSessionClosed(setupCmd, ScreenSharingTypes.StreamType.StreamType_RemoteSupport);
    }
  }

  private void setTeardownOrigin(DisconnectReason o)
  {
    synchronized (teardownLock) {
      teardownOrigin = o;
    }
  }

  private DisconnectReason getTeardownOrigin()
  {
    synchronized (teardownLock) {
      return teardownOrigin;
    }
  }

  /**
   * Maps the origin to the reported reason: local gives ByUser, partner gives Confirmed, timeout
   * gives Timeout. Network and undefined stay Unknown and are logged.
   */
  private void sendSessionTeardownResponse()
  {
    CloseReason teardownReason = CloseReason.Unknown;
    switch (getTeardownOrigin()) {
    case local:
      teardownReason = CloseReason.ByUser;
      break;
    case partner:
      teardownReason = CloseReason.Confirmed;
      break;
    case timeout:
      teardownReason = CloseReason.Timeout;
      break;
    default:
      break;
    }
    if (teardownReason == CloseReason.Unknown) {
      Logging.error(ms_logTag, "sendSessionTeardownResponse: end reason unknown");
    }
    RemoteSupportMessage response = new RemoteSupportMessage(RSCommandType.RSCmdSessionTeardownResponse);
    response.put(RSCommandType.ReasonParam.Reason, teardownReason.getValue());
    onSessionOpened(response, ScreenSharingTypes.StreamType.StreamType_RemoteSupport);
  }

  private void sendSessionEnd()
  {
    RemoteSupportMessage message = new RemoteSupportMessage(RSCommandType.RSCmdSessionEnd);
    onSessionOpened(message, ScreenSharingTypes.StreamType.StreamType_RemoteSupport);
    // Sending the end message marks the last phase as ended before the state itself changes.
    this.updateLastState(SessionState.ended);
  }

  /**
   * For a partner-initiated teardown this side answers and waits up to 3000 ms for the partner's
   * RSCmdSessionEnd, through handleSessionEnd or endTimer. For every other origin this side sends
   * the end itself and goes straight to ended.
   */
  private void finishTeardown()
  {
    if (this.getTeardownOrigin() == DisconnectReason.partner) {
      this.sendSessionTeardownResponse();
      this.endTimer.scheduleOnce(3000);
    } else
    {
      this.sendSessionEnd();
      this.sendConnectionMode(SessionState.ended);
    }
  }

  /**
   * The timer is cancelled and the queue emptied before the transition, so teardown cannot wait on
   * answers that are no longer expected.
   */
  private void clearPendingAndTeardown()
  {
    this.pendingResponsesTimer.cancelTask();
    synchronized (this.pendingResponses) {
      this.pendingResponses.clear();
    }
    this.sendConnectionMode(SessionState.teardown);
  }

  /**
   * Sends this side's TVCmdInfo capabilities. The user name is the device model unless the
   * keep-alive connection is online, in which case it is the account name. Access-control support
   * is advertised only with negotiated flag 8, and then the current access controls follow in a
   * second command.
   */
  @Override public void stop()
  {
    boolean sendAccessControls = negotiation.hasFlag(8L);
    Settings settings = Settings.getInstance();
    BuddyItem sessionProps = SessionManager.getInstance().getSessionProperties();
    StreamCommand capabilities = new StreamCommand(CommandContext.TVCmdInfo, this.getWindow().getDestinationParticipantId());
    capabilities.put(CommandContext.ClientCapabilityField.DyngateID, settings.getDyngateId());
    String userName = Build.MODEL;
    BuddyListManager keepAlive = KeepAliveManager.getInstance().getKeepAlive();
    if ((keepAlive != null) && (keepAlive.getConnectionState() == BuddyListManager.ConnectionState.online)) {
      userName = keepAlive.getAccountName();
    }
    capabilities.put(CommandContext.ClientCapabilityField.UserName, userName);
    capabilities.put(CommandContext.ClientCapabilityField.Version, settings.getVersion());
    capabilities.put(CommandContext.ClientCapabilityField.OperatingSystem, settings.getOperatingSystem());
    capabilities.put(CommandContext.ClientCapabilityField.SendStatistics, sessionProps.hasConnection);
    capabilities.put(CommandContext.ClientCapabilityField.Has_AccessControl, sendAccessControls);
    capabilities.put(CommandContext.ClientCapabilityField.Has_AccessControl_2, sendAccessControls);
    // Bits 0, 2 and 3 give 1 | 4 | 8 = 13.
    capabilities.put(CommandContext.ClientCapabilityField.Available_ControlModes, (1 << 0) | (1 << 2) | (1 << 3));
    capabilities.put(CommandContext.ClientCapabilityField.Has_VPN, false);
    capabilities.put(CommandContext.ClientCapabilityField.CanAccessMultiMonitors, false);
    capabilities.put(CommandContext.ClientCapabilityField.CanAudio, false);
    capabilities.put(CommandContext.ClientCapabilityField.CanChangeScreenResolution,
      CommandContext.ClientCapabilityField.TriState.No.getValue());
    capabilities.put(CommandContext.ClientCapabilityField.CanConnectionSettingsRemoteInput, false);
    capabilities.put(CommandContext.ClientCapabilityField.CanCtrlAltDel, false);
    capabilities.put(CommandContext.ClientCapabilityField.CanDisableInput, false);
    capabilities.put(CommandContext.ClientCapabilityField.CanDisableInput_2, false);
    capabilities.put(CommandContext.ClientCapabilityField.CanDragDropFiletransfer, false);
    capabilities.put(CommandContext.ClientCapabilityField.CanFileShare, false);
    capabilities.put(CommandContext.ClientCapabilityField.CanLockWorkstation, false);
    capabilities.put(CommandContext.ClientCapabilityField.CanRemoteDragDrop, false);
    capabilities.put(CommandContext.ClientCapabilityField.CanRemoteSysinfo, false);
    capabilities.put(CommandContext.ClientCapabilityField.CanRemoveWallpaper, false);
    capabilities.put(CommandContext.ClientCapabilityField.CanSingleWindow, false);
    capabilities.put(CommandContext.ClientCapabilityField.CanTelephoneConference, false);
    capabilities.put(CommandContext.ClientCapabilityField.CanUpdate, false);
    capabilities.put(CommandContext.ClientCapabilityField.CanVideo, false);
    capabilities.put(CommandContext.ClientCapabilityField.CanRemoteAudio, false);
    capabilities.put(CommandContext.ClientCapabilityField.HasNoMouse, true);
    capabilities.put(CommandContext.ClientCapabilityField.ParticipantIdentifier,
      getWindow().getSelfParticipantId().getValue());
    capabilities.put(PacketField.KnownStream, ScreenSharingTypes.StreamKind.DefaultStream_Misc.getValue());
    capabilities.put(PacketField.TargetParticipantID, getWindow().getDestinationParticipantId().getValue());
    this.sendCommand(capabilities, false);
    if (sendAccessControls) {
      StreamCommand localCapabilities = inputs.createMessage(inputs.currentAccessControl);
      this.sendCommand(localCapabilities, false);
    }
  }

  /**
   * Stream commands from modules are sent as they are, with no stream id added.
   */
  @Override public void onReset(StreamCommand cmd)
  {
    this.sendCommand(cmd, false);
  }

  @Override public void onUpdate(StreamCommand cmd, ScreenSharingTypes.StreamType streamType)
  {
    this.addStreamId(cmd, streamType);
    this.sendCommand(cmd, false);
  }

  /**
   * Every outgoing remote support message passes through here. The tracker is notified, the stream
   * id is added and the message is sent. Nothing is queued as pending.
   */
  @Override public void onSessionOpened(RemoteSupportMessage cmd, ScreenSharingTypes.StreamType streamType)
  {
    responseTracker.onResponse(cmd.getRemoteType());
    this.addStreamId((BCommand)cmd, streamType);
    this.connection.sendCommand(cmd);
  }

  @Override public void onSessionClosed(RemoteSupportMessage cmd, ScreenSharingTypes.StreamType streamType)
  {
    // The type is recorded before sending, so the entry exists by the time a reply could be
    // matched.
    synchronized (this.pendingResponses) {
      this.pendingResponses.add(cmd.getRemoteType());
    }
    this.onSessionOpened(cmd, streamType);
  }

  private boolean hasPendingResponses()
  {
    boolean pending;
    synchronized (this.pendingResponses) {
      pending = !(this.pendingResponses.isEmpty());
    }
    return pending;
  }

  /**
   * Acts only in teardownpending. The timer is cancelled on every call and rearmed for 10000 ms
   * while answers remain, so each arriving response restarts the window. Returns true when
   * teardown was entered.
   */
  private boolean tryCompleteTeardown()
  {
    boolean teardown = false;
    if (this.getSessionState() == SessionState.teardownpending) {
      this.pendingResponsesTimer.cancelTask();
      if (!this.hasPendingResponses()) {
        Logging.info(ms_logTag, "trySessionTeardown: teardown");
        this.sendConnectionMode(SessionState.teardown);
        teardown = true;
      } else {
        Logging.info(ms_logTag, "trySessionTeardown: start timer");
        pendingResponsesTimer.scheduleOnce(10000);
      }
    }
    return teardown;
  }

  //------------------------------------------------------------------------------------------------------------------
  //														ConnectionState
  //------------------------------------------------------------------------------------------------------------------
  @Override public final SessionState getSessionState()
  {
    return state2;
  }

  /**
   * Returns the previous state and does nothing when the state is unchanged. state2 is set before
   * the side effects so nested calls see it. For example, in a local teardown, the last response
   * leads to teardown, then finishTeardown, then sendSessionEnd, then ended, then stop2 cleanup.
   */
  private SessionState sendConnectionMode(SessionState newState)
  {
    SessionState oldState = this.getSessionState();
    if (oldState != newState) {
      this.state2 = newState;
      // Modules are told about every transition, before the per-state effects run.
      RSModuleManager.getInstance().onConnectionStateChanged(this.state2);
      switch (newState) {
      case setup:
        break;
      case run:
        setupTimer.cancelTask();
        sessionStartMillis = SystemClock.uptimeMillis();
        String text = ContextHelper.getFormattedString(R.string.tv_rs_event_session_started, remoteName);
        EventProperties parameters = new EventProperties();
        parameters.putEnumValue(EventParam.EP_RS_INFO_LVL, RemoteSupportModule.InfoLevel.MajorNews);
        parameters.putString(EventParam.EP_RS_INFO_MESSAGE, text);
        parameters.putEnumValue(EventParam.EP_RS_INFO_ICON, SessionEvent.Connected);
        EventHub.getInstance().dispatchEvent(EventHub.EventType.EVENT_RS_INFO_MESSAGE, parameters);
        break;
      case teardownpending:
        DisconnectReason teardownEnum = this.getTeardownOrigin();
        Logging.info(ms_logTag, "Session will be terminated by: " + (teardownEnum != null ? teardownEnum.name() : "Unknown"));
        this.tryCompleteTeardown();
        break;
      case teardown:
        // If run was never reached, the start is still 0, so the stored length is the uptime since
        // boot.
        long sessionLengthMillis = SystemClock.uptimeMillis() - sessionStartMillis;
        sessionStartMillis = sessionLengthMillis;
        this.finishTeardown();
        break;
      case ended:
        // state2 is already ended here, so stop2 takes its one-time cleanup branch before the
        // session manager is notified.
        this.stop2();
        SessionManager connectionManager = SessionManager.getInstance();
        connectionManager.onConnectionEvent(connectionManager.getCurrentSessionId(), ConnectionEvent.ConnectionEventType.ACTION_SESSION_ENDED);
        break;
      }
    }
    return oldState;
  }

  /**
   * Returns true only when the recorded phase actually changed.
   */
  private boolean updateLastState(SessionState newState)
  {
    boolean changed = false;
    if (newState != this.lastState) {
      this.lastState = newState;
      changed = true;
    }
    return changed;
  }

  @Override public void setSessionListener(SessionStatus status)
  {
    // The status argument is not read; the connection is closed whatever it holds.
    connection.close();
  }
}
