/*
 * Singleton that tracks one connection attempt and the session that follows it, and turns
 * connection events into state changes, user messages and broadcasts. createSession refuses to
 * start while an attempt or session is active, marks the attempt and starts a
 * ConnectSessionThread. Progress and errors arrive through onConnectionEvent, which updates
 * m_connecting and m_sessionRunning, records group sessions in ConnectionHistory, shows messages,
 * and for nearly every event dispatches EVENT_SESSION_CONNECTION_STATE_UPDATE. Failures and
 * session end go through notifyShutdown, which fires a shutdown event and posts a message so that
 * reset() later clears the controller, audio and current session on the main thread.
 */
package com.ixnevan.sdk.screensharing.internal;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.ixnevan.corelib.logging.Logging;
import com.ixnevan.sdk.screensharing.R;
import com.ixnevan.sdk.screensharing.internal.ConnectionEvent.ConnectionEventType;
import com.ixnevan.teamviewerlib.bcommands.BCommand;
import com.ixnevan.teamviewerlib.event.EventHub;
import com.ixnevan.teamviewerlib.event.EventHub.EventType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * The private constructor and the eagerly built s_instance mean all callers share one manager
 * through getInstance().
 */
public class SessionManager
{
  /**
   * Built when the class loads, so getInstance() and MainThreadHandler.handleMessage find a
   * non-null instance.
   */
  private static SessionManager s_instance = new SessionManager();

  /**
   * Set by createSession and cleared by success and error events; createSession checks it together
   * with m_sessionRunning to reject a second attempt.
   */
  private boolean m_connecting;
  /**
   * Set only on a successful authentication while connecting, and cleared only in endSession.
   */
  private boolean m_sessionRunning;

  private int m_connectionState;
  /**
   * Source of session info, session id and command sending; reset() detaches and closes it, after
   * which the getters return their fallback values.
   */
  private SessionController m_sessionController;
  /**
   * Static, so the static getCurrentSession() can read it; reset() sets it back to null.
   */
  private static SessionCallback m_currentSession = null;
  /**
   * Handler on the main looper; each notifyShutdown posts one message to it, and each message
   * triggers one reset().
   */
  private MainThreadHandler mHandler;

  // ids of sessions whose end has already been handled
  private Set<Integer> m_terminatingCodes;

  /**
   * Guarded by synchronizing on the list itself; keeps registration order and, being an ArrayList,
   * accepts the same callback more than once.
   */
  private final ArrayList<LifecycleCallback> lifecycleCallbacks;

  private SessionManager()
  {
    m_connecting = false;
    m_sessionRunning = false;

    m_connectionState = 2;
    m_sessionController = null;
    // The handler is tied to the main looper explicitly, so building the manager on any thread
    // still delivers reset() on the main thread.
    mHandler = new MainThreadHandler();
    m_terminatingCodes = new HashSet<Integer>();

    Logging.info(TAG, "starting session manager");

    lifecycleCallbacks = new ArrayList<>();
  }

  public static SessionManager getInstance()
  {
    return s_instance;
  }

  public final static SessionCallback getCurrentSession()
  {
    return m_currentSession;
  }

  public final void setCurrentSession(SessionCallback i_session)
  {
    m_currentSession = i_session;
  }

  /**
   * Returns the InvalidProperties.INSTANCE sentinel rather than null when no controller is set;
   * callers test for it by identity, as getCurrentConnectionMode does.
   */
  public final BuddyItem getSessionProperties()
  {
    return (m_sessionController != null) ? m_sessionController.getSessionInfo() : InvalidProperties.INSTANCE;
  }

  /**
   * Reads the protocol from the session info, falling back to CM_Unknown with a warning when only
   * the sentinel is available.
   */
  public final ConnectionTypes.SessionType getCurrentConnectionMode()
  {
    ConnectionTypes.SessionType connMode = ConnectionTypes.SessionType.CM_Unknown;

    BuddyItem s = getSessionProperties();
    if(s != InvalidProperties.INSTANCE)
    {
      connMode = s.protocol;
    }
    else
    {
      Logging.warning(TAG, "getCurrentConnectionMode: no session properties");
    }

    return connMode;
  }

