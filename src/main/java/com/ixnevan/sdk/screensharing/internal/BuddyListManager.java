/*
 * Logs an account in over a keep-alive connection and keeps a local copy of the server's groups,
 * contacts (buddies), their machines and instant-support sessions. Login is a chain of steps.
 * loginAccount sends the challenge step. handleLoginResponse then branches on the step the server
 * returns: challenge response, legacy password, two-factor request or finished. On finish, a token
 * is created and saved so that a later automatic login can use it in place of the password.
 * Incoming commands enter through onCommandReceived, and handlers update the groups map under its
 * own lock before running the registered group callbacks. Outgoing commands all pass through
 * sendCommand, which numbers them and parks their callbacks in pendingCommands until
 * processResponse matches a response to that number.
 */
package com.ixnevan.sdk.screensharing.internal;

import android.content.SharedPreferences;

import com.ixnevan.corelib.logging.Logging;
import com.ixnevan.sdk.screensharing.R;
import com.ixnevan.sdk.screensharing.internal.CommandCode.MessageField;
import com.ixnevan.teamviewerlib.bcommands.BCommandNumber;
import com.ixnevan.teamviewerlib.crypto.NativeCryptoInterface;
import com.ixnevan.teamviewerlib.event.EventHub;
import com.ixnevan.teamviewerlib.settings.Settings;

import java.nio.Buffer;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentHashMap;

public class BuddyListManager
{

  /**
   * Local login state. It only changes through setConnectionState, which does nothing when the new
   * value equals the current one.
   */
  public enum ConnectionState
  {
    offline,
    connecting,
    online
  }

  /**
   * Target for meeting commands. The three meeting handlers call it only while a current session
   * exists and is active, and always under meetingLock.
   */
  public interface MeetingCommandHandler
  {
    void onRegister(BuddyCommand command);

    void onUpdate(BuddyCommand command);

    void onList(BuddyCommand command);
  }

  private final static String TAG = "BuddyList";

  /**
   * Data shared by every login step. Go by the code, not the field names: accountName holds the
   * password or the token text (see setPassword, restoreToken and createLoginToken), while
   * sessionName holds the login name (see setAccountName).
   */
  private final SessionData account = new SessionData();
  /**
   * Every outgoing command goes through sendCommand into sender.addListener. loginAccount,
   * loginLegacy and sendChallengeResponse each check sender.isOnline before building anything.
   */
  private final KeepAliveManager sender;
  private ConnectionState connectionState = ConnectionState.offline;
  /**
   * One-shot timer around a login attempt. Entering connecting arms it for LOGIN_TIMEOUT, a
   * two-factor request rearms it for TOKEN_CHALLENGE_DELAY, and entering offline or online cancels
   * it.
   */
  private ScheduledRunnable loginTimer = new ScheduledRunnable(new LoginTimeoutTask());
  /**
   * Cleared when the state enters connecting and after a successful later login step. autoLogin
   * reads it through isLoggingIn.
   */
  private boolean loggingIn = false;
  /**
   * Written through setLoginFailed. While true it blocks autoLogin when auto login is on, and
   * entering connecting clears it again.
   */
  private boolean loginFailed = false;

  /**
   * Native crypto is set up here, before any login can run.
   */
  public BuddyListManager(KeepAliveManager sender)
  {
    this.sender = sender;
    initializeCrypto();
  }

  /**
   * cryptoInterface stays null when the native class cannot be linked. Several crypto paths below
   * check for that null and log instead of calling it.
   */
  private void initializeCrypto()
  {
    try
    {
      cryptoInterface = new NativeCryptoInterface();
      cryptoInterface.initialize();
    }
    catch (LinkageError ex)
    {
      Logging.error(TAG, "NativeCryptoInterface failed to load native lib!");
      ex.printStackTrace();
    }
  }

  /**
   * Moves the name out of the plain preferences. A non-empty value there is returned once and
   * blanked in that store. Otherwise the value from the encrypted store is returned, or an empty
   * string when none is saved. Example: the plain store holds "x", so "x" is returned and the
   * plain store now holds "".
   */
  public static final String getSavedAccountName()
  {
    SharedPreferences deprecatedPreferences = PreferenceHolder.getPreferences();
    EncryptedPreferenceManager encryptedPreferences = EncryptedPreferenceManager.getInstance();
    String userName = deprecatedPreferences.getString("PL_ACCOUNTNAME", "");
    if (userName.length() > 0)
    {
      SharedPreferences.Editor edit = deprecatedPreferences.edit();
      edit.putString("PL_ACCOUNTNAME", "");
      // commit writes synchronously, so the blanked value is stored before the name is handed
      // back.
      edit.commit();
    }
    else
    {
      userName = encryptedPreferences.getString("PL_ACCOUNTNAME", "");
    }

    return userName;
  }

  /**
   * Same one-time move out of the plain preferences as getSavedAccountName, applied to the
   * password key.
   */
  public static final String getSavedPassword()
  {
    SharedPreferences deprecatedPreferences = PreferenceHolder.getPreferences();
    EncryptedPreferenceManager encryptedPreferences = EncryptedPreferenceManager.getInstance();
    String userPW = deprecatedPreferences.getString("PL_PASSWORD", "");
    if (userPW.length() > 0)
    {
      SharedPreferences.Editor edit = deprecatedPreferences.edit();
      edit.putString("PL_PASSWORD", "");
      edit.commit();
    }
    else
    {
      userPW = encryptedPreferences.getString("PL_PASSWORD", "");
    }

    return userPW;
  }

  /**
   * Logs in with saved credentials in two cases. The first is auto login allowed and the last
   * attempt not failed. The second is auto login off, no login running, and the last logout having
   * been Standby. The build flag overrides the stored preference.
   */
  private void autoLogin()
  {
    boolean auto_login = PreferenceHolder.getPreferences().getBoolean("PL_AUTO_LOGIN", true);
    if (!BuildFlags.autoLoginEnabled)
      auto_login = false;

    // Only logged; the login below still runs only from offline.
    if (getConnectionState() != ConnectionState.offline)
      Logging.error(TAG, "autoLoginBuddyList: connetion state not offline ");

    // Example: auto_login false, loggingIn false and logoutReason Standby make the second clause
    // true, so a session ended for standby is restored even with auto login switched off.
    if ((auto_login && !isLoginFailed()) || (!auto_login && !isLoggingIn() && logoutReason == LogoutReason.Standby))
    {
      if (getConnectionState() == ConnectionState.offline)
      {
        setAccountName(getSavedAccountName());

        String password = getSavedPassword();
        if (password.length() > 0)
        {
          Logging.info(TAG, "autoLoginBuddyList(): set password");
          setPassword(password);
        }
        else
        {
          // With no password, accountName is set to the saved token and state is set to its id, so
          // loginAccount sends a token login.
          restoreToken();
        }

        // accountName now holds either the saved password or the restored token. If it is empty
        // there is nothing to log in with, and the attempt is marked failed.
        if (account.accountName.length() > 0)
        {
          // A null callback means the response is handled only by accountLoginCallback.
          loginAccount(null);
        }
        else
        {
          Logging.warning(TAG, "skipping login - no password");
          setLoginFailed(true);
        }
      }
    }

  }

  /**
   * Loads the saved token into accountName and its id into account.state. An id of 0 (the default
   * when nothing is stored) or an unparsable id leaves state untouched, so loginAccount then sends
   * a normal, non-token login.
   */
  private void restoreToken()
  {

    EncryptedPreferenceManager encryptedPreferences = EncryptedPreferenceManager.getInstance();
    String token = encryptedPreferences.getString("PL_TOKEN", "");
    String tokenId = encryptedPreferences.getString("PL_TOKEN_ID", "0");

    // Set even when the token is empty. With nothing saved, accountName becomes "" and autoLogin
    // skips the login.
    account.accountName = token;
    try
    {
      int id = Integer.parseInt(tokenId);
      if (id != 0)
      {
        Logging.info(TAG, "restore token");
        account.state = id;
      }
      else
      {
        Logging.info(TAG, "no token found");
      }
    }
    catch (NumberFormatException e)
    {
      Logging.error(TAG, "restoreToken: error parsing token id");
    }

  }

  /**
   * Both values are stored as strings in the encrypted store. logout clears them with saveToken(0,
   * ""), and restoreToken reads id 0 as "no token".
   */
  private void saveToken(int id, String token)
  {
    EncryptedPreferenceManager encryptedPreferences = EncryptedPreferenceManager.getInstance();
    encryptedPreferences.putString("PL_TOKEN", token);
    encryptedPreferences.putString("PL_TOKEN_ID", String.valueOf(id));
  }

  /**
   * ChangeToOnline falls through to the empty default, so it only forces the offline state.
   */
  public final void onKeepAliveStateChanged(KeepAliveManager.KeepAliveState newState)
  {
    switch (newState)
    {
    case Online:
      onOnline();
      break;
    case Offline:
      onOffline();
      break;
    case ChangeToOnline:
      onChangeToOnline();
    default:
    }
  }

  /**
   * The keep-alive link came up, so an automatic login is attempted.
   */
  private void onOnline()
  {
    autoLogin();

  }

  private void onOffline()
  {
    setConnectionState(ConnectionState.offline);
  }

  /**
   * While the link is being re-established, the list counts as offline. That fires the logoff
   * event and stops the login timer.
   */
  private void onChangeToOnline()
  {
    setConnectionState(ConnectionState.offline);
  }

  /**
   * Writes the login name into account.sessionName, the same field getAccountName reads and
   * loginAccount sends as Login.
   */
  public final void setAccountName(String accountName)
  {
    account.sessionName = accountName;
  }

  public final String getAccountName()
  {
    return account.sessionName;
  }

  public final int getAccountId()
  {
    return account.accountId;
  }

  /**
   * remoteId is filled from the CompanyId field of a successful login response.
   */
  public final int getCompanyId()
  {
    return account.remoteId;
  }

  /**
   * sessionType holds the AccountOptions value from the login response, and logout sets it back to
   * 0.
   */
  public final int getAccountOptions()
  {
    return account.sessionType;
  }

  public final ConnectionState getConnectionState()
  {
    return connectionState;
  }

  /**
   * The session listener is added on entering online and removed on entering offline, so it only
   * sees connection updates while logged in. Entering connecting clears both login flags before
   * arming the timeout, so an earlier failure does not carry into a new attempt.
   */
  private void setConnectionState(ConnectionState connState)
  {
    if (connState != connectionState)
    {
      connectionState = connState;
      switch (connectionState)
      {
      case offline:
        loginTimer.cancelTask();
        EventHub.getInstance().fireEvent(EventHub.EventType.EVENT_PARTNER_LIST_LOGOFF);
        EventHub.getInstance().removeListener(sessionListener);
        break;
      case connecting:
        loggingIn = false;
        loginFailed = false;
        loginTimer.scheduleOnce(LOGIN_TIMEOUT);
        EventHub.getInstance().fireEvent(EventHub.EventType.EVENT_PARTNER_LIST_LOGIN_TRIGGERED);
        break;
      case online:
        loginTimer.cancelTask();
        EventHub.getInstance().fireEvent(EventHub.EventType.EVENT_PARTNER_LIST_LOGIN);
        EventHub.getInstance().addListener(sessionListener, EventHub.EventType.EVENT_SESSION_CONNECTION_STATE_UPDATE);
        break;
      }
    }
  }

