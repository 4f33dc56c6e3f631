/*
 * Base for remote support modules. Subclasses supply onInitialize, onStart and onStop, and
 * setRunState drives them through a small state machine that publishes an event on each successful
 * transition and drops to error when a hook fails. Each module also negotiates features with the
 * peer: a discover message gets the full supported list back, and a request message narrows the
 * active list to the asked-for codes and echoes it. Outgoing messages go through two senders set
 * after construction; while either is null its send methods log and return false.
 */
package com.ixnevan.sdk.screensharing.internal;

import com.ixnevan.corelib.logging.Logging;
import com.ixnevan.sdk.screensharing.internal.EnumValue.EnumValueType;
import com.ixnevan.teamviewerlib.event.EventHub;

import java.util.ArrayList;
import java.util.List;

public abstract class RemoteSupportModule {

  private final ModuleType     moduleType;
  private final long           uniqueId;
  private ArrayList<FeatureCode> activeFeatures;
  private ArrayList<FeatureCode> supportedFeatures;
  private long                 featureFlag;
	
  protected ScreenSharingListener2    tvSender = null;
  protected SessionListener         rsSender = null;

	/**
	 * Starts undefined and changes only through setRunState.
	 */
	private ModuleState runState = ModuleState.undefined;
	private ScreenSharingTypes.StreamType streamType = ScreenSharingTypes.StreamType.StreamType_RemoteSupport;
	/**
	 * Surfaced by getAccessResult only while runState is error.
	 */
	private AccessResult accessResult = AccessResult.Unknown;

	public enum InfoLevel implements EnumValueType {
    Info, MajorNews;
  }

  protected abstract boolean onInitialize();
  protected abstract boolean onStart();
  protected abstract boolean onStop();

  public RemoteSupportModule(ModuleType aModuleType, long aUniqueId) {
    // An empty feature list makes supportsFeature false for every code and makes both negotiation
    // replies carry empty lists.
    this(aModuleType, aUniqueId, new ArrayList<FeatureCode>(0));
  }

  public RemoteSupportModule(ModuleType aModuleType, long aUniqueId, ArrayList<FeatureCode> aSupportedFeatures) {
    moduleType = aModuleType;
    uniqueId = aUniqueId;

    // unique id is used as default for feature flag
    featureFlag = aUniqueId;

    supportedFeatures = aSupportedFeatures;
    // Both fields point at the caller's list until requestFeatures gives activeFeatures a new
    // list, so supportedFeatures keeps the full set.
    activeFeatures = aSupportedFeatures;
  }

  public final ModuleType getModuleType() {
    return moduleType;
  }

  public final long getUniqueId() {return uniqueId; }

  public final long getFeatureFlag() { return featureFlag; }

  public final ModuleState getRunState() { return runState; }

  public final AccessResult getAccessResult() {
    // The stored result is visible only once runState is error; in every other state this reports
    // Unknown, even after setAccessResult.
    return (getRunState() == ModuleState.error) ? accessResult : AccessResult.Unknown;
  }

  protected final void setAccessResult(AccessResult result) {
    accessResult = result;
  }

  public final boolean supportsFeature(FeatureCode aFeature) {
    return activeFeatures.contains(aFeature);
  }

  public final List<FeatureCode> getActiveFeatures() {
    // Returns a copy, so callers cannot alter the negotiated set.
    return new ArrayList<FeatureCode>(activeFeatures);
  }