  /**
   * Returns 1 when no controller is set, otherwise the flags from the controller's session info.
   */
  public final int getConnectionFlags()
  {
    return (m_sessionController != null) ? m_sessionController.getSessionInfo().flags : 1;
  }

  /**
   * Returns -1 when no controller is set.
   */
  public final int getCurrentSessionId()
  {
    return (m_sessionController != null) ? m_sessionController.sessionId : -1;
  }

  /**
   * Add life cycle callback for defined session manager callbacks.
   *
   * @see LifecycleCallback
   * @param callback Instance of the LifecycleCallback implementation.
   */
  public void addLifecycleCallback(LifecycleCallback callback)
  {
    synchronized (lifecycleCallbacks)
    {
      lifecycleCallbacks.add(callback);
    }
  }

  /**
   * Remove the specific callback.
   *
   * @param callback Callback to remove.
   */
  public void removeLifecycleCallback(LifecycleCallback callback)
  {
    synchronized (lifecycleCallbacks)
    {
      // ArrayList.remove removes only the first equal element, so a callback added twice needs two
      // removals.
      boolean removed = lifecycleCallbacks.remove(callback);

      if (!removed)
      {
        Logging.error(TAG,"Unable to remove lifecycle callback: Not found.");
      }
    }
  }

  /**
   * @return Array of currently registered life cycle callbacks.
   */
  public LifecycleCallback[] getLifecycleCallbacks()
  {
    // Copies the list under the lock, so callers can iterate the array without holding it while
    // callbacks are added or removed.
    synchronized (lifecycleCallbacks)
    {
      LifecycleCallback[] result = new LifecycleCallback[lifecycleCallbacks.size()];
      lifecycleCallbacks.toArray(result);
      return result;
    }
  }

  /**
   * Rejects null parameters or an active attempt or session by reporting ERROR_CONNECT_PENDING
   * with session id -1; that case keeps the active state, but for null parameters while idle it
   * also runs notifyShutdown.
   */
  public final void createSession(ConnectionInfo i_params, int i_showVideoViewId)
  {
    Logging.info(TAG, "createSession");
    if(i_params == null || isConnecting() || isSessionRunning())
    {
      onConnectionEvent(-1, ConnectionEventType.ERROR_CONNECT_PENDING);
      return;
    }
    // Marked before the thread starts, so calls arriving while it runs are rejected by the check
    // above.
    setConnecting(true);

    // The connect work runs on the new thread, not on the caller's.
    ConnectSessionThread conn = new ConnectSessionThread(i_params, i_showVideoViewId);
    conn.start();
  }

  /**
   * Passes no result; for ERROR_MASTER_RESPONSE this leads to the generic master-response message,
   * since the instanceof test fails on null.
   */
  public synchronized final void onConnectionEvent(int i_sessionId, ConnectionEventType i_connEvent)
  {
    onConnectionEvent(i_sessionId, i_connEvent, null);
  }