  public final boolean isOnline()
  {
    return (connectionState == ConnectionState.online);
  }

  /**
   * The password goes into account.accountName, the field that restoreToken and createLoginToken
   * later fill with token text.
   */
  public final void setPassword(String newPW)
  {
    account.accountName = newPW;
    account.reset();
  }

  public boolean isLoggingIn()
  {
    return loggingIn;
  }

  /**
   * Read by autoLogin: when auto login is off, only Standby lets an automatic login proceed.
   * logout writes it only when it actually leaves a non-offline state.
   */
  LogoutReason logoutReason = LogoutReason.NeverLoggedOut;

  /**
   * Guarded by meetingLock. The meeting handlers log an error and drop the command when it is
   * null.
   */
  private MeetingCommandHandler meetingHandler = null;
  private final Object meetingLock = new Object();
  /**
   * Buddy id that the session listener looks up when a meeting starts.
   */
  private int currentBuddyId = 0;
  /**
   * Sent as AccountOnlineState in the legacy login and in every later login step.
   */
  private StatusCodes.PresenceState onlineState = StatusCodes.PresenceState.AOS_Invisible;
  /**
   * Every access is wrapped in synchronized (groups), because the list can be parsed on a pool
   * thread that handleLoginResponse starts.
   */
  private final Map<Integer, SupportGroup> groups = new HashMap<>();
  /**
   * Command number to callbacks. sendCommand adds an entry when any callback is given, and
   * processResponse removes it. It is a concurrent map because parseGroup on the pool thread can
   * send commands too.
   */
  private final Map<Integer, PendingCommand> pendingCommands = new ConcurrentHashMap<>(16, 0.75F, 3);
  /**
   * Per-group callback lists run by notifyGroupCallbacks. A group id of -1 there means every list,
   * not a key lookup.
   */
  private final Map<Integer, List<Runnable>> pendingByGroup = new ConcurrentHashMap<>(16, 0.75F, 3);
  /**
   * Run by runPendingRunnables after any group-level change: add, parse, rename, delete or clear.
   */
  private final List<Runnable> pendingRunnables = new ArrayList<>(2);
  private EventListener2 sessionListener = new EventListener2();

  /**
   * Handles the AccountSetToken response sent by createLoginToken. On success storeToken saves the
   * new token id. On failure the login is marked failed and a Permanent logout wipes the stored
   * credentials.
   */
  private final ResponseCallback tokenCallback = new ResponseCallback()
  {
    @Override
    public void onResponse(ResponseStatus status, String message, int code, BuddyCommand response)
    {
      if (status == ResponseStatus.Ok)
      {
        storeToken(response);
      }
      else
      {
        Logging.error(TAG, "create login token failed: " + message + "messageNr: " + code);
        setLoginFailed(true);
        account.reset();
        // Permanent rather than Standby, so the saved password and token are wiped as well.
        logout(null, LogoutReason.Permanent);
      }
    }
  };

  /**
   * Passed as the error task for the first login step.
   */
  private final Runnable accountLoginErrorTask = new Runnable()
  {
    @Override
    public void run()
    {
      setLoginFailed(true);
      account.reset();
    }
  };

  /**
   * Passed as the error task for the later login steps sent by loginLegacy and sendLoginStep.
   */
  private final Runnable passwordLoginErrorTask = new Runnable()
  {
    @Override
    public void run()
    {
      setLoginFailed(true);
      account.reset();
    }
  };

  /**
   * Success task for the later login steps. It clears the failure flag, while the move to online
   * is left to handleLoginResponse.
   */
  private final Runnable passwordLoginSuccessTask = new Runnable()
  {
    @Override
    public void run()
    {
      setLoginFailed(false);
      loggingIn = false;
    }
  };

  /**
   * One shared instance, used by both loginLegacy and sendLoginStep.
   */
  private final ResponseCallback passwordLoginCallback =
      new GeneralBuddyResponse(passwordLoginSuccessTask, passwordLoginErrorTask);

  /**
   * Standard handling for the first login step, plus a remote-logout check. An error with message
   * number 24 while a token id is held ends in a RemoteLogout logout, which sends no logout
   * command.
   */
  private final ResponseCallback accountLoginCallback = new ResponseCallback()
  {
    @Override
    public void onResponse(ResponseStatus status, String message, int code, BuddyCommand response)
    {
      new GeneralBuddyResponse(null, accountLoginErrorTask).onResponse(status, message, code, response);
      if (status != ResponseStatus.Ok && code == 24 && account.state != 0)
      {
        Logging.info(TAG, "!remote logout detected");
        logout(null, LogoutReason.RemoteLogout);
      }
    }
  };

  /**
   * Package-visible. It is assigned only in initializeCrypto, so it is null exactly when the
   * native class failed to link there.
   */
  NativeCryptoInterface cryptoInterface;

  /**
   * Same unit as TOKEN_CHALLENGE_DELAY (300000 for 5 minutes), so 30 seconds.
   */
  private static final int LOGIN_TIMEOUT = 30000;

  private static final int TOKEN_CHALLENGE_DELAY = 300000;  // 5 min

  /**
   * Runs when neither online nor offline was reached before the timer fired. setLoginFailed(true)
   * moves the state to offline, which fires the failed event.
   */
  class LoginTimeoutTask implements Runnable
  {

    @Override
    public void run()
    {
      Logging.error(TAG, "login timeout!");
      TvNotificationManager.showToast(R.string.tv_error_pl_login_timeout);
      setLoginFailed(true);
    }
  }

  /**
   * Returns null when the id is unknown.
   */
  public final SupportGroup getGroup(int id)
  {
    synchronized (groups)
    {
      return groups.get(id);
    }
  }

  /**
   * Linear search over every group. The first group holding the id wins, and null means no group
   * has it.
   */
  public final Buddy findBuddy(int buddyId)
  {
    synchronized (groups)
    {
      Collection<SupportGroup> groupCollection = groups.values();
      for (SupportGroup supportGroup : groupCollection)
      {
        Buddy result = supportGroup.getSession(buddyId);
        if (result != null)
        {
          return result;
        }
      }
      return null;
    }
  }

  /**
   * An id of 0 returns null at once, so buddies without an account id can never be matched through
   * this lookup.
   */
  public final Buddy findBuddyByAccountId(long accountId)
  {
    if (accountId == 0)
    {
      return null;
    }

    synchronized (groups)
    {
      Collection<SupportGroup> groupCollection = groups.values();
      for (SupportGroup supportGroup : groupCollection)
      {
        Buddy result = supportGroup.findSessionByKey(accountId);
        if (result != null)
        {
          return result;
        }
      }
      return null;
    }
  }

  /**
   * Looks through the machines of every buddy in every group by session id, returning the first
   * match or null.
   */
  public final MachineInfo findMachine(int sessionID)
  {
    MachineInfo result = null;
    synchronized (groups)
    {
      Collection<SupportGroup> groupCollection = groups.values();
      for (SupportGroup supportGroup : groupCollection)
      {
        ArrayList<Buddy> buddyArray = supportGroup.getSortedSessions();
        for (Buddy buddy : buddyArray)
        {
          result = buddy.getMachine(sessionID);
          if (result != null)
          {
            return result;
          }
        }
      }
    }
    return result;
  }

  /**
   * Returns the first group's support with that id, or null when no group has it.
   */
  public final InstantSupportBuddy findInstantSupport(int sessionID)
  {
    InstantSupportBuddy result = null;
    synchronized (groups)
    {
      for (SupportGroup supportGroup : groups.values())
      {
        result = supportGroup.getBuddy(sessionID);
        if (result != null)
        {
          break;
        }
      }
    }
    return result;
  }

  /**
   * First login step: sends AccountLogin with LoginStep Challenge and, when native crypto accepts
   * accountName, an SRP challenge. A held token id goes along as TokenID, since accountName then
   * holds the token. The state becomes connecting before any early return below, so a failed
   * crypto setup still gets reported by the login timeout.
   */
  public final void loginAccount(ResponseCallback login_cb)
  {

    Settings settings = Settings.getInstance();

    if (sender.isOnline())
    {
      Logging.info(TAG, "login account");

      // A null name is replaced with "" so the Login field can be sent.
      if (account.sessionName == null)
      {
        Logging.error(TAG, "loginAccount(): m_LoginName is NULL");
        account.sessionName = "";
      }

      setConnectionState(ConnectionState.connecting);
      BuddyCommand command = new BuddyCommand(CommandCode.AccountLogin);
      command.put(CommandCode.MessageField.Login, account.sessionName);
      command.put(CommandCode.MessageField.AccountDyngateID, settings.getClientId());
      command.put(CommandCode.MessageField.SupportedFeatures, 0x40A60B90);
      command.put(CommandCode.MessageField.SupportedFeatures2, SessionConstants.defaultLimit);
      command.put(CommandCode.MessageField.Language, settings.getLanguage());
      command.put(CommandCode.MessageField.SessionKey, sender.getBuddySessionKey());
      // Master retention. sendCommand only raises None to Session, so this setting survives.
      command.setRetentionMode(PacketField.RetentionMode.Master);

      // state is above 0 only after restoreToken or storeToken has set a token id.
      if (account.state > 0)
      {
        Logging.info(TAG, "login pl: token");
        command.put(CommandCode.MessageField.TokenID, account.state);
      }
      else
      {
        Logging.info(TAG, "login pl: normal");
      }

      Logging.info(TAG, "login pl: setup encryption");

      if (cryptoInterface != null && cryptoInterface.createSrp(HelperFuncs.normalizeUtf8(account.accountName)))
      {
        byte[] challenge = cryptoInterface.startLogin();
        if (challenge == null)
        {
          Logging.error(TAG, "loginAccount: creating challenge failed.");
          return;
        }
        command.put(CommandCode.MessageField.LoginChallenge, challenge);
      }
      else
      {
        // If crypto exists but SRP setup fails, nothing is sent. If crypto is missing, the command
        // still goes out without a challenge.
        if (cryptoInterface != null)
        {
          Logging.error(TAG, "loginAccount: create srp failed");
          return;
        }
        else
        {
          Logging.error(TAG, "NativeCrypto is null");
        }
      }

      command.put(CommandCode.MessageField.LoginStep, LoginStep.Challenge.getCode());
      // login_cb becomes the fallback, run after accountLoginCallback for the same response.
      sendCommand(command, accountLoginCallback, login_cb);
    }
    else
    {
      Logging.error(TAG, "login failed: KeepAlive not connected");
    }
  }