  /**
   * Allowed moves: initialized from undefined, stopped or error; pending from initialized; started
   * from initialized or pending; stopped from started; error from any state. Other requests are
   * ignored. The state from before the call is returned even when the request was ignored or
   * failed, so compare it with getRunState to see what happened.
   */
  public final ModuleState setRunState(ModuleState aNewState) {
    ModuleState oldState = this.runState;

    switch (aNewState) {
    case initialized: {
      if(this.runState == ModuleState.undefined
          || this.runState == ModuleState.stopped
          || this.runState == ModuleState.error) {

        // The hook runs before runState changes. The event is also dispatched before runState is
        // updated, so a listener that reads getRunState still sees the old state.
        if (this.onInitialize()) {
            Logging.info("RSModule", "module initialized: " + this.moduleType);
            EventProperties props = new EventProperties();
            props.putEnumValue(EventParam.EP_RS_MODULE_TYPE, this.moduleType);
            EventHub.getInstance().dispatchEvent(EventHub.EventType.EVENT_RS_MODULE_INITIALIZED, props);
            this.runState = aNewState;
          }
          else {
            Logging.error("RSModule", "module init failed: " + this.moduleType);
            this.runState = ModuleState.error;
          }
      }

      break;
    }
    case pending: {
        // Pending needs initialized and runs no hook and sends no event.
        if(this.runState == ModuleState.initialized) {
          Logging.info("RSModule", "module pending: " + this.moduleType);
          this.runState = aNewState;
        }
      break;
    }
    case started: {
      // A pending module can go straight to started, and a failing onStart leaves the module in
      // error.
      if(this.runState == ModuleState.initialized || this.runState == ModuleState.pending)   {
        if (this.onStart()) {
          Logging.info("RSModule", "module started: " + this.moduleType);
          EventProperties props = new EventProperties();
          props.putEnumValue(EventParam.EP_RS_MODULE_TYPE, this.moduleType);
          EventHub.getInstance().dispatchEvent(EventHub.EventType.EVENT_RS_MODULE_STARTED, props);
          this.runState = aNewState;
        }
        else {
          Logging.error("RSModule", "module start failed: " + this.moduleType);
          this.runState = ModuleState.error;
        }
      }
      break;
    }
    case stopped: {
        // Stopping from pending or initialized is ignored; only a started module runs onStop.
        if(this.runState == ModuleState.started) {

            if (this.onStop()) {
                Logging.info("RSModule", "module stopped: " + this.moduleType);
                EventProperties props = new EventProperties();
                props.putEnumValue(EventParam.EP_RS_MODULE_TYPE, this.moduleType);
                EventHub.getInstance().dispatchEvent(EventHub.EventType.EVENT_RS_MODULE_STOPPED, props);
                this.runState = aNewState;
            }
            else {
                Logging.error("RSModule", "module stopped failed: " + this.moduleType);
                this.runState = ModuleState.error;
            }
        }
      break;
    }
    case error: {
      // Error is accepted from any state, with no hook and no event.
      Logging.error("RSModule", "setRunState: error in " + this.moduleType);
      this.runState = aNewState;
      break;
    }
    default: {
      // Reached by targets with no case above, such as undefined; the state stays as it was.
      Logging.error("RSModule", "setRunState: unhandled state: " + aNewState + " currentstate: " + this.runState);
    }
    }

    return oldState;
  }

  /**
   * Only works while the module is undefined or stopped. A negative flag is rejected. A flag below
   * uniqueId is stored. A flag at or above uniqueId succeeds only if it equals the current flag,
   * and then nothing changes.
   */
  public final boolean setFeatureFlag(long aFeatureFlag) {

    ModuleState state = getRunState();
    boolean res;

    if( state == ModuleState.undefined
            || state == ModuleState.stopped ) {

      if(aFeatureFlag < 0) {
        Logging.warning("RSModule", "Skipping setFeatureFlag(): wrong argument");
        res = false;
      }
      else if(aFeatureFlag < this.uniqueId) {
        this.featureFlag = aFeatureFlag;
        res = true;
      }
      else {
        // With uniqueId 100 and an untouched flag of 100, passing 100 returns true and 150 returns
        // false. After storing 40, passing 100 returns false.
        res = (aFeatureFlag == this.featureFlag);
      }
    } else {
      Logging.error("RSModule", "setFeatureFlag: skipped - wrong runstate");
      res = false;
    }
    return res;
  }

  public void setRsSender(SessionListener aSender) {
  	rsSender = aSender;
  }
  