  /**
   * Synchronized on the manager, so events from different threads are handled one at a time; the
   * posted reset() still runs later on the main thread, outside this lock.
   */
  public synchronized final void onConnectionEvent(int i_sessionId, ConnectionEventType i_connEvent, ConnectionResult i_result)
  {
    // Sent as EP_SESSION_CONNECTION_STATE_INFO; stays empty for every event except some
    // master-response codes.
    String infoOnError = "";

    // Gates the broadcast at the end; only an authentication arriving while not connecting leaves
    // it false.
    boolean updateListener    = false;

    switch (i_connEvent)
    {
      case SUCCESS_INFO_BEFORE_AUTH:
            Logging.info(TAG, "connection barrier abis passed");
            updateListener = true;
            break;

      case SUCCESS_NEGOTIATE_VERSION:
            Logging.info(TAG, "connection barrier vns passed");
            updateListener = true;
            break;

      case SUCCESS_AUTHENTICATION:
            // Authentication counts only during an attempt; otherwise the session is not marked
            // running and nothing is broadcast.
            if (isConnecting() == true)
            {
              Logging.info(TAG, "! connection barrier as passed !");
              updateListener = true;
              // Running is set before connecting is cleared, so at least one of the two flags
              // stays true throughout this step.
              setSessionRunning(true);
              setConnecting(false);
              BuddyItem sessionProperties = getSessionProperties();
              // Only group sessions are recorded; a Filetransfer protocol is logged as a
              // FileTransfer session and any other protocol as RemoteControl.
              if (sessionProperties.isGroup())
              {
                // track the group session until endSession reports it ended
                ConnectionHistory.getInstance().onConnectionStarted(sessionProperties.id, sessionProperties.context.secondaryValue
                        , sessionProperties.protocol == ConnectionTypes.SessionType.Filetransfer ? SessionType.FileTransfer : SessionType.RemoteControl
                        , sessionProperties.context.primaryValue);
              }
            }
            else
            {
              updateListener = false;
              Logging.error(TAG, "connection barrier as reached in wrong state!");
            }
            break;

      // Each time this event arrives the attempt is finished and the stored connection counter
      // goes up by one.
      case SUCCESS_RECEIVED_DISPLAY_DATA:
            Logging.info(TAG, "! connection barrier ddrs passed !");
            updateListener = true;
            setConnecting(false);
            updateStatistics();
            break;

      case ACTION_SESSION_STARTED:
            Logging.info(TAG, "! connection barrier ssa passed !");
            updateListener = true;
            break;

      case ACTION_CONNECT_MASTER:
            Logging.info(TAG, "! connection barrier mca passed !");
            updateListener = true;
            break;

      case ERROR_AUTHENTICATION:
            Logging.error(TAG, "authentication failed");
            updateListener = true;
            setConnecting(false);
            notifyShutdown();
            TvNotificationManager.showMessage(R.string.tv_errorMessage_connect_ERROR_AUTHENTIFICATION);
            break;

      case ERROR_AUTHENTICATION_DENIED:
            Logging.error(TAG, "authentication denied");
            updateListener = true;
            setConnecting(false);
            notifyShutdown();
            TvNotificationManager.showMessage(R.string.tv_IDS_STATUS_AUTHENTICATIONREJECTED);
            break;

      case ERROR_NEGOTIATE_VERSION:
            Logging.error(TAG, "negotiate failed");
            updateListener = true;
            setConnecting(false);
            notifyShutdown();
            break;

      case ERROR_MASTER_RESPONSE:
          // A null or other result type fails this test and falls to the generic message in the
          // else branch.
          if (i_result instanceof MasterResponseResult)
          {
            MasterResponseResult masterResponse = (MasterResponseResult) i_result;
            String errorCode = masterResponse.value;

            if(errorCode.equals("IdNotFound"))
            {
              TvNotificationManager.showMessage(R.string.tv_IDS_STATUS_MSG_NOROUTE_IdNotFound);
              Logging.error(TAG, "connection event: IdNotFound");
            }
            else if (errorCode.equals("MeetingIdNotFound"))
            {
              TvNotificationManager.showMessage(R.string.tv_errorMessage_connect_ERROR_MASTER_UNKNOWN_MEETING_ID);
              Logging.error(TAG, "connection event: MeetingIdNotFound");
            }
            else if (errorCode.equals("ConnectFailed"))
            {
              TvNotificationManager.showMessage(R.string.tv_errorMessage_connect_ERROR_MASTER_RESPONSE);
              Logging.error(TAG, "connection event: ConnectFailed");
              // Only ConnectFailed, InvalidCustomerID, SessionExpired and SessionClosed pass their
              // own code as info; unrecognised codes pass "RouteFailed", and all other known codes
              // leave it empty.
              infoOnError = errorCode;
            }
            else if (errorCode.equals("MeetingOver"))
            {
              TvNotificationManager.showMessage(R.string.tv_errorMessage_connect_MEETING_OVER);
              Logging.error(TAG, "connection event: MeetingOver");
            }
            else if (errorCode.equals("MeetingIncompatibleVersion"))
            {
              TvNotificationManager.showMessage(R.string.tv_IDS_STATUS_MSG_NOROUTE_MeetingIncompatibleVersion);
              Logging.error(TAG, "connection event: MeetingIncompatibleVersion");
            }
            else if (errorCode.equals("ConnectAlreadyJoined"))
            {
              TvNotificationManager.showMessage(R.string.tv_IDS_STATUS_MSG_NOROUTE_ConnectAlreadyJoined);
              Logging.error(TAG, "connection event: ConnectAlreadyJoined");
            }
            else if (errorCode.equals("KeepAliveLost"))
            {
              TvNotificationManager.showMessage(R.string.tv_IDS_STATUS_MSG_NOROUTE_KeepAliveLost);
              Logging.error(TAG, "connection event: KeepAliveLost");
            }
            else if (errorCode.equals("KeepAliveInactive"))
            {
              TvNotificationManager.showMessage(R.string.tv_IDS_STATUS_MSG_NOROUTE_KeepAliveInactive);
              Logging.error(TAG, "connection event: KeepAliveInactive");
            }
            else if (errorCode.equals("KeepAliveTimeout"))
            {
              TvNotificationManager.showMessage(R.string.tv_IDS_STATUS_MSG_NOROUTE_KeepAliveTimeout);
              Logging.error(TAG, "connection event: KeepAliveTimeout");
            }
            else if (errorCode.equals("FreeRoutersInUse"))
            {
              TvNotificationManager.showMessage(R.string.tv_IDS_STATUS_MSG_NOROUTE_FreeRoutersInUse);
              Logging.error(TAG, "connection event: FreeRoutersInUse");
            }
            else if (errorCode.equals("DenyIncoming"))
            {
              TvNotificationManager.showMessage(R.string.tv_IDS_STATUS_MSG_NOROUTE_DenyIncoming);
              Logging.error(TAG, "connection event: DenyIncoming");
            }
            else if (errorCode.equals("NoServer"))
            {
              TvNotificationManager.showMessage(R.string.tv_IDS_STATUS_MSG_NOROUTE_NoServer);
              Logging.error(TAG, "connection event: NoServer");
            }
            else if (errorCode.equals("SessionLimit"))
            {
              TvNotificationManager.showMessage(R.string.tv_IDS_STATUS_MSG_NOROUTE_SessionLimit);
              Logging.error(TAG, "connection event: SessionLimit");
            }
            else if (errorCode.equals("LoggedOut"))
            {
              TvNotificationManager.showMessage(R.string.tv_IDS_STATUS_MSG_NOROUTE_LoggedOut);
              Logging.error(TAG, "connection event: LoggedOut");
            }
            else if (errorCode.equals("SmartAccessDenied"))
            {
              TvNotificationManager.showMessage(R.string.tv_IDS_STATUS_MSG_NOROUTE_SmartAccessDenied);
              Logging.error(TAG, "connection event: SmartAccessDenied");
            }
            else if (errorCode.equals("InvalidLicense"))
            {
              TvNotificationManager.showMessage(R.string.tv_IDS_STATUS_MSG_NOROUTE_InvalidLicense);
              Logging.error(TAG, "connection event: Invalid license");
            }
            else if (errorCode.length() > 11 && (errorCode.substring(0,12).equals("TimeoutBlock")))
            {
              // With a code of exactly 12 or 13 characters nothing follows, so minutes stay 0 and
              // the unblock time is (0 * 60 + 59) * 1000 = 59000 ms ahead.
              int iBlockMinutes = 0;
              if (errorCode.length() > 13)
              {
                iBlockMinutes = Integer.parseInt(errorCode.substring(13));
              }

              // The minutes are turned into seconds, then multiplied by 1000 as milliseconds. For a
              // count of 5: (5 * 60 + 59) * 1000 = 359000 ms, about six minutes ahead of now.
              long llUnblockTime = System.currentTimeMillis() + ((iBlockMinutes * 60L + 59) * 1000);

              // getTimeFormat follows the device's 12- or 24-hour setting and shows only the time
              // of day, not the date.
              java.text.DateFormat sss = android.text.format.DateFormat.getTimeFormat(ContextHelper.getContext());
              String sUnblockTime = sss.format(new java.util.Date(llUnblockTime));

              TvNotificationManager.showMessage(HelperFuncs.formatString(R.string.tv_IDS_STATUS_MSG_NOROUTE_TimeoutBlock, new Object[]{sUnblockTime}));
              Logging.error(TAG, "connection event: TimeoutBlock");
            }
            else if (errorCode.equals("ExcessiveUse"))
            {
              TvNotificationManager.showMessage(R.string.tv_IDS_STATUS_MSG_NOROUTE_ExcessiveUse);
              Logging.error(TAG, "connection event: ExcessiveUse");
            }
            else if (errorCode.equals("LicenseBlocked"))
            {
              TvNotificationManager.showMessage(R.string.tv_IDS_STATUS_MSG_NOROUTE_LicenseBlocked);
              Logging.error(TAG, "connection event: LicenseBlocked");
            }
            else if (errorCode.equals("ControlIDNotFound"))
            {
              TvNotificationManager.showMessage(R.string.tv_IDS_STATUS_MSG_NOROUTE_ControlIDNotFound);
              Logging.error(TAG, "connection event: ControlIDNotFound");
            }
            else if (errorCode.equals("NoControlSupport"))
            {
              TvNotificationManager.showMessage(R.string.tv_IDS_STATUS_MSG_NOROUTE_NoControlSupport);
              Logging.error(TAG, "connection event: NoControlSupport");
            }
            else if (errorCode.equals("NoMachineAvailable"))
            {
              TvNotificationManager.showMessage(R.string.tv_IDS_STATUS_MSG_NOROUTE_NoMachineAvailable);
              Logging.error(TAG, "connection event: NoMachineAvailable");
            }
            else if (errorCode.equals("Phase1Ended"))
            {
              TvNotificationManager.showMessage(R.string.tv_IDS_STATUS_MSG_NOROUTE_CommercialUse);
              Logging.error(TAG, "connection event: Phase1Ended");
            }
            else if (errorCode.equals("Phase2Ended"))
            {
              TvNotificationManager.showMessage(R.string.tv_IDS_STATUS_MSG_NOROUTE_LicenseExpired);
              Logging.error(TAG, "connection event: Phase2Ended");
            }
            else if (errorCode.equals("UnknownSupportSessionID"))
            {
              Logging.error(TAG, "connection event: UnknownSupportSessionID");
              TvNotificationManager.showMessage(R.string.tv_IDS_STATUS_MSG_NOROUTE_UnknownSupportSessionID);
            }
            else if (errorCode.equals("InvalidSupporterID"))
            {
              Logging.error(TAG, "connection event: InvalidSupporterID");
              TvNotificationManager.showMessage(R.string.tv_IDS_STATUS_MSG_NOROUTE_InvalidSupporterID);
            }
            else if (errorCode.equals("InvalidCustomerID"))
            {
              infoOnError = errorCode;
              Logging.error(TAG, "connection event: InvalidCustomerID");
              TvNotificationManager.showMessage(R.string.tv_IDS_STATUS_MSG_NOROUTE_InvalidCustomerID);
            }
            else if (errorCode.equals("SessionExpired"))
            {
              infoOnError = errorCode;
              Logging.error(TAG, "connection event: SessionExpired");
              TvNotificationManager.showMessage(R.string.tv_IDS_STATUS_MSG_NOROUTE_SessionExpired);
            }
            else if (errorCode.equals("SessionClosed"))
            {
              infoOnError = errorCode;
              Logging.error(TAG, "connection event: SessionClosed");
              TvNotificationManager.showMessage(R.string.tv_IDS_STATUS_MSG_NOROUTE_SessionClosed);
            }
            else
            {
              // Any code not matched above is treated as a route failure.
              infoOnError = "RouteFailed";
              TvNotificationManager.showMessage(R.string.tv_IDS_STATUS_ConnectNoRoute);
              Logging.error(TAG, "connection event: noRoute");
            }
          }
          else
          {
              TvNotificationManager.showMessage(R.string.tv_errorMessage_connect_ERROR_MASTER_RESPONSE);
              Logging.error(TAG, "connection event: masterresponse");
          }
          // Every master-response error, whichever branch ran, ends the attempt and shuts down.
          updateListener = true;
          setConnecting(false);
          notifyShutdown();
          break;

      case ERROR_INVALID_INPUT:
            Logging.error(TAG, "invalid input");
            updateListener = true;
            setConnecting(false);
            notifyShutdown();
            TvNotificationManager.showMessage(R.string.tv_IDS_STATUS_MSG_NOROUTE_IdNotFound);
            break;

      case ERROR_UNSUPPORTED_CONNECTION_TYPE:
            Logging.error(TAG, "unsupported connection type");
            updateListener = true;
            setConnecting(false);
            notifyShutdown();
            break;

      case ERROR_LICENSE_MISSING:
            Logging.error(TAG, "required license is missing");
            updateListener = true;
            setConnecting(false);
            notifyShutdown();
            break;

      // Reached from createSession's rejection; the message is always shown, while the state is
      // left alone only when something is active.
      case ERROR_CONNECT_PENDING:
            Logging.error(TAG, "connection pending");
            updateListener = true;
            // keep an existing connect attempt or running session alive
            if (!isConnecting() && !isSessionRunning())
            {
              setConnecting(false);
              notifyShutdown();
            }
            TvNotificationManager.showMessage(R.string.tv_errorMessage_connect_ERROR_CONNECT_PENDING);
            break;

      case ERROR_LOADING_NATIVE_LIBRARY:
            Logging.info(TAG, "!load native lib failed!");
            updateListener = true;
            setConnecting(false);
            notifyShutdown();
            break;

      case ACTION_CONNECT_ABORT:
            Logging.warning(TAG, "connection aborted");
            updateListener = true;
            setConnecting(false);
            notifyShutdown();
            TvNotificationManager.showMessage(R.string.tv_errorMessage_connect_ACTION_CONNECT_ABORT);
            break;

      // Clears only the connecting flag; it neither shuts down nor ends the running session.
      case ACTION_SESSION_ACTIVITY_CLOSED:
            Logging.info(TAG, "connection activity closed");
            updateListener = true;
            setConnecting(false);
            break;

      case ACTION_START_MEETING:
            Logging.info(TAG, "start meeting");
            updateListener = true;
            break;

      case ACTION_SESSION_ACTIVITY_STARTED:
            Logging.info(TAG, "session activity started");
            updateListener = true;
            break;

      case ACTION_START_SESSIONCONTROLLER:
            Logging.info(TAG, "connection barrier hcc passed");
            updateListener = true;
            break;

      // Connecting is cleared first; endSession then handles the repeat check and the shutdown.
      case ACTION_SESSION_ENDED:
            Logging.info(TAG, "!end session!");
            updateListener = true;
            setConnecting(false);
            endSession(i_sessionId);
            break;

      case ACTION_FILETRANSFER_SESSION_STARTED:
            Logging.info(TAG, "!ft started!");
            updateListener = true;
            setConnecting(false);
            break;

      case ACTION_FILETRANSFER_CONNECTION_ESTABLISHED:
            Logging.info(TAG, "!ft connection established!");
            updateListener = true;
            // The file-transfer event is fired before the general state broadcast at the end of
            // this method.
            EventHub.getInstance().fireEvent(EventType.EVENT_FILETRANSFER_CONNECTION_ESTABLISHED);
            setConnecting(false);
            break;

      // Only forwards a Timeout close to the current session; no flags change and no shutdown is
      // posted here.
      case ACTION_SESSION_TIMEDOUT:
            Logging.info(TAG, "!session in background timed out!");
            updateListener = true;
            final SessionCallback session = getCurrentSession();
            if(session != null)
            {
              session.handleEvent(CloseReason.Timeout);
            }
            else
            {
              Logging.warning(TAG, "timeout triggered but no session found");
            }
            break;

      // Unknown events are still broadcast, carrying their own enum value.
      default:
            Logging.error(TAG, "unknown connection event: " + i_connEvent);
            updateListener = true;
            break;
    }

    // Runs after the state changes above, so listeners see updated isConnecting() and
    // isSessionRunning(); a posted reset() may not have run yet.
    if(updateListener == true)
    {
      // broadcast connection state changes
      EventProperties eventdata = new EventProperties();
      // The event value itself serves as the connection state in the payload.
      eventdata.putEnumValue(EventParam.EP_SESSION_CONNECTION_STATE, i_connEvent);
      eventdata.putString(EventParam.EP_SESSION_CONNECTION_STATE_INFO, infoOnError);
      EventHub.getInstance().dispatchEvent(EventType.EVENT_SESSION_CONNECTION_STATE_UPDATE, eventdata);

    }

  }