  /**
   * The secret is kept in account.secret, which is where sendLoginStep reads it.
   */
  private final void sendChallengeResponse(byte[] sessionSecret)
  {
    account.secret = sessionSecret;
    if (sender.isOnline())
    {
      sendLoginStep(LoginStep.ChallengeResponse, false, 0);
    }
    else
    {
      Logging.error(TAG, "login failed: KeepAlive not connected");
    }
  }

  /**
   * Sent when the server asks for the legacy step. The password from accountName goes out
   * compressed with HelperFuncs.compressString, along with the login name and session data.
   */
  private final void loginLegacy()
  {

    Settings settings = Settings.getInstance();

    if (sender.isOnline())
    {
      BuddyCommand command = new BuddyCommand(CommandCode.AccountLogin, account);
      command.put(CommandCode.MessageField.LoginStep, LoginStep.Legacy.getCode());
      command.put(CommandCode.MessageField.Password, HelperFuncs.compressString(account.accountName));
      command.put(CommandCode.MessageField.Login, account.sessionName);
      command.put(CommandCode.MessageField.AccountDyngateID, settings.getClientId());
      command.put(CommandCode.MessageField.AccountOnlineState, onlineState.getValue());
      command.put(CommandCode.MessageField.SupportedFeatures, 0x40A60B90);
      command.put(CommandCode.MessageField.SupportedFeatures2, SessionConstants.defaultLimit);
      command.put(CommandCode.MessageField.SessionID, account.sessionId);
      command.put(CommandCode.MessageField.SessionKey, sender.getBuddySessionKey());
      command.put(CommandCode.MessageField.SupportsExtendedValidation, false);
      command.put(CommandCode.MessageField.Language, settings.getLanguage());
      command.setRetentionMode(PacketField.RetentionMode.Master);

      // Stores accountName under the token key with id 0. A later restoreToken loads it back into
      // accountName without setting a token id.
      saveToken(0, account.accountName);

      sendCommand(command, passwordLoginCallback, null);
    }
    else
    {
      Logging.error(TAG, "login failed: KeepAlive not connected");
    }
  }

  /**
   * Rearms the timer for TOKEN_CHALLENGE_DELAY instead of LOGIN_TIMEOUT, leaving time to enter a
   * two-factor code. The request event is queued rather than fired.
   */
  private final void requestTfaCode()
  {
    // restart timeout
    loginTimer.cancelTask();

    loginTimer.scheduleOnce(TOKEN_CHALLENGE_DELAY);
    EventHub.getInstance().queueEvent(EventHub.EventType.EVENT_PARTNER_LIST_LOGIN_TFA_REQUEST);
  }

  /**
   * Builds an AccountLogin for the steps after the challenge. TokenID is added only when a token
   * id is held, SessionSecret comes from sendChallengeResponse, and the TFA code is added only
   * when useTokenCode is set. Responses go to passwordLoginCallback.
   */
  private final void sendLoginStep(LoginStep step, boolean useTokenCode, int tokenCode)
  {
    Settings settings = Settings.getInstance();

    BuddyCommand command = new BuddyCommand(CommandCode.AccountLogin, account);
    command.put(CommandCode.MessageField.LoginStep, step.getCode());
    command.put(CommandCode.MessageField.AccountDyngateID, settings.getClientId());
    command.put(CommandCode.MessageField.AccountOnlineState, onlineState.getValue());
    command.put(CommandCode.MessageField.SupportedFeatures, 0x40A60B90);
    command.put(CommandCode.MessageField.SupportedFeatures2, SessionConstants.defaultLimit);
    command.put(CommandCode.MessageField.SessionID, account.sessionId);
    command.put(CommandCode.MessageField.SessionKey, sender.getBuddySessionKey());
    command.put(CommandCode.MessageField.SupportsExtendedValidation, false);
    command.put(CommandCode.MessageField.Language, settings.getLanguage());

    if (account.state != 0)
    {
      command.put(CommandCode.MessageField.TokenID, account.state);
    }

    if (account.secret != null)
    {
      command.put(CommandCode.MessageField.SessionSecret, account.secret);
    }
    else
    {
      // The command is still sent without the secret; the missing secret is only logged.
      Logging.error(TAG, "sendAccountLoginChallenge: SessionSecret is null!");
    }

    if (useTokenCode)
    {
      command.put(CommandCode.MessageField.TFA_Code, tokenCode);
    }
    command.setRetentionMode(PacketField.RetentionMode.Master);
    sendCommand(command, passwordLoginCallback, null);
  }

  /**
   * Standby keeps the token and saved credentials so autoLogin can log in again later. Permanent
   * and RemoteLogout wipe them, and RemoteLogout sends no logout command. Groups and the per-login
   * account fields at the end are cleared in every case, even when the state was already offline.
   */
  public final void logout(ResponseCallback cbLogout, LogoutReason reason)
  {

    Settings settings = Settings.getInstance();

    Logging.info(TAG, "logout account: " + reason);

    if (getConnectionState() != ConnectionState.offline)
    {
      // Written only on an actual transition; a call while already offline keeps the earlier
      // reason.
      logoutReason = reason;

      if (reason != LogoutReason.RemoteLogout)
      {
        BuddyCommand command = new BuddyCommand(CommandCode.AccountLogout, account);
        command.put(CommandCode.MessageField.AccountDyngateID, settings.getClientId());

        if (reason == LogoutReason.Standby)
        {
          // Standby asks the server, through KeepToken, to keep the token valid.
          command.put(CommandCode.TokenHandling.KeepToken, true);
        }
        else
        {
          // reset state data only on non-token logouts
          account.reset();
          LicenseSettings.getInstance().setPartnerListLicense(0, 0);
        }
        // cbLogout is the fallback; there is no primary callback.
        sendCommand(command, null, cbLogout);
      }

      // Switching to offline fires the logoff event and drops the session listener.
      setConnectionState(ConnectionState.offline);
    }
    else
    {
      Logging.error(TAG, "logout skipped - already offline");
    }

    // Runs even when already offline, so a non-Standby logout always wipes the saved credentials.
    if (reason != LogoutReason.Standby)
    {
      ConnectionHistory.getInstance().clearPasswords();
      account.reset();
      LicenseSettings.getInstance().setPartnerListLicense(0, 0);
      // Clears the saved token and sets its id to 0, which restoreToken reads as no token.
      saveToken(0, "");

      setPassword("");
      setAccountName("");

      // The password is blanked in both stores, which also covers a value getSavedPassword has not
      // yet moved out of the plain store.
      EncryptedPreferenceManager encryptedPreferences = EncryptedPreferenceManager.getInstance();
      encryptedPreferences.putString("PL_PASSWORD", "");

      SharedPreferences.Editor deprecatedEditor = PreferenceHolder.getPreferences().edit();
      deprecatedEditor.putString("PL_PASSWORD", "");
      deprecatedEditor.commit();

    }

    synchronized (groups)
    {
      groups.clear();
    }

    account.sessionType = 0;
    settings.setV6LicenseType(0);
    settings.setV6AddOnChannels(0);
    account.remoteAlias = null;
    // loginAccount turns this null back into "" before it sends the next login.
    account.sessionName = null;
  }

  /**
   * Only for groups with visible set, which parseGroup fills from IsSharedGroup. For groups
   * without enabled (filled from GroupIsOwned) the request asks for all members.
   */
  private void requestSharedGroupMembers(SupportGroup group)
  {
    if (group.visible)
    {
      BuddyCommand command = new BuddyCommand(CommandCode.AccountListSharedGroupMembers, account);
      command.put(CommandCode.MessageField.GroupID, group.id);
      if (!group.enabled)
      {
        command.put(CommandCode.IncludeMembersFlag.IncludeAllMembersIfNotOwner, true);
      }
      sendCommand(command, new SharedGroupMembersCallback(group), null);
    }
  }

  /**
   * Starts at offset 0, which requestInstantSupportPage leaves out of the request.
   */
  private void requestInstantSupports()
  {
    int lastElem = 0;

    requestInstantSupportPage(lastElem);
  }

  /**
   * Requests open supports with the listed fields. The offset is the id of the last support taken
   * from the previous page. The ListInstantSupportsResponse is routed to handleInstantSupportList,
   * which requests the next page.
   */
  private void requestInstantSupportPage(int lastElem)
  {
    BuddyCommand command = new BuddyCommand(CommandCode.ListInstantSupports, account);
    command.put(
        CommandCode.ListInstantSupportsParam.ListInstantSupports_Filter,
        CommandCode.InstantSupportFilter.ISFilter_Open.getValue());
    command.put(
        CommandCode.ListInstantSupportsParam.ListInstantSupports_Fields,
        CommandCode.InstantSupportField.ISField_Password.getFlagValue()
            | CommandCode.InstantSupportField.ISField_Group.getFlagValue()
            | CommandCode.InstantSupportField.ISField_WaitingMessage.getFlagValue()
            | CommandCode.InstantSupportField.ISField_EndCustomerName.getFlagValue()
            | CommandCode.InstantSupportField.ISField_EndCustomerEmail.getFlagValue()
            | CommandCode.InstantSupportField.ISField_ClientIDCustomer.getFlagValue()
            | CommandCode.InstantSupportField.ISField_Description.getFlagValue()
            | CommandCode.InstantSupportField.ISField_AssignedAccountID.getFlagValue()
            | CommandCode.InstantSupportField.ISField_State.getFlagValue()
            | CommandCode.InstantSupportField.ISField_CreatedAt.getFlagValue()
            | CommandCode.InstantSupportField.ISField_ValidUntil.getFlagValue()
            | CommandCode.InstantSupportField.ISField_AssignedAt.getFlagValue());
    if (lastElem > 0)
    {
      command.put(CommandCode.ListInstantSupportsParam.ListInstantSupports_Offset, lastElem);
    }
    // The GeneralBuddyResponse is only the fallback; there is no primary callback.
    sendCommand(command, null, new GeneralBuddyResponse());
  }

