/*
 * Lazily created singleton that builds the session's set of remote-support modules and answers the
 * controller's module commands. The constructor registers each module type that ModuleConfig
 * reports as available; the screen module also needs a working grab method and a licence match,
 * and six other types also need isModuleLicensed. dispatchCommand answers discover, subscribe,
 * confirm, unsubscribe and feature commands itself, and offers every other command to the started
 * modules. A module is first subscribed, which sets its feature flags and moves it to initialized,
 * then confirmed, which starts it. For the screen module, confirmation fires an event and the
 * answer waits for allowScreenSharing. Replies carry parallel lists, with a single 0 placeholder
 * entry when nothing matched.
 */
package com.ixnevan.sdk.screensharing.internal;

import com.ixnevan.corelib.logging.Logging;
import com.ixnevan.sdk.screensharing.internal.RSCommandType.ModuleFlagsInfoParam;
import com.ixnevan.sdk.screensharing.internal.RSCommandType.ModuleFlagsParam;
import com.ixnevan.sdk.screensharing.internal.RSCommandType.ModuleRunParam;
import com.ixnevan.sdk.screensharing.internal.RSCommandType.ModuleSingleParam;
import com.ixnevan.sdk.screensharing.internal.RSCommandType.ModuleStatusParam;
import com.ixnevan.sdk.screensharing.internal.RSCommandType.ModuleTypesInfoParam;
import com.ixnevan.sdk.screensharing.internal.RSCommandType.ModuleTypesOnlyParam;
import com.ixnevan.sdk.screensharing.internal.RSCommandType.ModuleTypesParam;
import com.ixnevan.sdk.screensharing.internal.ScreenSharingStatus.SessionState;
import com.ixnevan.sdk.screensharing.internal.ScreenSharingTypes.StreamType;
import com.ixnevan.teamviewerlib.event.EventHub;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class RSModuleManager extends ModuleManager
{
  /**
   * Created on the first getInstance call; after release, the next getInstance builds a new
   * manager and runs module detection again.
   */
  private static RSModuleManager instance = null;

  public static final RSModuleManager getInstance()
  {
    if (instance == null)
    {
      instance = new RSModuleManager();
    }

    return instance;
  }

  public static final void release()
  {
    if (instance != null)
    {
      // The manager is destroyed before the reference is cleared, so getInstance never hands out a
      // destroyed instance.
      instance.destroy();
      instance = null;
    }
  }

  /**
   * Private C'tor, instantiation of modules.
   */
  private RSModuleManager()
  {
    // Only the screen module depends on ensureMethod and isScreenGrabLicensed. Filetransfer, Apps,
    // Processes, WifiConfiguration, SystemLogs and Screenshot also need isModuleLicensed. Chat,
    // Clipboard, Monitoring, Nudge and OpenUri need only to be available.
    if (ModuleConfig.isModuleAvailable(ModuleType.Screen))
    {
      ScreenModule sm = new ScreenModule();
      if (sm.ensureMethod())
      {
        if (isScreenGrabLicensed(sm))
        {
          addModule(sm);
        }
      }
      else
      {
        Logging.info("RSModuleManager", "no grabbing method available");
      }
    }

    if (ModuleConfig.isModuleAvailable(ModuleType.Filetransfer) && isModuleLicensed(ModuleType.Filetransfer))
    {
      addModule(new FileTransferModule());
    }
    if (ModuleConfig.isModuleAvailable(ModuleType.Apps) && isModuleLicensed(ModuleType.Apps))
    {
      addModule(new AppsModule());
    }
    if (ModuleConfig.isModuleAvailable(ModuleType.Processes) && isModuleLicensed(ModuleType.Processes))
    {
      addModule(new ProcessesModule());
    }

    if (ModuleConfig.isModuleAvailable(ModuleType.WifiConfiguration) && isModuleLicensed(ModuleType.WifiConfiguration))
    {
      addModule(new WifiConfigurationModule());
    }

    if (ModuleConfig.isModuleAvailable(ModuleType.SystemLogs) && isModuleLicensed(ModuleType.SystemLogs))
    {
      addModule(new SystemLogModule());
    }

    if (ModuleConfig.isModuleAvailable(ModuleType.Screenshot) && isModuleLicensed(ModuleType.Screenshot))
    {
      addModule(new ScreenshotModule());
    }

    if (ModuleConfig.isModuleAvailable(ModuleType.Chat))
    {
      addModule(new ChatModule());
    }

    if (ModuleConfig.isModuleAvailable(ModuleType.Clipboard))
    {
      addModule(new ClipboardModule());
    }

    if (ModuleConfig.isModuleAvailable(ModuleType.Monitoring))
    {
      addModule(new MonitoringModule());
    }

    if(ModuleConfig.isModuleAvailable(ModuleType.Nudge))
    {
      addModule(new NudgeModule());
    }

    if(ModuleConfig.isModuleAvailable(ModuleType.OpenUri))
    {
      addModule(new OpenUriCommandHandler());
    }
  }

  @Override
  protected int getLicenseMask()
  {
    // The participant limit from LicenseSettings is the value isScreenGrabLicensed tests bit by
    // bit.
    return LicenseSettings.getInstance().getParticipantLimit();
  }

  protected final boolean isScreenGrabLicensed(ScreenModule sm)
  {
    if (sm != null)
    {
      long ver = sm.getLicenseVersion();

      int limit = getLicenseMask();
      // Licensed when the mask has 0x100 and the module's licence version has bit 1, or the mask
      // has 0x80000 and the version has bit 2. For example, mask 0x100 with version 3 passes, but
      // mask 0x80000 with version 1 fails. A null module always fails.
      if (((limit & 0x100) == 0x100 && (ver & 1) == 1)
          || ((limit & 0x80000) == 0x80000 && (ver & 2) == 2))
      {
        return true;
      }
    }

    Logging.info("RSModuleManager", "screen grabbing not licensed");
    return false;
  }

  @Override
  protected void onDestroy()
  {
  }

  public void onConnectionStateChanged(SessionState newState)
  {
    // Only teardown acts; every other session state leaves the modules as they are.
    switch (newState)
    {
      case teardown:
        stopAllModules();
        break;
      default:
        break;
    }
  }

  public boolean dispatchCommand(RemoteSupportMessage rsMsg)
  {
    // The six command types listed here always return true, whatever their handler did.
    switch (rsMsg.getRemoteType())
    {
      case RSCmdDiscoverModules:
        handleDiscoverCommand(rsMsg);
        return true;

      case RSCmdSubscribeModules:
        handleSubscribeCommand(rsMsg);
        return true;

      case RSCmdSubscribeModulesConfirmed:
        handleSubscribeConfirmedCommand(rsMsg);
        return true;

      case RSCmdUnsubscribeModules:
        handleUnsubscribeCommand(rsMsg);
        return true;

      case RSCmdDiscoverProvidedFeatures:
        handleDiscoverFeaturesCommand(rsMsg);
        return true;

      case RSCmdRequestProvidedFeatures:
        handleRequestFeaturesCommand(rsMsg);
        return true;

      default:
        // parse specific commands in modules
        Iterator<RemoteSupportModule> it = modules.values().iterator();
        // Other commands go to the modules in the map's iteration order, and only to modules in
        // the started state. The first module that returns true ends the search; if none does,
        // dispatchCommand returns false.
        RemoteSupportModule rsm;
        while (it.hasNext())
        {
          rsm = it.next();
          if (rsm.getRunState() == ModuleState.started)
          {
            if (rsm.handleRsCommand(rsMsg))
              return true;
          }
        }

        break;
    }

    return false;
  }

  private void handleDiscoverCommand(RemoteSupportMessage rsMsg)
  {
    List<Integer> reqModules = rsMsg.getList(ModuleSingleParam.ModuleType, PrimitiveSerializers.INTEGER);
    // An empty request list gets no reply at all, only an error log.
    if (!reqModules.isEmpty())
    {
      List<ModuleType> usedModules = new LinkedList<ModuleType>();

      // A single All entry expands to every registered type, and a single other entry counts only
      // if that module is registered. In a longer list, each registered entry is kept, so
      // duplicates in the request give duplicate entries in the reply.
      if (reqModules.size() == 1)
      {
        ModuleType reqModuleType = ModuleType.fromValue(reqModules.get(0));
        if (reqModuleType == ModuleType.All)
        {
          usedModules.addAll(modules.keySet());
        }
        else if (modules.containsKey(reqModuleType))
        {
          usedModules.add(reqModuleType);
        }
      }
      else
      {
        for (Integer i : reqModules)
        {
          ModuleType reqModuleType = ModuleType.fromValue(i);
          if (modules.containsKey(reqModuleType))
          {
            usedModules.add(reqModuleType);
          }
        }
      }

      // build response
      List<Long> flags = new ArrayList<Long>();
      List<Integer> types = new ArrayList<Integer>();

      RemoteSupportModule rsm;
      // Each module's unique id is reported as its feature flags, in the same position as its type
      // in the parallel list.
      for (ModuleType m : usedModules)
      {
        rsm = modules.get(m);
        flags.add(rsm.getUniqueId());
        types.add(rsm.getModuleType().getValue());
      }

      // When nothing matched, the reply holds a single entry with type 0 and flags 0, not empty
      // lists.
      if (types.isEmpty())
      {
        Logging.warning("RSModuleManager", "handleDiscoverCommand: not matching modules found");
        // just return 0 as start module type
        types.add(0);
        flags.add(0l);
      }

      RemoteSupportMessage rsDiscoverResponse = new RemoteSupportMessage(RSCommandType.RSCmdDiscoverModulesResponse);
      rsDiscoverResponse.putList(ModuleFlagsInfoParam.ModuleTypes, types, PrimitiveSerializers.INTEGER);
      rsDiscoverResponse.putList(ModuleFlagsInfoParam.ModuleFeatureFlags, flags, PrimitiveSerializers.LONG);

      // Sent with sendMessage; the subscribe reply uses sendMessageAsync.
      sendMessage(rsDiscoverResponse, StreamType.StreamType_RemoteSupport);
    }
    else
    {
      Logging.error("RSModuleManager", "handleDiscoverCommand: wrong content");
    }
  }

  private boolean handleSubscribeCommand(RemoteSupportMessage rsMsg)
  {
    boolean result = false;
    // The types and flags are parallel lists. If either is null or their lengths differ, no reply
    // is sent and false is returned.
    List<Integer> reqModules = rsMsg.getList(ModuleFlagsParam.ModuleTypes, PrimitiveSerializers.INTEGER);
    List<Long> reqModuleFlags = rsMsg.getList(ModuleFlagsParam.ModuleFeatureFlags, PrimitiveSerializers.LONG);
    List<Long> resModuleFlags = new ArrayList<Long>();
    List<Integer> resModuleTypes = new ArrayList<Integer>();
    List<Integer> resModuleState = new ArrayList<Integer>();

    if (reqModules != null && reqModuleFlags != null && reqModules.size() == reqModuleFlags.size())
    {
      /*
       *  A) We suppose that there is only one entry in the list
       *     and that the list contains the 'All' parameter.
       *     If we find someday a controller that sent more entries
       *     'All' plus single entries we have to touch it.
       */
      if (reqModules.size() == 1 && ModuleType.fromValue(reqModules.get(0)) == ModuleType.All)
      {
        // handle all modules as his was submitted using modTypes, modFlags and the flags that were originally sent
        List<RemoteSupportModule> mList = getModules();
        // For an All request, the first flag value is copied to every registered module, and the
        // request lists are cleared and refilled in place before the normal loop runs.
        long reqFlg = reqModuleFlags.get(0);
        reqModules.clear();
        reqModuleFlags.clear();

        for (RemoteSupportModule m : mList)
        {
          reqModules.add(m.getModuleType().getValue());
          reqModuleFlags.add(reqFlg);
        }
      }

      ModuleState newState = ModuleState.undefined;
      ModuleState oldState = ModuleState.undefined;
      RemoteSupportModule rsm = null;
      for (int i = 0; i < reqModules.size(); i++)
      {
        ModuleType mType = ModuleType.fromValue(reqModules.get(i));
        if (mType != ModuleType.Undefined)
        {
          rsm = getModule(mType);
          if (rsm != null)
          {
            long uniqueId = rsm.getUniqueId();
            // Only the bits shared by the module's unique id and the requested flags are stored
            // and reported. For example, id 0b0110 and request 0b0011 give 0b0010; no shared bits
            // means the module is skipped.
            long reqFlg = reqModuleFlags.get(i);

            // check if flag fits to type
            if ((uniqueId & reqFlg) != 0)
            {
              rsm.setFeatureFlag(uniqueId & reqFlg);
              // newState holds setRunState's return value, and oldState is the state read back
              // afterwards; the reply reports oldState.
              newState = rsm.setRunState(ModuleState.initialized);
              oldState = rsm.getRunState();
              // The else branch runs only when the returned state is error, or is undefined or
              // stopped and differs from the state read back. Any other result is logged as an
              // init failure and left out of the reply.
              if ((newState != ModuleState.undefined && newState != ModuleState.stopped && newState != ModuleState.error)
                  || newState == oldState && newState != ModuleState.error)
              {
                Logging.error("RSModuleManager", "init module failed: " + rsm.getModuleType() + " - " + newState);
              }
              else
              {
                result = true;

                // add to lists for handling result and subscribe response state
                resModuleTypes.add(rsm.getModuleType().getValue());
                resModuleFlags.add(uniqueId & reqFlg);
                resModuleState.add(oldState.getValue());
              }
            }
            else
            {
              Logging.warning("RSModuleManager", "handleSubscribeCommand: skipping module: " + uniqueId + " " + reqFlg);
            }
          }
          else
          {
            Logging.error("RSModuleManager", "handleSubscribeCommand: module not found: " + mType);
          }
        }
        else
        {
          Logging.error("RSModuleManager", "handleSubscribeCommand: unknown module type received: " + reqModules.get(i));
        }
      }

      if (resModuleTypes.isEmpty())
      {
        Logging.warning("RSModuleManager", "handleSubscribeCommand: could not find matching modules");
        // just return 0 as start module type
        resModuleTypes.add(0);
        resModuleFlags.add(0l);
        resModuleState.add(0);
      }

      // build and send response
      RemoteSupportMessage response = new RemoteSupportMessage(RSCommandType.RSCmdSubscribeModulesResponse);
      response.putList(ModuleRunParam.ModuleTypes, resModuleTypes, PrimitiveSerializers.INTEGER);
      response.putList(ModuleRunParam.ModuleFeatureFlags, resModuleFlags, PrimitiveSerializers.LONG);
      response.putList(ModuleRunParam.ModuleRunStates, resModuleState, PrimitiveSerializers.INTEGER);

      sendMessageAsync(response, StreamType.StreamType_RemoteSupport);
    }

    return result;
  }

  private boolean handleSubscribeConfirmedCommand(RemoteSupportMessage rsMsg)
  {
    boolean result = false;
    boolean confirmationPending = false;

    // result becomes true for every module found, even when the session is not in the run state
    // and nothing is started, which leads to a reply with empty lists.
    List<Integer> reqModules = rsMsg.getList(ModuleTypesOnlyParam.ModuleTypes, PrimitiveSerializers.INTEGER);
    List<Integer> resModuleTypes = new ArrayList<Integer>();
    List<Integer> resModuleState = new ArrayList<Integer>();

    RemoteSupportModule rsm = null;
    if (reqModules != null)
    {
      for (int i = 0; i < reqModules.size(); i++)
      {
        ModuleType mType = ModuleType.fromValue(reqModules.get(i));
        if (mType != ModuleType.Undefined)
        {
          rsm = getModule(mType);
          if (rsm != null)
          {

            result = true;

            if (getModuleStatus() == SessionState.run)
            {
              // get user confirmation
              if (rsm instanceof ScreenModule)
              {
                // The screen module is not started or listed here; its state is sent later by
                // allowScreenSharing through sendSubscribeConfirmedState.
                EventHub.getInstance().fireEvent(EventHub.EventType.EVENT_RS_SCREENGRABBING_NEEDS_CONFIRMATION);
                confirmationPending = true;
              }
              else
              {
                // other modules are Ready and can be started
                rsm.setRunState(ModuleState.started);
                // Other modules are started at once and reported with the state read back after
                // setRunState.
                resModuleTypes.add(rsm.getModuleType().getValue());
                resModuleState.add(rsm.getRunState().getValue());
              }
            }
          }
          else
          {
            Logging.error("RSModuleManager", "handleSubscribeCommand: module not found: " + mType);
          }
        }
        else
        {
          Logging.error("RSModuleManager",
                        "handleSubscribeCommand: unknown module type received: " + reqModules.get(i));
        }
      }
    }

    // The reply is held back only when a screen confirmation is pending and no other module was
    // started. If other modules were requested too, they are answered now and the screen module's
    // answer comes in a second, separate reply.
    if (confirmationPending && resModuleTypes.size() == 0 && resModuleState.size() == 0)
    {
      // wait for user result
      Logging.debug("RSModuleManager", "wait for dialog result");
    }
    else
    {
      // build and send response
      RemoteSupportMessage response = new RemoteSupportMessage(RSCommandType.RSCmdSubscribeModulesConfirmedResponse);
      response.putList(ModuleStatusParam.ModuleTypes, resModuleTypes, PrimitiveSerializers.INTEGER);
      response.putList(ModuleStatusParam.ModuleStates, resModuleState, PrimitiveSerializers.INTEGER);
      sendMessage(response, StreamType.StreamType_RemoteSupport);
    }

    return result;
  }

  private void sendSubscribeConfirmedState(ModuleState runState, AccessResult res)
  {
    // build and send response
    RemoteSupportMessage response = new RemoteSupportMessage(RSCommandType.RSCmdSubscribeModulesConfirmedResponse);

    // This reply always names only the screen module.
    ArrayList<Integer> mtypes = new ArrayList<Integer>(1);
    mtypes.add(ModuleType.Screen.getValue());
    response.putList(ModuleStatusParam.ModuleTypes, mtypes, PrimitiveSerializers.INTEGER);

    ArrayList<Integer> state = new ArrayList<Integer>(1);
    state.add(runState.getValue());
    response.putList(ModuleStatusParam.ModuleStates, state, PrimitiveSerializers.INTEGER);

    // send access result as error code to controller in case of any error
    if (runState == ModuleState.error)
    {
      // The access result is attached as an error code only when the state is error.
      ArrayList<Integer> err = new ArrayList<Integer>(1);
      err.add(res.getValue());
      response.putList(ModuleStatusParam.ErrorCode, err, PrimitiveSerializers.INTEGER);
    }

    sendMessage(response, StreamType.StreamType_RemoteSupport);
  }

  private boolean handleUnsubscribeCommand(RemoteSupportMessage rsMsg)
  {
    boolean result = false;
    // Each module found is stopped and echoed with the raw value from the request. A null list or
    // no matches gives a reply with a single 0 entry, so a reply is always sent.
    List<Integer> reqModules = rsMsg.getList(ModuleTypesInfoParam.ModuleTypes, PrimitiveSerializers.INTEGER);
    List<Integer> resModuleTypes = new ArrayList<Integer>();

    RemoteSupportModule rsm = null;
    if (reqModules != null)
    {
      for (int i = 0; i < reqModules.size(); i++)
      {
        ModuleType mType = ModuleType.fromValue(reqModules.get(i));
        if (mType != ModuleType.Undefined)
        {
          rsm = getModule(mType);
          if (rsm != null)
          {
            rsm.setRunState(ModuleState.stopped);
            resModuleTypes.add(reqModules.get(i));
            result = true;
          }
          else
          {
            Logging.error("RSModuleManager", "handleUnsubscribeCommand: module not found: " + mType);
          }
        }
        else
        {
          Logging.error("RSModuleManager", "handleUnsubscribeCommand: unknown module type received: "
                                           + reqModules.get(i));
        }
      }
    }

    if (resModuleTypes.isEmpty())
    {
      Logging.warning("RSModuleManager", "handleUnsubscribeCommand: could not find matching modules");
      // just return 0 as start module type
      resModuleTypes.add(0);
    }

    // build and send response
    RemoteSupportMessage response = new RemoteSupportMessage(RSCommandType.RSCmdUnsubscribeModulesResponse);
    response.putList(ModuleTypesParam.ModuleTypes, resModuleTypes, PrimitiveSerializers.INTEGER);
    sendMessage(response, StreamType.StreamType_RemoteSupport);

    return result;
  }

  private void handleDiscoverFeaturesCommand(RemoteSupportMessage rsMsg)
  {
    RemoteSupportModule rsm;
    // Only modules with bit 2 set in their feature flags are asked, whatever their run state,
    // unlike the default dispatch. The first module that handles the command ends the loop.
    for (Iterator<RemoteSupportModule> it = modules.values().iterator(); it.hasNext();)
    {
      rsm = it.next();
      if ((rsm.getFeatureFlag() & 2L) == 2L
          && rsm.handleRsCommand(rsMsg))
        break;
    }
  }

  private void handleRequestFeaturesCommand(RemoteSupportMessage rsMsg)
  {
    RemoteSupportModule rsm;
    // Uses the same bit-2 filter and first-handler-wins loop as the discover-features handler.
    for (Iterator<RemoteSupportModule> it = modules.values().iterator(); it.hasNext();)
    {
      rsm = it.next();
      if ((rsm.getFeatureFlag() & 2L) == 2L
          && rsm.handleRsCommand(rsMsg))
        break;
    }
  }

  public void allowScreenSharing()
  {
    Logging.info("RSModuleManager", "User allowed screen sharing");
    // Runs on the cached thread pool, so the caller returns at once. The screen module must be
    // registered, because getModule's result is dereferenced without a check.
    ExecutorType.CACHEDTHREADPOOL.execute(new Runnable() {

      @Override
      public void run()
      {
        RemoteSupportModule screenModule = getModule(ModuleType.Screen);
        screenModule.setRunState(ModuleState.started);
        // The state is read back after setRunState, so an error state results in a reply that
        // carries the module's access result as its error code.
        ModuleState state = screenModule.getRunState();
        sendSubscribeConfirmedState(state, screenModule.getAccessResult());
      }
    });

  }

}