  /**
   * m_terminatingCodes is never cleared, so each session id is ended at most once for the
   * manager's lifetime. The group report reads the controller's session info, which is still set
   * because reset() runs only after the message posted below.
   */
  private void endSession(int i_sessionId)
  {
    // ignore repeated end events for the same session
    if(m_terminatingCodes.contains(i_sessionId) == false)
    {
      BuddyItem sessionProperties = getSessionProperties();
      if (sessionProperties.isGroup())
      {
        // report the ended group session
        ConnectionHistory.getInstance().onConnectionEnded(sessionProperties.id
                                               , SessionState.Ended
                                               , sessionProperties.context.primaryValue
                                               , sessionProperties.getUuid()
                                               );
      }

      // The id is recorded before the shutdown work, so another end event for it during that work
      // is skipped.
      m_terminatingCodes.add(i_sessionId);

      notifyShutdown();

      // Running is cleared last, after the shutdown has been posted.
      setSessionRunning(false);

    }
    else {
      Logging.info(TAG, "session already terminating - skipping event");
    }
  }

  /**
   * Read-modify-write of one counter: a missing key reads as 0 and is stored as 1; a stored 3
   * becomes 4.
   */
  private void updateStatistics()
  {
    SharedPreferences sp = PreferenceHolder.getPreferences();

    if(sp != null)
    {
      SharedPreferences.Editor e = sp.edit();

      int countConnections = sp.getInt("STAT_COUNT_CONNECTIONS", 0);
      e.putInt("STAT_COUNT_CONNECTIONS", ++countConnections);

      // commit writes synchronously and returns only when the write is finished.
      e.commit();
    }
    else {
        Logging.error(TAG, "updateStatistics: could not update - sharedpreferences were null");
      }
  }