  /**
   * Routes each incoming command by its code. AccountAddBuddy and AccountAddSharedBuddy share a
   * handler, as do the two add-group codes. UpgradeBuddy and UpgradeGroup are accepted without
   * action so they are not logged as unexpected.
   */
  public final void onCommandReceived(BuddyCommand command)
  {
    CommandCode type = command.getCommandCode();

    Logging.info(TAG, "received " + type);

    switch (type)
    {
    case AccountListBuddies:
      handleBuddyList(command);
      break;
    case AccountResponse:
      handleResponse(command);
      break;
    case AccountLoginResponse:
      handleLoginResponse(command);
      break;
    case AccountRemoteLogout:
      handleRemoteLogout(command);
      break;
    case AccountDeleteBuddy:
      handleDeleteBuddy(command);
      break;
    case AccountMoveBuddy:
      handleBuddyMoved(command);
      break;
    case AccountRenameBuddy:
      handleBuddyRenamed(command);
      break;
    case AccountDeleteGroup:
      handleGroupDeleted(command);
      break;
    case AccountRenameGroup:
      handleGroupRenamed(command);
      break;
    case AccountClearList:
      handleClearList(command);
      break;
    case AccountAddBuddy:
    case AccountAddSharedBuddy:
      handleAddBuddy(command);
      break;
    case AccountAddBuddyResponse:
      handleAddBuddyResponse(command);
      break;
    case AccountAddGroup:
    case AccountAddSharedGroup:
      handleAddGroup(command);
      break;
    case AccountAddGroupResponse:
      handleAddGroupResponse(command);
      break;
    case AccountUpdateBuddyState:
      handleBuddyStateChanged(command);
      break;
    case AccountInstantMessage:
      handleInstantMessage(command);
      break;
    case AccountChangeBuddyProperties:
      handleBuddyPropertiesChanged(command);
      break;
    case MessageToClient:
      handleMessageToClient(command);
      break;
    case AccountChangeOnlineState:
      handleOnlineStateChanged(command);
      break;
    case AccountChange:
      handleAccountChanged(command);
      break;
    case UpgradeBuddy:
      break;
    case UpgradeGroup:
      break;
    case ListMeeting:
      handleMeetingList(command);
      break;
    case RegisterMeeting:
      handleMeetingRegister(command);
      break;
    case UpdateMeeting:
      handleMeetingUpdate(command);
      break;
    case AccountRequestPublicKey:
      handleAccountPublicKey(command);
      break;
    case AccountChangeGroupProperties:
      handleGroupPropertiesChanged(command);
      break;
    case QuickJoinParticipantRequest:
      handleQuickJoinRequest(command);
      break;
    case AccountNotification:
      handleNotification(command);
      break;
    case AccountNotificationRemove:
      handleNotificationRemove(command);
      break;
    case MachineAccountBlacklist:
      handleMachineBlacklist(command);
      break;
    case AccountSessionIdNotFound:
      handleSessionIdNotFound(command);
      break;
    case AccountListSharedGroupMembers:
      handleSharedGroupMembers(command);
      break;
    case AccountGroupShared:
      handleGroupShared(command);
      break;
    case ListInstantSupportsResponse:
      handleInstantSupportList(command);
      break;
    case InstantSupportCreated:
      handleInstantSupportCreated(command);
      break;
    case InstantSupportModified:
      handleInstantSupportModified(command);
      break;
    case InstantSupportDeleted:
      handleInstantSupportDeleted(command);
      break;
    default:
      Logging.warning(TAG, "receivedBuddyCommand() unexpected " + command);
    }
  }

  private void handleSharedGroupMembers(BuddyCommand command)
  {

  }

  private void handleGroupShared(BuddyCommand command)
  {

  }

  /**
   * logout with RemoteLogout sends no logout command. The token is first deleted on the server with
   * the id and secret that are still held.
   */
  private void handleRemoteLogout(BuddyCommand command)
  {
    Logging.info(TAG, "receivedAccountRemoteLogout");
    // setLoginFailed(true) moves the state to offline first, so the logout below skips its offline
    // branch and only wipes the saved data. deleteToken must run before it, because logout resets
    // account and clears the token id and secret that deleteToken sends.
    setLoginFailed(true);
    deleteToken();
    logout(null, LogoutReason.RemoteLogout);
  }

  /**
   * Needs the token id in account.state and the secret in account.token, which createLoginToken
   * sets. The server's message is shown as a toast whatever the status. account.reset() runs right
   * after sending, without waiting for the response.
   */
  private void deleteToken()
  {
    // delete token after remote logout
    if (account.state != 0)
    {
      BuddyCommand command = new BuddyCommand(CommandCode.AccountDeleteToken, account);
      command.put(CommandCode.MessageField.TokenID, account.state);
      command.put(CommandCode.MessageField.TokenSecret, account.token);
      sendCommand(command, new ResponseCallback()
      {

        @Override
        public void onResponse(ResponseStatus status, String message, int code, BuddyCommand response)
        {
          TvNotificationManager.showToast(message);
        }
      }, null);

      // remove data
      account.reset();
    }
  }

  private void handleSessionIdNotFound(BuddyCommand command)
  {

  }

  private void handleMachineBlacklist(BuddyCommand command)
  {

  }

  private void handleNotificationRemove(BuddyCommand command)
  {

  }

  private void handleNotification(BuddyCommand command)
  {

  }

  private void handleQuickJoinRequest(BuddyCommand command)
  {

  }

  private void handleGroupPropertiesChanged(BuddyCommand command)
  {

  }

  /**
   * Dropped silently when there is no active session. It is logged only when a session is active
   * but no handler is set.
   */
  private void handleMeetingList(BuddyCommand command)
  {
    SessionCallback currentSession = SessionManager.getCurrentSession();
    if (currentSession != null && currentSession.isActive())
    {
      synchronized (meetingLock)
      {
        if (meetingHandler != null)
        {
          meetingHandler.onList(command);
        }
        else
        {
          Logging.error(TAG, "receivedMeetingList: CmdHandlerMeeting is null");
        }
      }

    }
  }

  /**
   * Same gating as handleMeetingList, forwarding to onRegister.
   */
  private void handleMeetingRegister(BuddyCommand command)
  {
    SessionCallback currentSession = SessionManager.getCurrentSession();
    if (currentSession != null && currentSession.isActive())
    {
      synchronized (meetingLock)
      {
        if (meetingHandler != null)
        {
          meetingHandler.onRegister(command);
        }
        else
        {
          Logging.error(TAG, "receivedMeetingRegister: CmdHandlerMeeting is null");
        }
      }
    }
  }

  /**
   * Same gating as handleMeetingList, forwarding to onUpdate.
   */
  private void handleMeetingUpdate(BuddyCommand command)
  {
    SessionCallback currentSession = SessionManager.getCurrentSession();
    if (currentSession != null && currentSession.isActive())
    {
      synchronized (meetingLock)
      {
        if (meetingHandler != null)
        {
          meetingHandler.onUpdate(command);
        }
        else
        {
          Logging.error(TAG, "receivedMeetingUpdate: CmdHandlerMeeting is null");
        }
      }
    }
  }

  /**
   * The key is registered under this account's own id. As everywhere in this class, code > 0 is
   * the test for a present field.
   */
  private void handleAccountPublicKey(BuddyCommand command)
  {
    if (cryptoInterface != null)
    {
      BytesField key = command.getBytesField(CommandCode.AccountKeyField.PublicKey);

      if (key.code > 0)
      {
        cryptoInterface.addPublicKey(getAccountId(), key.payload);
      }
      else
      {
        Logging.error(TAG, "receivedAccountPublicKey: ");
      }
    }
  }

  private void handleAccountChanged(BuddyCommand command)
  {

  }

  /**
   * Presence is stored per machine, found by session id across every buddy in every group.
   */
  private void handleOnlineStateChanged(BuddyCommand command)
  {
    IntField sessionField = command.getIntField(CommandCode.MessageField.BuddySessionID);

    final MachineInfo mi = findMachine(sessionField.value);
    if (mi != null)
    {
      IntField statusField = command.getIntField(CommandCode.MessageField.AccountOnlineState);

      mi.status = StatusCodes.PresenceState.fromValue(statusField.value);
    }
    else
    {
      Logging.error(TAG, "receivedChangeOnlineState(): machine with sessionID=" + sessionField.value + " not found!");
    }

  }

  private void handleMessageToClient(BuddyCommand command)
  {

  }

  /**
   * Each property changes only when its field is present (type > 0 or code > 0), so absent fields
   * keep their old values. The note is decrypted with the key of the buddy's current group.
   */
  private void handleBuddyPropertiesChanged(BuddyCommand command)
  {
    IntField buddyIDField = command.getIntField(CommandCode.MessageField.BuddyID);
    Buddy buddy = findBuddy(buddyIDField.value);
    if (buddy == null)
    {
      Logging.error(TAG, "receivedAccountPropertiesChanged findBuddy " + buddyIDField.value + " not found!");
      return;
    }
    IntField outRightsField = command.getIntField(CommandCode.MessageField.SmartAccessRightsOutgoing);
    if (outRightsField.type > 0)
    {
      buddy.rightsOutgoing = outRightsField.value;
    }
    IntField inRightsField = command.getIntField(CommandCode.MessageField.SmartAccessRightsIncoming);
    if (inRightsField.type > 0)
    {
      buddy.rightsIncoming = inRightsField.value;
    }
    BytesField passwordField = command.getBytesField(CommandCode.MessageField.BuddyPassword);
    if (passwordField.code > 0)
    {
      buddy.setPassword(passwordField.payload);
    }
    BytesField noteField = command.getBytesField(CommandCode.MessageField.Note);
    if (noteField.code > 0)
    {
      buddy.note = decryptNote(noteField.payload, buddy.group.id);
    }
    notifyGroupCallbacks(buddy.group.id);
  }

  private void handleInstantMessage(BuddyCommand command)
  {

  }

  /**
   * Only the group-level runnables run here; the per-group callbacks are not notified.
   */
  private void handleClearList(BuddyCommand command)
  {
    synchronized (groups)
    {
      groups.clear();
    }
    runPendingRunnables();
  }

  private void handleBuddyRenamed(BuddyCommand command)
  {
    IntField buddyIDField = command.getIntField(CommandCode.MessageField.BuddyID);
    Buddy buddy = findBuddy(buddyIDField.value);
    if (buddy == null)
    {
      Logging.error(TAG, "receivedRenameBuddy findBuddy " + buddyIDField.value + " not found!");
      return;
    }
    buddy.alias = command.getStringField(CommandCode.MessageField.Alias).payload;
    // Cleared so the old display name is not reused after the alias changed.
    buddy.cachedDisplayName = null;
    notifyGroupCallbacks(buddy.group.id);
  }

  /**
   * Nothing changes when either the buddy or the target group is unknown. Both the old and the new
   * group are notified.
   */
  private void handleBuddyMoved(BuddyCommand command)
  {
    IntField buddyIDField = command.getIntField(CommandCode.MessageField.BuddyID);
    Buddy buddy = findBuddy(buddyIDField.value);

    if (buddy == null)
    {
      Logging.error(TAG, "receivedMoveBuddy Buddy " + buddyIDField.value + " not found!");
      return;
    }
    int groupID = command.getIntField(CommandCode.MessageField.GroupID).value;

    SupportGroup newGroup = getGroup(groupID);

    if (newGroup == null)
    {
      Logging.error(TAG, "receivedMoveBuddy new Group " + groupID + " not found!");
      return;
    }

    SupportGroup oldGroup = buddy.group;
    oldGroup.removeSession(buddy.id);
    newGroup.addSession(buddy);

    notifyGroupCallbacks(oldGroup.id);
    notifyGroupCallbacks(groupID);

  }

  /**
   * Only a successful response adds the buddy; processResponse has already run any callbacks for
   * it.
   */
  private void handleAddBuddyResponse(BuddyCommand command)
  {
    if (processResponse(command))
    {
      handleAddBuddy(command);
    }
  }