  public void setTvSender(ScreenSharingListener2 aSender) {
  	tvSender = aSender;
  }

  protected final AccessControlManager getAccessControlManager() {
    SessionCallback ctl = SessionManager.getCurrentSession();
    // Null when there is no current session.
    return ctl != null ? ctl.getView() : null;
  }
  
  protected final void setStreamType(ScreenSharingTypes.StreamType aStreamType) {
  	SessionCallback currentSession = SessionManager.getCurrentSession();
  	// Registration happens only while a session exists, but the type is stored either way, so
  	// getStreamType reports the last request even if registration was skipped.
  	if(currentSession != null) {
  		currentSession.getWindow().registerOutgoingStream(aStreamType);
  	} else {
  		Logging.error("RSModule", "Cannot register stream type. No session.");
  	}
  	
  	streamType = aStreamType;
  }
  
  protected final ScreenSharingTypes.StreamType getStreamType() {
  	return streamType;
  }
  
  protected final boolean sendRsCommand(RemoteSupportMessage aCommand, ScreenSharingTypes.StreamType aStreamType) {
  	boolean result = false;
  	
  	if(rsSender == null) {
  		Logging.info("RSModule", "could not send rsnr command - sender was null");		
  	} else {
  		// True only means a sender was present and was called with the message.
  		rsSender.onSessionOpened(aCommand, aStreamType);
  		result = true;
  	}
  	
  	return result;
  }
  
  protected final boolean sendTvCommand(StreamCommand aCommand) {
  	boolean result = false;
  	
  	if(tvSender == null) {
  		Logging.info("RSModule", "could not send tv command - sender was null");		
  	} else {
  		// Forwards through onReset, with no stream type; sendTvCommandTo below uses onUpdate and
  		// an explicit stream type.
  		tvSender.onReset(aCommand);
  		result = true;
  	}
  	
  	return result;
  }
  
  protected final boolean sendTvCommandTo(StreamCommand aCommand, ScreenSharingTypes.StreamType aStreamType) {
  	boolean result = false;
  	
  	if(tvSender == null) {
  		Logging.info("RSModule", "could not send tv command - sender was null");		
  	} else {
  		tvSender.onUpdate(aCommand, aStreamType);
  		result = true;
  	}
  	
  	return result;
  }

  public boolean handleTvCommand(StreamCommand command) {
    // The base handles no stream commands; subclasses override this to claim them.
    return false;
  }

  /**
   * Only the two feature negotiation types are handled here; an override that does not delegate
   * here loses negotiation.
   */
  public boolean handleRsCommand(RemoteSupportMessage aMsg) {
    boolean res = false;

    RSCommandType remoteType = aMsg.getRemoteType();
    switch (remoteType) {
      case RSCmdDiscoverProvidedFeatures:
        res = discoverFeatures(aMsg);
        break;
      case RSCmdRequestProvidedFeatures:
        res = requestFeatures(aMsg);
        break;
      default:
        break;
    }

    return res;
  }

  private final boolean discoverFeatures(RemoteSupportMessage aMsg) {
    // A message for another module returns false, leaving it for other handlers.
    if (! isForThisModule(aMsg))
      return false;

    RemoteSupportMessage rsMsg = new RemoteSupportMessage(RSCommandType.RSCmdDiscoverProvidedFeaturesResponse);
    rsMsg.put(RSCommandType.ModuleInfoParam.ModuleType, moduleType.getValue());
    ArrayList<Integer> integers = toIntegerList(supportedFeatures);
    rsMsg.putList(RSCommandType.ModuleInfoParam.ProvidedFeatures, integers, PrimitiveSerializers.INTEGER);
    // The reply always lists supportedFeatures, not the narrowed set, and the method returns true
    // whatever the send outcome.
    sendRsCommand(rsMsg, ScreenSharingTypes.StreamType.StreamType_RemoteSupport);
    return true;
  }

