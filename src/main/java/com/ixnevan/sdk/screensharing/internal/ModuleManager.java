/*
 * Holds at most one remote-support module per ModuleType and fans out shared listeners and
 * commands to them. setConfig and setSender store a listener and push it into each module
 * registered at that moment, so modules added later get it only on the next call. Commands go to
 * started modules only. destroy() tears down in a fixed order: the subclass hook, stopping,
 * clearing listeners, then emptying the map.
 */
package com.ixnevan.sdk.screensharing.internal;

import com.ixnevan.corelib.logging.Logging;

import java.util.EnumMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public abstract class ModuleManager {

	protected final Map<ModuleType, RemoteSupportModule> modules;
	private ScreenSharingListener2 config = null;
	private SessionListener sender = null;
	private ScreenSharingStatus status = null;

	protected ModuleManager() {
		super();
		// Keyed by enum, so there is one module per type, iterated in enum declaration order.
		modules = new EnumMap<ModuleType, RemoteSupportModule>(ModuleType.class);
		Logging.info("RSModuleManager", "startup");
	}

	protected final void destroy() {
		Logging.info("RSModuleManager", "destroy");
		onDestroy();
		// Modules are stopped while they still hold their listeners, and the nulling calls below
		// reach every module before the map is emptied.
		stopAllModules();
		setConfig((ScreenSharingListener2) null);
		setSender(null);
		setStatus(null);
		clearModules();
	}

	protected void onDestroy() {
	}

	protected final void addModule(RemoteSupportModule aModule) {
		// A module whose type is already present replaces the earlier one.
		modules.put(aModule.getModuleType(), aModule);
	}

	protected final boolean isModuleLicensed(ModuleType aType) {
		boolean licensed = true;
		final int value = aType.getValue();
		// A value of 0 or below is rejected, and a negative mask needs no licence bit; otherwise,
		// e.g., mask 4 with licence mask 6 gives 4 & 6 = 4, so the module is licensed.
		if (value <= 0) {
			Logging.error("RSModuleManager", "isModuleLicensed: no valid ModuleType! " + aType);
			licensed = false;
		} else {
			final int mask = aType.getMask();
			if (mask >= 0) {
				licensed = (mask & getLicenseMask()) != 0;
			}
		}
		return licensed;
	}

	public final void setConfig(ScreenSharingListener2 aConfig) {
		config = aConfig;
		for (final RemoteSupportModule mod : modules.values()) {
			mod.setTvSender(config);
		}
	}

	public final void setSender(SessionListener aSender) {
		sender = aSender;
		for (final RemoteSupportModule mod : modules.values()) {
			mod.setRsSender(sender);
		}
	}

	public final void setStatus(ScreenSharingStatus aStatus) {
		status = aStatus;
	}

	public boolean dispatchTvCommand(StreamCommand aCommand) {
		boolean ret = false;
		for (final RemoteSupportModule mod : modules.values()) {
			// Every started module is offered the command, even after one has handled it; the
			// result is true if any did.
			if ((mod.getRunState() == ModuleState.started) && (mod.handleTvCommand(aCommand))) {
				ret = true;
			}
		}
		return ret;
	}

	public final RemoteSupportModule getModule(ModuleType aType) {
		return modules.get(aType);
	}

	public final List<RemoteSupportModule> getModules() {
		final List<RemoteSupportModule> result = new LinkedList<RemoteSupportModule>();
		for (final Map.Entry<ModuleType, RemoteSupportModule> entry : modules.entrySet()) {
			// The All entry is left out of the list.
			if (entry.getKey() != ModuleType.All) {
				result.add(entry.getValue());
			}
		}
		return result;
	}

	protected final synchronized boolean stopAllModules() {
		// Returns true only if at least one module was in the started state.
		boolean stopped = false;
		for (final RemoteSupportModule mod : modules.values()) {
			if (mod.getRunState() == ModuleState.started) {
				stopped = true;
				mod.setRunState(ModuleState.stopped);
			}
		}
		return stopped;
	}

	protected final synchronized void clearModules() {
		modules.clear();
	}

	protected final ScreenSharingStatus.SessionState getModuleStatus() {
		// Copied once so the null check and the read use the same object; with no status the state
		// is undefined.
		final ScreenSharingStatus aStatus = status;
		ScreenSharingStatus.SessionState result = ScreenSharingStatus.SessionState.undefined;
		if (aStatus != null) {
			result = aStatus.getSessionState();
		}
		return result;
	}

	protected abstract int getLicenseMask();

	/**
	 * passes a message to the sender of this class.
	 * 
	 * @param aMessage
	 *        the message
	 * @param streamType
	 *        the stream type
	 */
	protected final void sendMessage(RemoteSupportMessage aMessage, ScreenSharingTypes.StreamType streamType) {
		// Read into a local for the same reason; with no sender an error is logged and the message
		// is dropped.
		final SessionListener currentSender = sender;
		if (currentSender != null) {
			currentSender.onSessionOpened(aMessage, streamType);
		} else {
			Logging.error("RSModuleManager", "rssender is null");
		}
	}

	/**
	 * passes a message to the sender of this class by its second send method.
	 * 
	 * @param aMessage
	 *        the message
	 * @param streamType
	 *        the stream type
	 */
	protected final void sendMessageAsync(RemoteSupportMessage aMessage, ScreenSharingTypes.StreamType streamType) {
		final SessionListener currentSender = sender;
		if (currentSender != null) {
			currentSender.onSessionClosed(aMessage, streamType);
		} else {
			Logging.error("RSModuleManager", "rssender is null");
		}
	}
}