  /**
   * Add commands carry the list payload fields that handleBuddyList reads, so they go through the
   * same parser.
   */
  private void handleAddBuddy(BuddyCommand command)
  {
    handleBuddyList(command);
  }

  /**
   * The buddy is removed from its own group, and only that group is notified.
   */
  private void handleDeleteBuddy(BuddyCommand command)
  {
    IntField buddyIDField = command.getIntField(CommandCode.MessageField.BuddyID);
    Buddy buddy = findBuddy(buddyIDField.value);
    if (buddy == null)
    {
      Logging.error(TAG, "receivedDeleteBuddy Buddy " + buddyIDField.value + " not found!");
      return;
    }
    SupportGroup group = buddy.group;
    group.removeSession(buddy.id);
    notifyGroupCallbacks(group.id);
  }

  /**
   * When BuddyAccountID is present, the state belongs to one machine of the buddy. Any state other
   * than LoggedOut creates or updates the machine for that session id, and LoggedOut removes it.
   * Without BuddyAccountID, the state applies to the buddy itself.
   */
  private void handleBuddyStateChanged(BuddyCommand command)
  {
    IntField buddyIDField = command.getIntField(CommandCode.MessageField.BuddyID);
    IntField buddyAccountIDField = command.getIntField(CommandCode.MessageField.BuddyAccountID);
    IntField buddyDyngateIDField = command.getIntField(CommandCode.MessageField.BuddyDyngateID);
    IntField buddySessionID = command.getIntField(CommandCode.MessageField.BuddySessionID);
    IntField buddyStateField = command.getIntField(CommandCode.MessageField.BuddyState);
    IntField sFeaturesField = command.getIntField(CommandCode.MessageField.SupportedFeatures);
    IntField clientTypeField = command.getIntField(CommandCode.MessageField.ClientType);

    Buddy buddy = findBuddy(buddyIDField.value);
    if (buddy == null)
    {
      Logging.error(TAG, "changeBuddyState() findBuddy failed");
      return;
    }

    StatusCodes.ConnectionState newState = StatusCodes.ConnectionState.fromValue(buddyStateField.value);

    if (buddyAccountIDField.type > 0)
    {
      if (newState != StatusCodes.ConnectionState.LoggedOut)
      {
        MachineInfo machine = buddy.getOrCreateMachine(buddySessionID.value);
        machine.dyngateId = buddyDyngateIDField.value;
        if (sFeaturesField.type > 0)
        {
          machine.flags = sFeaturesField.value;
        }
        if (clientTypeField.type > 0)
        {
          machine.index = clientTypeField.value;
        }
      }
      else
      {
        buddy.removeMachine(buddySessionID.value);
      }
    }
    else
    {
      buddy.connectionState = newState;
    }
    notifyGroupCallbacks(buddy.group.id);
  }

  /**
   * The lookup is locked, but the name is set outside the lock. An unknown id is only logged.
   */
  private void handleGroupRenamed(BuddyCommand command)
  {
    int groupID = command.getIntField(CommandCode.MessageField.GroupID).value;
    SupportGroup group = null;
    synchronized (groups)
    {
      group = groups.get(groupID);
    }
    if (group != null)
    {
      group.displayName = command.getStringField(CommandCode.MessageField.GroupName).payload;
      runPendingRunnables();
    }
    else
    {
      Logging.error(TAG, "receivedRenameGroup groupID=" + groupID + " not in list");
    }
  }

  /**
   * Removes the group together with the buddies it holds, then runs the group-level runnables.
   */
  private void handleGroupDeleted(BuddyCommand command)
  {
    int groupID = command.getIntField(CommandCode.MessageField.GroupID).value;
    synchronized (groups)
    {
      groups.remove(Integer.valueOf(groupID));
    }
    runPendingRunnables();
  }

  /**
   * Key and owned flag are taken from the command; addGroup decides whether to keep them.
   */
  private void handleAddGroup(BuddyCommand command)
  {
    int groupID = command.getIntField(CommandCode.MessageField.GroupID).value;
    String groupName = command.getStringField(CommandCode.MessageField.GroupName).payload;
    byte[] groupKey = command.getBytesField(CommandCode.MessageField.GroupKey).payload;
    boolean groupIsOwned = command.getDisplayOption(CommandCode.MessageField.GroupIsOwned).filtered;
    addGroup(groupID, groupName, groupKey, groupIsOwned);
  }

  /**
   * Adds each received support and pages on from the id of the last one added. If elements are
   * left but nothing on this page could be added, paging stops, because offset 0 would fetch the
   * first page again. Example: ids 10, 11, 12 with 12 expired and elementsLeft 5 give lastElem 11,
   * so the next page starts at offset 11.
   */
  private void handleInstantSupportList(BuddyCommand command)
  {
    IntField elementsLeft =
        command.getIntField(CommandCode.ListResponseField.ListInstantSupportsResponse_ElementsLeft);
    ArrayList<BuddyCommand> instantSupports =
        command.getList(CommandCode.ListResponseField.ListInstantSupportsResponse_List, BuddyCommand.DESERIALIZER);

    if (instantSupports != null)
    {
      int lastElem = 0;
      for (BuddyCommand bc : instantSupports)
      {
        InstantSupportBuddy newSupport = InstantSupportBuddy.create(bc);

        if (addInstantSupport(newSupport))
        {
          lastElem = newSupport.supportId;
        }

        bc.release();
      }

      if (lastElem > 0)
      {
        // -1 notifies every group, since one page can hold supports of several groups.
        notifyGroupCallbacks(-1);
      }

      if (elementsLeft.value > 0)
      {
        if (lastElem == 0)
        {
          return;
        }
        requestInstantSupportPage(lastElem);
      }
    }
  }

  private void handleInstantSupportCreated(BuddyCommand command)
  {
    InstantSupportBuddy newSupport = InstantSupportBuddy.create(command);

    if (addInstantSupport(newSupport))
    {
      notifyGroupCallbacks(newSupport.groupId);
    }
  }

  /**
   * Rejects null and expired supports (validUntil above 0 and earlier than currentTimeMillis). A
   * support assigned to this account is marked initialized, and its password is decrypted with its
   * group's key. It is added only if its group is known. Returns true only when it was added.
   */
  private boolean addInstantSupport(InstantSupportBuddy support)
  {
    boolean result = false;

    if (support != null && (support.validUntil <= 0 || support.validUntil >= System.currentTimeMillis()))
    {

      if (support.assignedAccountId == account.accountId)
      {
        support.setInitialized(true);
      }

      if (support.encryptedPassword != null)
      {
        support.password = decryptText(support.encryptedPassword, support.groupId);
      }

      SupportGroup group = getGroup(support.groupId);
      if (group != null)
      {
        group.addBuddy(support);
        support.setGroup(group);
        result = true;
      }
      else
      {
        Logging.error(TAG, "Tried to add buddy to non-existing group");
      }
    }

    return result;
  }

  /**
   * Applies the update to the existing object and moves it when its group id changed. It is
   * dropped when expired or in state 2. Otherwise its assignment and password are recomputed and
   * both affected groups are notified.
   */
  private void handleInstantSupportModified(BuddyCommand command)
  {
    int supportId = command.getIntField(CommandCode.InstantSupportAttribute.InstantSupportID).value;

    if (supportId > 0)
    {
      InstantSupportBuddy oldSupport = findInstantSupport(supportId);

      if (oldSupport != null)
      {
        int previousGroup = oldSupport.groupId;
        oldSupport.update(command);

        if (previousGroup != oldSupport.groupId)
        {
          SupportGroup formerGroup = getGroup(previousGroup);
          if (formerGroup != null)
          {
            formerGroup.removeBuddy(oldSupport.supportId);
          }
          SupportGroup newGroup = getGroup(oldSupport.groupId);
          if (newGroup != null)
          {
            newGroup.addBuddy(oldSupport);
            oldSupport.setGroup(newGroup);
          }
        }

        // Delete/close old sessions that have run out of time
        if ((oldSupport.validUntil > 0 && oldSupport.validUntil < System.currentTimeMillis())
            || (oldSupport.state == 2))
        {
          // If the group is missing, nothing is removed and the support falls through to the
          // update below.
          SupportGroup group = this.getGroup(oldSupport.groupId);

          if (group != null)
          {
            group.removeBuddy(oldSupport.supportId);
            notifyGroupCallbacks(group.id);
            return;
          }
        }

        // Update support session for current device
        if (oldSupport.assignedAccountId == account.accountId)
        {
          oldSupport.setInitialized(true);
        }
        else
        {
          // Recomputed on every change, so a support reassigned to another account becomes
          // uninitialized here.
          oldSupport.setInitialized(false);
        }

        if (oldSupport.encryptedPassword != null)
        {
          oldSupport.password = decryptText(oldSupport.encryptedPassword, oldSupport.groupId);
        }

        notifyGroupCallbacks(oldSupport.groupId);
        // A moved support also changes the group it left, so that group is notified too.
        if (previousGroup != oldSupport.groupId)
        {
          notifyGroupCallbacks(previousGroup);
        }

      }
      else
      {
        Logging.warning(TAG, "Tried to update already closed or invalid instant support session.");
      }
    }
    else
    {
      Logging.error(TAG, "Received a modify command with invalid support session id.");
    }
  }

  /**
   * Removes the support from the group recorded on it and notifies that group.
   */
  private void handleInstantSupportDeleted(BuddyCommand command)
  {
    int supportId = command.getIntField(CommandCode.InstantSupportAttribute.InstantSupportID).value;

    if (supportId > 0)
    {
      InstantSupportBuddy oldSupport = findInstantSupport(supportId);

      if (oldSupport != null)
      {
        getGroup(oldSupport.groupId).removeBuddy(supportId);
        notifyGroupCallbacks(oldSupport.groupId);
      }
      else
      {
        Logging.warning(TAG, "Tried to delete non existing instant support session.");
      }
    }
    else
    {
      Logging.error(TAG, "Received a delete command with invalid support session id.");
    }
  }

  /**
   * Package-visible for GroupKeyCallback. The key and enabled flag are set only for secure
   * accounts, and a given key is registered with native crypto. put replaces any group with the
   * same id, along with the buddies it held.
   */
  final void addGroup(int groupID, String groupName, byte[] groupKey, boolean isOwned)
  {
    SupportGroup group = new SupportGroup();
    group.id = groupID;
    group.displayName = groupName;
    if (account.isSecure())
    {
      group.key = groupKey;
      group.enabled = isOwned;
      if (groupKey != null)
      {
        cryptoInterface.addGroupKey(groupID, groupKey);
      }
    }
    synchronized (groups)
    {
      groups.put(groupID, group);
    }
    runPendingRunnables();
  }

  private void handleAddGroupResponse(BuddyCommand command)
  {
    if (processResponse(command))
    {
      handleAddGroup(command);
    }
  }