  private final boolean requestFeatures(RemoteSupportMessage aMsg) {
    if (! isForThisModule(aMsg))
      return false;

    ArrayList<Integer> codes = aMsg.getList(RSCommandType.ModuleParam.ProvidedFeatures, PrimitiveSerializers.INTEGER);

    // Rebuilt from scratch: requested codes this module supports are kept in request order, and
    // unknown codes are dropped. With supported A=1 and B=2, a request of [2, 5, 1] gives [B, A],
    // and [1, 1] gives [A, A].
    activeFeatures = new ArrayList<FeatureCode>(supportedFeatures.size());
    for (int i = 0; i < codes.size(); i++) {
      int code = codes.get(i);
      for (int j = 0; j < supportedFeatures.size(); j++) {
        FeatureCode feature = supportedFeatures.get(j);
        if (code == feature.getCode())
          activeFeatures.add(feature);
      }
    }

    RemoteSupportMessage rsMsg = new RemoteSupportMessage(RSCommandType.RSCmdRequestProvidedFeaturesResponse);
    rsMsg.put(RSCommandType.ModuleInfoParam.ModuleType, moduleType.getValue());
    ArrayList<Integer> integers = toIntegerList(activeFeatures);
    rsMsg.putList(RSCommandType.ModuleInfoParam.ProvidedFeatures, integers, PrimitiveSerializers.INTEGER);
    sendRsCommand(rsMsg, ScreenSharingTypes.StreamType.StreamType_RemoteSupport);
    return true;
  }

  private final boolean isForThisModule(RemoteSupportMessage aMsg) {
    int undefined = ModuleType.Undefined.getValue();
    IntField intField = aMsg.getIntField(RSCommandType.ModuleTypeParam.ModuleType);
    // A field whose type is 0 or less is read as Undefined's value 0, so only an Undefined module
    // accepts messages without a typed module field.
    int value = (intField.type > 0) ? intField.value : undefined;

    return value == moduleType.getValue();
  }

  protected void triggerInfo(InfoLevel infoLevel, int strResId) {
    postInfo(infoLevel, null, ContextHelper.getString(strResId));
  }

  /**
   * With no extra arguments Java picks the fixed-arity overload above, so this one runs only when
   * at least one argument is given.
   */
  protected void triggerInfo(InfoLevel infoLevel, int formatResId, Object... args) {
    postInfo(infoLevel, null, ContextHelper.getFormattedString(formatResId, args));
  }

  protected void triggerInfo(InfoLevel infoLevel, SessionEvent infoIcon, int formatResId) {
    postInfo(infoLevel, infoIcon, ContextHelper.getString(formatResId));
  }

  protected void triggerInfo(InfoLevel infoLevel, SessionEvent infoIcon, int formatResId, String arg) {
    postInfo(infoLevel, infoIcon, ContextHelper.getFormattedString(formatResId, arg));
  }

  /**
   * Shared by all triggerInfo overloads. The icon is null for the variants without one, and the
   * message is logged before the event is dispatched.
   */
  private void postInfo(InfoLevel infoLevel, SessionEvent infoIcon, String infoString) {
    EventProperties props = new EventProperties();
    props.putEnumValue(EventParam.EP_RS_INFO_LVL, infoLevel);
    props.putString(EventParam.EP_RS_INFO_MESSAGE, infoString);
    props.putEnumValue(EventParam.EP_RS_INFO_ICON, infoIcon);
    Logging.info("RSModule", "triggerRSInfo: " + infoString);
    EventHub.getInstance().dispatchEvent(EventHub.EventType.EVENT_RS_INFO_MESSAGE, props);
  }

  /**
   * Produces the feature codes in the same order as the given list.
   */
  private ArrayList<Integer> toIntegerList(ArrayList<FeatureCode> aFeatures) {
    ArrayList<Integer> result = new ArrayList<Integer>(aFeatures.size());
    for (int i = 0; i < aFeatures.size(); i++) {
      result.add(i, aFeatures.get(i).getCode());
    }
    return result;
  }
}