  /**
   * Logs and assigns only on a real change, so repeated calls with the same value do nothing.
   */
  private void setConnecting(boolean i_connecting)
  {
    if(m_connecting != i_connecting)
    {
      Logging.info(TAG, "set is connecting: " + i_connecting);
      m_connecting = i_connecting;
    }
  }

  public boolean isConnecting()
  {
    return m_connecting;
  }

  /**
   * May run more than once per session, for example on an error and then on session end; each call
   * posts its own reset(), which tolerates a missing controller.
   */
  private void notifyShutdown()
  {
    // Fired before the reset message is posted, while the controller and current session are still
    // set.
    EventHub.getInstance().fireEvent(EventType.EVENT_SESSION_SHUTDOWN);
    // reset the session state on the main thread
    mHandler.sendEmptyMessage(0);

    ProgressDialogController.getInstance().dismiss();
  }

  /**
   * Bound to the main looper, so reset() and the controller's close always run on the UI
   * thread whatever thread sent the message. The message value is not read.
   */
  static class MainThreadHandler extends Handler
  {
    private MainThreadHandler()
    {
      super(Looper.getMainLooper());
    }
    @Override
    public void handleMessage(Message i_msg)
    {
      if(s_instance != null)
      {
        s_instance.reset();
      }
    }
  }