  /**
   * Joins the personal and shared payloads into one little-endian buffer and reads it as tagged
   * sections. Each section is a tag byte, then fields of the form int length plus value. Every
   * parse method returns the tag that ended its section, and the loop dispatches that tag next,
   * until the 0xFF end tag or an empty buffer. A truncated payload ends in
   * BufferUnderflowException, and groups and buddies already stored stay. All groups are notified
   * even when there was no data.
   */
  private void handleBuddyList(BuddyCommand command)
  {
    MessageField endField;
    endField = MessageField.fromCode((byte) 0xFF);

    BytesField data = command.getBytesField(CommandCode.MessageField.UpdateBuddyList);
    BytesField sharedData = command.getBytesField(CommandCode.MessageField.UpdateSharedBuddyList);

    ByteBuffer buf;
    if ((data != null && data.code > 0) || (sharedData != null && sharedData.code > 0))
    {
      if (data != null)
      {
        // If data is present but sharedData is null, sharedData.code throws here; both fields
        // are read from the same command.
        buf = ByteBuffer.allocate((data.code > 0 ? data.payload.length : 0) + (sharedData.code > 0 ? sharedData.payload.length : 0));

        if (data.code > 0)
        {
          buf.put(data.payload);
        }
        if (sharedData.code > 0)
        {
          buf.put(sharedData.payload);
        }
        ((Buffer) buf).position(0);
      }
      else if (sharedData != null && sharedData.code > 0)
      {
        buf = ByteBuffer.wrap(sharedData.payload);
      }
      else
      {
        Logging.error(TAG, "readBuddyList: no data");
        return;
      }
      // Lengths and int values are little-endian, so the order must be set before the first
      // getInt.
      buf.order(ByteOrder.LITTLE_ENDIAN);
      try
      {
        MessageField param = readParam(buf);
        while (param != endField)
        {
          switch (param)
          {
          case Buddy:
            param = parseBuddy(buf, param);
            break;
          case Group:
            param = parseGroup(buf, param);
            break;
          case Machine:
            param = parseMachine(buf, param);
            break;
          default:
            param = skipSection(buf, param);
            break;
          }
        }
      }
      catch (BufferUnderflowException e)
      {
        Logging.error(TAG, "receivedAccountListBuddies " + e.getMessage());
        e.printStackTrace();
      }
    }
    notifyGroupCallbacks(-1);
  }

  /**
   * Used for any top-level tag other than buddy, group or machine. It reads the length and jumps
   * over the value, and checkLength turns a bad length into BufferUnderflowException, which stops
   * the parse.
   */
  private MessageField skipSection(ByteBuffer buf, MessageField param)
  {
    int len = checkLength(buf, buf.getInt());
    ((Buffer) buf).position(buf.position() + len);
    param = readParam(buf);
    return param;
  }

  /**
   * Reads fields until a tag that is neither a group field nor ignorable by consumeUnknownParam.
   * That tag starts the next section and is returned. For secure accounts with crypto, a group
   * without a key gets one built from its id, which is sent to the server through sendGroupKey.
   * The group is then stored and its shared members requested.
   */
  private MessageField parseGroup(ByteBuffer buf, MessageField param)
  {
    SupportGroup group = new SupportGroup();
    boolean end = false;
    while (!end)
    {
      param = readParam(buf);
      switch (param)
      {
      case GroupID:
        group.id = readInt(buf);
        break;
      case GroupName:
        group.displayName = readString(buf);
        break;
      case GroupExpanded:
        group.minSessions = readInt(buf);
        break;
      case IsSharedGroup:
        group.visible = readBool(buf);
        break;
      case GroupIsOwned:
        group.enabled = readBool(buf);
        break;
      case GroupOwner:
        group.priority = readInt(buf);
        break;
      case GroupOwnerName:
        group.label = readString(buf);
        break;
      case SharedAccountPermissions:
        group.maxBuddies = readInt(buf);
        break;
      case SharedFields:
        group.maxSessions = readInt(buf);
        break;
      case GroupKey:
        group.key = readBytes(buf);
        break;
      default:
        if (!consumeUnknownParam(param, buf))
        {
          end = true;
        }
        break;
      }
    }

    if (account.isSecure() && cryptoInterface != null)
    {
      if (group.key != null && group.key.length > 0)
      {
        cryptoInterface.addGroupKey(group.id, group.key);
      }
      else
      {
        byte[] key = cryptoInterface.createGroupKeyFromID(group.id);
        group.key = key;
        sendGroupKey(group);
      }
    }
    else if (cryptoInterface == null)
    {
      Logging.error(TAG, "parseGroup: crypto interface is null");
    }

    synchronized (groups)
    {
      // Replaces any group already stored under this id.
      groups.put(group.id, group);
    }
    runPendingRunnables();

    requestSharedGroupMembers(group);

    return param;
  }

  /**
   * Reads fields up to the first tag that is not a buddy field. The password and note are held
   * until the loop ends, because GroupID may come after them and the note is decrypted with that
   * group's key. A buddy whose group is not yet known is dropped, so groups must come before their
   * buddies in the stream.
   */
  private MessageField parseBuddy(ByteBuffer buf, MessageField param)
  {
    boolean end = false;
    Buddy buddy = new Buddy();
    byte[] buddy_password = null;
    byte[] buddy_note = null;
    int buddy_groupID = 0;
    while (!end)
    {
      param = readParam(buf);
      switch (param)
      {
      case GroupID:
        buddy_groupID = readInt(buf);
        break;
      case BuddyID:
        buddy.id = readInt(buf);
        break;
      case Alias:
        buddy.alias = readString(buf);
        break;
      case BuddyDyngateID:
        buddy.dyngateId = readInt(buf);
        break;
      case BuddyAccountID:
        buddy.accountId = readInt(buf);
        break;
      case BuddyState:
        buddy.connectionState = StatusCodes.ConnectionState.fromValue(readInt(buf));
        break;
      case SmartAccessRightsIncoming:
        buddy.rightsIncoming = readInt(buf);
        break;
      case SmartAccessRightsOutgoing:
        buddy.rightsOutgoing = readInt(buf);
        break;
      case BuddyLogin:
        buddy.login = readString(buf);
        break;
      case BuddyPassword:
        buddy_password = readBytes(buf);
        break;
      case Note:
        buddy_note = readBytes(buf);
        break;
      case SupportedFeatures:
        buddy.flags = readInt(buf);
        break;
      case DisplayName:
        buddy.name = readString(buf);
        break;
      case ClientType:
        buddy.connectionType = ConnectionType.fromCode(readInt(buf));
        break;
      case HadConnection:
        buddy.hadConnection = readBool(buf);
        break;
      case AccountType:
        buddy.accountType = AccountType.fromCode(readInt(buf));
        break;
      case BuddyUpgraded:
        buddy.upgraded = readBool(buf);
        break;
      case AccountFeatures:
        buddy.accountFeatures = readInt(buf);
        break;
      default:
        if (!consumeUnknownParam(param, buf))
        {
          end = true;
        }
        break;
      }
    }
    if (buddy_note != null)
    {
      buddy.note = decryptNote(buddy_note, buddy_groupID);
    }
    if (buddy_password != null)
    {
      buddy.setPassword(buddy_password);
    }

    SupportGroup group = getGroup(buddy_groupID);
    if (group == null)
    {
      Logging.error(TAG, "parseBuddy not found groupID=" + buddy_groupID);
    }
    else
    {
      group.addSession(buddy);
    }
    return param;
  }

  /**
   * These tags can appear inside a section without mattering there, so their int value is read and
   * discarded. Any other tag returns false, which ends the current section.
   */
  private boolean consumeUnknownParam(MessageField param, ByteBuffer buf)
  {
    boolean result = false;
    switch (param)
    {
    case RemoteResolution:
    case RemoteResolution_X:
    case RemoteResolution_Y:
    case Authentification:
    case ScalingMode:
    case ScalingFactor:
    case Fullscreen:
    case Quality:
    case Monitor:
    case SelectedMonitor:
    case RemoteInput:
      readInt(buf);
      result = true;
      break;
    default:
      break;
    }
    return result;
  }

  /**
   * BuddySessionID is stored in mi.port. The machine is attached to a buddy already parsed, so
   * buddies must come before their machines; otherwise the machine is dropped with a log.
   */
  private MessageField parseMachine(ByteBuffer buf, MessageField param)
  {
    boolean end = false;
    MachineInfo mi = new MachineInfo();
    while (!end)
    {
      param = readParam(buf);
      switch (param)
      {
      case BuddyID:
        mi.buddyId = readInt(buf);
        break;
      case BuddyDyngateID:
        mi.dyngateId = readInt(buf);
        break;
      case BuddySessionID:
        mi.port = readInt(buf);
        break;
      case SupportedFeatures:
        mi.flags = readInt(buf);
        break;
      case ClientType:
        mi.index = readInt(buf);
        break;
      case AccountOnlineState:
        mi.status = StatusCodes.PresenceState.fromValue(readInt(buf));
        break;
      default:
        if (!consumeUnknownParam(param, buf))
        {
          end = true;
        }
        break;
      }
    }

    Buddy parent = findBuddy(mi.buddyId);
    if (parent == null)
    {
      Logging.error(TAG, "parseMachine not found buddyID=" + mi.buddyId);
    }
    else
    {
      parent.putMachine(mi);
    }
    return param;
  }

  /**
   * Returns the end tag on an empty buffer, so a list without a trailing 0xFF still ends. An
   * unknown byte maps to Undefined, which ends the current section in the section parsers and is
   * then skipped by the top loop.
   */
  private MessageField readParam(ByteBuffer buf)
  {
    MessageField param;
    if (buf.remaining() == 0)
    {
      param = MessageField.fromCode((byte) 0xFF);
    }
    else
    {
      byte rawParam = buf.get();
      param = MessageField.fromCode(rawParam);
      if (param == MessageField.Undefined)
      {
        Logging.warning(TAG, "received unknown AccountParam " + rawParam);
      }
    }
    return param;
  }

  /**
   * Rejects a negative length, or one longer than the remaining bytes, before anything is
   * allocated or skipped. A corrupt length therefore ends the parse with BufferUnderflowException.
   */
  private static int checkLength(ByteBuffer buf, int len)
  {
    if (len < 0 || len > buf.remaining())
    {
      throw new BufferUnderflowException();
    }
    return len;
  }

  /**
   * The length counts bytes of UTF-16LE text. Example: length 6 yields three characters.
   */
  private String readString(ByteBuffer buf)
  {
    int len = checkLength(buf, buf.getInt());
    byte[] nameData = new byte[len];
    buf.get(nameData);
    return HelperFuncs.decodeUtf16Le(nameData);
  }

  /**
   * Expects length 4. Any other length is skipped and 0 returned; for example, length 8 skips 8
   * bytes and gives 0.
   */
  private int readInt(ByteBuffer buf)
  {
    int len = buf.getInt();
    int result = 0;
    if (len == 4)
    {
      result = buf.getInt();
    }
    else
    {
      Logging.error(TAG, "getIntFromBuf len=" + len);
      ((Buffer) buf).position(buf.position() + checkLength(buf, len));
    }
    return result;
  }

  /**
   * Expects length 1, where any nonzero byte is true. Other lengths are skipped and give false.
   */
  private boolean readBool(ByteBuffer buf)
  {
    boolean result = false;
    int len = buf.getInt();
    if (len == 1)
    {
      byte res = buf.get();
      result = (res != 0);
    }
    else
    {
      Logging.error(TAG, "getBoolFromBuf len=" + len);
      ((Buffer) buf).position(buf.position() + checkLength(buf, len));
    }
    return result;
  }

  /**
   * A length of 0 or less returns null without consuming bytes, so callers treat the field as
   * absent.
   */
  private byte[] readBytes(ByteBuffer buf)
  {
    byte[] result = null;
    int len = buf.getInt();
    if (len > 0)
    {
      result = new byte[checkLength(buf, len)];
      buf.get(result, 0, len);
    }
    return result;
  }

  /**
   * Each command gets a fresh number, which the response echoes back in ResponseToCommandNr so
   * processResponse can find the callbacks. Commands without callbacks are not tracked. Retention
   * None is raised to Session, while a mode set explicitly, such as Master, is kept.
   */
  private void sendCommand(BuddyCommand command, final ResponseCallback primaryCb, final ResponseCallback secondCb)
  {
    int cmdnum = BCommandNumber.getNext();
    command.put(PacketField.CommandNumber, cmdnum);

    if (command.getRetentionMode() == PacketField.RetentionMode.None)
    {
      command.setRetentionMode(PacketField.RetentionMode.Session);
    }

    if (primaryCb != null || secondCb != null)
    {
      pendingCommands.put(cmdnum, new PendingCommand(primaryCb, secondCb));
    }

    sender.addListener(command);
  }

  private void handleResponse(BuddyCommand command)
  {
    processResponse(command);
  }

  /**
   * Status 0 is Ok and anything else is Error. The primary callback runs, then the fallback, and
   * the entry is removed, so each callback runs at most once per command. A response with an
   * unknown number only yields the status. Callers continue with the response only on true.
   */
  private boolean processResponse(BuddyCommand command)
  {
    int cmdnum = command.getIntField(CommandCode.MessageField.ResponseToCommandNr).value;
    ResponseCallback.ResponseStatus status;
    if (command.getIntField(CommandCode.MessageField.Status).value == 0)
    {
      status = ResponseCallback.ResponseStatus.Ok;
    }
    else
    {
      status = ResponseCallback.ResponseStatus.Error;
    }

    int code = command.getIntField(CommandCode.MessageField.MessageNumber).value;
    String message = command.getStringField(CommandCode.MessageField.MessageText).payload;

    PendingCommand pendingCommand = pendingCommands.get(cmdnum);
    if (pendingCommand != null)
    {
      if (pendingCommand.responseCallback != null)
      {
        pendingCommand.responseCallback.onResponse(status, message, code, command);
      }

      // fallback to gloabl callback
      if (pendingCommand.fallbackCallback != null)
      {
        pendingCommand.fallbackCallback.onResponse(status, message, code, command);
      }

      pendingCommands.remove(Integer.valueOf(cmdnum));
    }

    Logging.info(TAG, "genericResponse: status = " + status);

    if (status == ResponseCallback.ResponseStatus.Ok)
    {
      // on success continue
      return true;
    }
    else
    {
      // Skip subsequent command.
      // The response callback has already called
      return false;
    }
  }

  /**
   * The group id goes into the AccountID field. With no callbacks, the response is not tracked.
   */
  private void sendGroupKey(SupportGroup group)
  {
    BuddyCommand command = new BuddyCommand(CommandCode.AccountSetGroupKey, account);
    command.put(CommandCode.MessageField.GroupKey, group.key);
    command.put(CommandCode.MessageField.AccountID, group.id);
    sendCommand(command, null, null);
  }

  /**
   * On success, copies each account field present in the response and sets the license. Secure
   * accounts then get buddy-data encryption from SecretKey. Challenge, Legacy and TFA_Challenge
   * send the next step and return. Finished, an unknown step or a missing step all go on to finish
   * the login, whose list is parsed on a pool thread before the state turns online.
   */
  private void handleLoginResponse(BuddyCommand command)
  {
    if (processResponse(command))
    {
      IntField accountIDField = command.getIntField(CommandCode.MessageField.AccountID);
      if (accountIDField.type > 0)
      {
        account.accountId = accountIDField.value;
      }
      IntField sessionIDField = command.getIntField(CommandCode.MessageField.SessionID);
      if (sessionIDField.type > 0)
      {
        account.sessionId = sessionIDField.value;
      }
      IntField accountFeaturesField = command.getIntField(CommandCode.MessageField.LoginAccountFeatures);
      if (accountFeaturesField.type > 0)
      {
        account.flags = accountFeaturesField.value;
      }
      IntField accountOptionsField = command.getIntField(CommandCode.MessageField.AccountOptions);
      if (accountOptionsField.type > 0)
      {
        account.sessionType = accountOptionsField.value;
      }
      IntField clientAccountIDField = command.getIntField(CommandCode.MessageField.CompanyId);
      if (clientAccountIDField.type > 0)
      {
        account.remoteId = clientAccountIDField.value;
      }
      EmptyStringParam emailField = command.getStringField(CommandCode.MessageField.Email);
      if (emailField.code > 0)
      {
        account.remoteAlias = emailField.payload;
      }

      IntField licenseFeatures = command.getIntField(CommandCode.MessageField.LicenseFeatures);
      int features = (licenseFeatures.type > 0) ? licenseFeatures.value : 0;
      if (licenseFeatures.type <= 0)
      {
        Logging.warning(TAG, "no license features received");
      }

      IntField licenseVersion = command.getIntField(CommandCode.MessageField.LicenseVersion);
      int version = (licenseVersion.type > 0) ? licenseVersion.value : 0;
      if (licenseVersion.type <= 0)
      {
        Logging.warning(TAG, "no license version received");
      }

      LicenseSettings.getInstance().setPartnerListLicense(version, features);

      if (account.isSecure())
      {
        BytesField secretKey = command.getBytesField(CommandCode.MessageField.SecretKey);
        // Only when a key arrived. A failed setup returns before the login step, so the state
        // stays connecting until the timeout reports failure.
        if (secretKey.payload != null && !cryptoInterface.createBuddyDataEncryption(
            HelperFuncs.normalizeUtf8(account.accountName), secretKey.payload))
        {
          Logging.error(TAG, "error setup encryption");
          return;
        }
      }

      ByteValue loginStep = command.getByteField(CommandCode.MessageField.LoginStep);
      if (loginStep.kind > 0)
      {
        final LoginStep step = LoginStep.fromCode(loginStep.value);
        switch (step)
        {
        case Challenge:
          Logging.info(TAG, "challenge step");
          handleLoginChallenge(command);
          return;

        case Legacy:
          Logging.info(TAG, "legacy step");
          loginLegacy();
          return;

        case TFA_Challenge:
          Logging.info(TAG, "TFA challenge step");
          requestTfaCode();
          return;

        case Finished:
          // The token is created only once: account.state stays 0 until storeToken sets the id
          // from the AccountSetToken response. The login finishes without waiting for that
          // response.
          if (account.isSecure() && account.state == 0)
          {
            if (!createLoginToken())
            {
              Logging.error(TAG, "login response - create token failed");
              setLoginFailed(true);
              logout(null, LogoutReason.Permanent);
              return;
            }
          }

          Logging.info(TAG, "login done");
          setLoginFailed(false);
          break;

        default:
          Logging.error(TAG, "unknown login step");
          break;
        }
      }

      IntField v6Types = command.getIntField(CommandCode.MessageField.V6LicenseTypeForAccount);
      int v6AddOnChannels = command.getIntField(CommandCode.MessageField.V6AddOnChannelsForAccount).value;

      Settings settings = Settings.getInstance();
      settings.setV6LicenseType(v6Types.value);
      settings.setV6AddOnChannels(v6AddOnChannels);

      final String login = command.getStringField(CommandCode.MessageField.Login).payload;
      // An empty Login field keeps the name already held.
      if (login.length() > 0)
      {
        account.sessionName = login;
      }

      final BuddyCommand finishedCommand = command;
      // Prepared here and released on the pool thread, because the command is still used after
      // this method returns.
      command.prepare();

      // The list is parsed off this thread. The state turns online only after it is loaded, so the
      // login event fires with the groups in place, and instant supports are requested last.
      ExecutorType.CACHEDTHREADPOOL.execute(new Runnable()
      {
        @Override
        public void run()
        {
          handleBuddyList(finishedCommand);
          finishedCommand.release();
          setConnectionState(ConnectionState.online);

          StatisticManager.reportStatistic(StatisticManager.StatisticField.BuddyListLoggedIn, true);

          requestInstantSupports();
        }
      });
    }
  }

  /**
   * Saves the id together with account.accountName, which createLoginToken has already replaced
   * with the token text.
   */
  private void storeToken(BuddyCommand command)
  {
    IntField newId = command.getIntField(CommandCode.MessageField.TokenID);
    if (newId.type > 0)
    {
      account.state = newId.value;
      saveToken(account.state, account.accountName);
    }
  }

  /**
   * Creates a random token that stands in as the new password and a separate token secret. It
   * builds a password verifier for the account id with a fresh salt and exports the account key
   * for the token, then sends all of them with AccountSetToken. accountName and token are replaced
   * before sending, so storeToken later saves the token rather than the password. Returns false
   * without sending if any part is missing or empty.
   */
  private boolean createLoginToken()
  {
    if (cryptoInterface != null && account.isSecure())
    {
      String token = cryptoInterface.createRandomToken(96);
      String tokenSecret = cryptoInterface.createRandomToken(16);
      byte[] salt = cryptoInterface.createSalt();
      byte[] passwordVerifier =
          cryptoInterface.createPasswordVerifier(salt, String.valueOf(getAccountId()),
              HelperFuncs.normalizeUtf8(token));
      byte[] accountKey = token != null ? cryptoInterface.exportAccountKey(HelperFuncs.normalizeUtf8(token)) : null;

      if (token == null || tokenSecret == null || salt == null || salt.length <= 0 || passwordVerifier == null
          || passwordVerifier.length <= 0 || accountKey == null || accountKey.length <= 0)
      {
        Logging.error(TAG, "createAndSetLoginToken create token failed");
        return false;
      }
      BuddyCommand command = new BuddyCommand(CommandCode.AccountSetToken, account);
      command.put(CommandCode.MessageField.Salt, salt);
      command.put(CommandCode.MessageField.PasswordVerifier, passwordVerifier);
      command.put(CommandCode.MessageField.SecretKey, accountKey);
      command.put(CommandCode.MessageField.TokenSecret, tokenSecret);
      Logging.info(TAG, "set token");
      account.accountName = token;
      account.token = tokenSecret;
      this.sendCommand(command, tokenCallback, null);
      return true;
    }
    else
    {
      if (cryptoInterface == null)
      {
        Logging.error(TAG, "createAndSetLoginToken() native interface is null");
      }

      return false;
    }
  }