  /**
   * The controller supplies session info, session id and command sending until reset() clears it.
   */
  public final void setSessionController(SessionController i_controller)
  {
    m_sessionController = i_controller;
  }

  /**
   * Drops the command with an error log when there is no controller or no command, rather than
   * throwing.
   */
  public final void sendCommand(BCommand i_bcmd)
  {
    if(m_sessionController == null)
    {
      Logging.error(TAG, "send: skipping send: handler is null");
    }
    else if(i_bcmd == null)
    {
      Logging.error(TAG, "send: skipping send: bcmd is null");
    }
    else
    {
      m_sessionController.sendCommand(i_bcmd);
    }
  }

  public final boolean hasSessionController()
  {
    return (m_sessionController != null);
  }

  public final boolean isSessionRunning()
  {
    return m_sessionRunning;
  }

  private final void setSessionRunning(boolean i_running)
  {
    if(m_sessionRunning != i_running)
    {
      Logging.info(TAG, "set session is running: " + i_running);
      m_sessionRunning = i_running;
    }
  }

  /**
   * Runs on the main thread through MainThreadHandler. The field is read into a local and nulled
   * before close(), so getters called during close already see no controller and a second reset()
   * closes nothing.
   */
  private final void reset()
  {
    SessionController cont = m_sessionController;

    m_sessionController = null;

    if (cont != null)
    {
      cont.close();
    }

    // Audio is released on every reset, even when no controller was set.
    SessionAudioManager.release();


    // Clean up the session.
    m_currentSession = null;
  }

  private final static String TAG = "SessionManager";

}