  /**
   * A missing challenge or salt is passed on as null. A null secret stops the login here, and the
   * login timer reports the failure later.
   */
  private void handleLoginChallenge(BuddyCommand command)
  {
    BytesField challengeField = command.getBytesField(CommandCode.MessageField.LoginChallenge);
    byte[] challenge = (challengeField.code > 0) ? challengeField.payload : null;
    BytesField saltField = command.getBytesField(CommandCode.MessageField.Salt);
    byte[] salt = (saltField.code > 0) ? saltField.payload : null;

    byte[] sessionSecret = calculateSessionSecret(challenge, salt, account.accountId);
    if (sessionSecret != null)
    {
      sendChallengeResponse(sessionSecret);
    }
    else
    {
      Logging.error(TAG, "handleLoginChallenge: session secret not processed");
    }

  }

  /**
   * The account id set from this same login response serves as the user identity for finishLogin.
   */
  private final byte[] calculateSessionSecret(byte[] challenge, byte[] salt, int accountId)
  {
    byte[] sessionSecret = null;
    if (cryptoInterface != null)
    {
      sessionSecret = cryptoInterface.finishLogin(challenge, salt, String.valueOf(accountId));
      if (sessionSecret == null)
      {
        Logging.error(TAG, "error calculationg session secret");
      }
    }
    else
    {
      Logging.error(TAG, "crypto interface is null");
    }

    return sessionSecret;
  }

  /**
   * Returns true if at least one runnable ran.
   */
  private boolean runPendingRunnables()
  {
    boolean result = false;

    for (int i = 0; i < pendingRunnables.size(); i++)
    {
      Runnable r = pendingRunnables.get(i);
      r.run();

      result = true;
    }

    return result;
  }

  /**
   * With -1 the callbacks of every group run; otherwise only those of the given group. Returns
   * whether any ran. It is called both from command handlers and from the pool thread that parses
   * the list.
   */
  public boolean notifyGroupCallbacks(int groupId)
  {
    boolean result = false;
    List<Runnable> r_list;

    if (groupId == -1)
    {
      // Notify all groups
      for (List<Runnable> cur_list : pendingByGroup.values())
      {
        for (int i = 0; i < cur_list.size(); ++i)
        {
          cur_list.get(i).run();
          result = true;
        }
      }

    }
    else
    {
      r_list = pendingByGroup.get(groupId);

      if (r_list != null)
      {
        for (int i = 0; i < r_list.size(); ++i)
        {
          r_list.get(i).run();
          result = true;
        }
      }

    }

    return result;
  }

  /**
   * HadConnection is sent only the first time. The flag is set locally before any response, so a
   * later call sends nothing even if the first request failed.
   */
  private final void sendChangeBuddyProperties(Buddy buddy, ResponseCallback cbResponse)
  {
    if (buddy != null)
    {
      if (!buddy.hadConnection)
      {
        BuddyCommand command = new BuddyCommand(CommandCode.AccountChangeBuddyProperties, account);
        command.put(CommandCode.MessageField.BuddyID, buddy.id);
        command.put(CommandCode.MessageField.HadConnection, true);
        buddy.hadConnection = true;
        sendCommand(command, null, cbResponse);

      }
    }
  }

  /**
   * Secure accounts decrypt with the group key through native crypto. Other accounts, and any null
   * data, go through decodeText. Null data therefore yields "".
   */
  public String decryptText(byte[] base64Data, int groupId)
  {
    String encryptedText = "";

    if (base64Data != null && account.isSecure())
    {
      if (cryptoInterface != null)
      {
        encryptedText = cryptoInterface.decryptGroupData(groupId, base64Data);
      }
      else
      {
        Logging.error(TAG, "parseBuddy: crypto interface is null");
      }
    }
    else
    {
      encryptedText = decodeText(base64Data, account.accountId);
    }

    return encryptedText;
  }

  /**
   * Passes accountId to AesCbcCipher.decryptByteArray and reads the result as UTF-16LE. Null data
   * or a failed decryption gives "".
   */
  private String decodeText(byte[] base64Data, int accountId)
  {
    String encryptedText = "";

    byte[] password = (base64Data != null) ? AesCbcCipher.decryptByteArray(base64Data, accountId) : null;

    if (password != null)
    {
      encryptedText = HelperFuncs.decodeUtf16Le(password);
    }

    return encryptedText;
  }

  /**
   * Unlike decryptText, null data returns null, so a buddy without a note keeps a null note.
   */
  private String decryptNote(byte[] base64Data, int groupId)
  {
    String encryptedText = null;
    if (base64Data != null)
    {
      if (account.isSecure())
      {
        if (cryptoInterface != null)
        {
          encryptedText = cryptoInterface.decryptGroupData(groupId, base64Data);
        }
        else
        {
          Logging.error(TAG, "parseBuddy: crypto interface is null");
        }
      }
      else
      {
        encryptedText = decodeText(base64Data, account.accountId);
      }
    }

    return encryptedText;
  }

  public boolean isLoginFailed()
  {
    return loginFailed;
  }

  /**
   * true moves the state to offline and fires the failed event. false only clears the flag and
   * leaves the state as it is.
   */
  public void setLoginFailed(boolean failed)
  {
    loginFailed = failed;
    if (failed)
    {
      setConnectionState(ConnectionState.offline);
      EventHub.getInstance().fireEvent(EventHub.EventType.EVENT_PARTNER_LIST_LOGIN_FAILED);
    }
  }

  /**
   * Bound to one group. It ignores a response for another group id or for a group without visible
   * set. Otherwise it pairs account ids with names by index and stores each pair with putName,
   * rejecting lists of different lengths.
   */
  class SharedGroupMembersCallback implements ResponseCallback
  {
    private SupportGroup group = null;

    public SharedGroupMembersCallback(SupportGroup grp)
    {
      group = grp;
    }

    @Override
    public void onResponse(ResponseStatus status, String message, int messageNumber, BuddyCommand command)
    {
      if (status == ResponseStatus.Ok)
      {
        if (command.getIntField(CommandCode.MessageField.GroupID).value != group.id)
        {
          Logging.error(TAG, "SharedGroupMembersResponse: Wrong group id in response.");
          return;
        }
        if (group == null || !group.visible)
        {
          Logging.error(TAG, "SharedGroupMembersResponse: Tried to add sharer to non-shared group.");
          return;
        }
        ArrayList<Integer> accountIds =
            command.getList(CommandCode.MessageField.SharedAccountIDs, PrimitiveSerializers.INTEGER, 4);
        ArrayList<String> accountNames =
            command.getList(CommandCode.MessageField.SharedAccountNames, PrimitiveSerializers.STRING);

        if (accountIds == null || accountNames == null || accountIds.size() != accountNames.size())
        {
          Logging.error(TAG, "SharedGroupMembersResponse: No shares");
          return;
        }

        for (int i = 0; i < accountIds.size(); i++)
        {
          String shareName = accountNames.get(i);
          if (shareName == null)
          {
            Logging.error(TAG, "SharedGroupMembersResponse: name is null.");
          }
          // A null name is logged but still stored.
          group.putName(accountIds.get(i), shareName);
        }
      }
      else
      {
        Logging.error(TAG, "SharedGroupMembersResponse: Error.");
      }
    }
  }

  /**
   * NeverLoggedOut is the initial value. Standby keeps the token and credentials, while Permanent
   * and RemoteLogout wipe them, and RemoteLogout sends no logout command.
   */
  public static enum LogoutReason
  {
    NeverLoggedOut,
    Permanent,
    Standby,
    RemoteLogout
  }

  /**
   * Callbacks for one sent command, run in order by processResponse; either one may be null.
   */
  static class PendingCommand
  {

    final ResponseCallback responseCallback;
    final ResponseCallback fallbackCallback;

    PendingCommand(ResponseCallback responseCallback, ResponseCallback fallbackCallback)
    {
      this.responseCallback = responseCallback;
      this.fallbackCallback = fallbackCallback;
    }
  }

  public static interface ResponseCallback
  {
    enum ResponseStatus
    {
      Undefined,
      Ok,
      Error
    }

    void onResponse(ResponseStatus status, String errStr, int mNumber, BuddyCommand command);
  }

  /**
   * code is the byte carried in the LoginStep field.
   */
  enum LoginStep
  {
    Unknown(0),
    Challenge(1),
    ChallengeResponse(2),
    Legacy(3),
    Finished(4),
    TFA_Challenge(5),
    TFA_Response(6);

    byte code;

    LoginStep(int c)
    {
      code = (byte) c;
    }

    /**
     * Indexed by code. This works because the codes run from 0 to 6 without gaps, matching
     * values().length.
     */
    static LoginStep[] valuesByCode = new LoginStep[LoginStep.values().length];
    static
    {
      for (LoginStep t : values())
      {
        valuesByCode[t.getCode()] = t;
      }
    }

    public byte getCode()
    {
      return code;
    }

    /**
     * byte is signed, so any code outside 0 to 6, negative values included, raises the index
     * exception and maps to Unknown. Example: 0x85 reads as -123, giving Unknown.
     */
    public static final LoginStep fromCode(byte i)
    {
      LoginStep t;
      try
      {
        t = valuesByCode[i];
      }
      catch (ArrayIndexOutOfBoundsException ex)
      {
        t = Unknown;
      }
      catch (NoSuchElementException ex)
      {
        t = Unknown;
      }
      return t;
    }
  }

  /**
   * Registered only while the state is online. On ACTION_START_MEETING, if the current
   * connection's id equals the dyngateId of buddy currentBuddyId, that buddy is marked through
   * sendChangeBuddyProperties as having had a connection.
   */
  private class EventListener2 implements com.ixnevan.sdk.screensharing.internal.EventListener2
  {

    public EventListener2()
    {
    }

    @Override
    public void onEvent(EventHub.EventType eventType, EventProperties eventData)
    {
      EnumValue.EnumValueType stateEventType = eventData.getEnumValue(EventParam.EP_SESSION_CONNECTION_STATE);
      if ((stateEventType != null) && ((stateEventType instanceof ConnectionEvent.ConnectionEventType)))
      {
        if ((ConnectionEvent.ConnectionEventType) stateEventType ==
            ConnectionEvent.ConnectionEventType.ACTION_START_MEETING)
        {
          ConnectionEntryWithIPs connection = ConnectionHistory.getInstance().getCurrentEntry();
          if (connection != null)
          {
            Buddy buddy = findBuddy(currentBuddyId);
            if ((buddy != null) && (connection.getId() == buddy.dyngateId))
            {
              sendChangeBuddyProperties(buddy, new GeneralBuddyResponse());
            }
          }
          else
          {
            Logging.info(TAG, "CurrentConnection is null");
          }
        }
      }
      else
      {
        Logging.info(TAG, "No valid EventParameter");
      }
    }
  }

}
