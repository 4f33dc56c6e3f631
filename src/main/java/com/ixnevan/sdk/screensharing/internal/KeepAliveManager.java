/*
 * Process-wide singleton tracking whether the client is offline, going online or online, and
 * publishing each change to the buddy list manager and the event hub. goOnline and goOffline start
 * or stop the network and queue a state request on a thread pool; the Online state itself arrives
 * through a settings listener on the logged-in flag, which updateState also writes. Every
 * transition goes through the synchronized handleStateChange, which ignores requests that do not
 * fit the current state.
 */
package com.ixnevan.sdk.screensharing.internal;

import com.ixnevan.corelib.logging.Logging;
import com.ixnevan.teamviewerlib.event.EventHub;
import com.ixnevan.teamviewerlib.network.Network;
import com.ixnevan.teamviewerlib.settings.Settings;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class KeepAliveManager {
	private static final KeepAliveManager INSTANCE = new KeepAliveManager();

	public enum KeepAliveState implements EnumValue.EnumValueType {
		Offline, ChangeToOnline, Online
	}

	/**
	 * Read without a lock by isOnline; written only by updateState, which runs inside the
	 * synchronized handleStateChange.
	 */
	private KeepAliveState state = KeepAliveState.Offline;

	private final ReentrantLock lock = new ReentrantLock();
	private final Condition changed = lock.newCondition();

	private void updateState(KeepAliveState newState) {
		// Written on every call, even when the state does not change; only Online writes true,
		// while Offline and ChangeToOnline both write false.
		Settings.setValue(Settings.Scope.MACHINE, ConfigKey.P_IS_LOGGED_IN, newState == KeepAliveState.Online);
		if (newState != state) {
			state = newState;
			m_keepAlive.onKeepAliveStateChanged(newState);

			EventProperties stateData = new EventProperties();
			stateData.putEnumValue(EventParam.EP_ONLINE_STATE, state);

			EventHub.getInstance().dispatchEvent(EventHub.EventType.EVENT_KEEP_ALIVE_STATE_CHANGED, stateData);
		}
	}

	private KeepAliveManager() {
		Logging.info("App startup", "Init encryption");

		m_buddyEncryption = AesCbcCipher.newCipherForKeyLength(128);
		// networkListener is already set here because field initializers run before the
		// constructor body, whatever their textual position.
		Settings.getInstance().registerListener(networkListener, Settings.Scope.MACHINE, ConfigKey.P_IS_LOGGED_IN);
	}

	public static KeepAliveManager getInstance() {
		return INSTANCE;
	}

	private final AesCbcCipher m_buddyEncryption;

	private final BuddyListManager m_keepAlive = new BuddyListManager(this);

	FlagCallback networkListener = new FlagCallback() {
		@Override
		public void onFlags(boolean oldValue, boolean newValue) {
			// Only the new flag value matters: true requests Online and false requests Offline.
			handleStateChange(newValue ? KeepAliveState.Online : KeepAliveState.Offline);
		}
	};

	public final void goOnline() {
		// The request runs on a pool thread, so it may be applied before or after Network.start
		// begins.
		ExecutorType.CACHEDTHREADPOOL.execute(new Runnable() {
			@Override
			public void run() {
				handleStateChange(KeepAliveState.ChangeToOnline);
			}
		});
		Network.start();
	}

	public final void goOffline() {
		Network.stop();
		ExecutorType.CACHEDTHREADPOOL.execute(new Runnable() {
			@Override
			public void run() {
				handleStateChange(KeepAliveState.Offline);
			}
		});
	}

	/**
	 * Checks if the device is online
	 * 
	 * @return true if we are online
	 */
	public boolean isOnline() {
		return state == KeepAliveState.Online;
	}

	/**
	 * Returns the buddy list manager instance.
	 */
	public final BuddyListManager getKeepAlive() {
		return m_keepAlive;
	}

	/***
	 * Returns the buddy session key.
	 * 
	 * @return the session key, or an empty array if none is available.
	 */
	public final byte[] getBuddySessionKey() {
		byte[] result = null;

		if (m_buddyEncryption != null) {
			result = m_buddyEncryption.getSessionKey();
		} else {
			Logging.info("KeepAlive", "getBuddySessionKey(): m_BuddyEncryption is NULL");
		}

		if (result == null) {
			Logging.info("KeepAlive", "getBuddySessionKey(): m_BuddyEncryption returned NULL");
			// Callers get an empty array rather than null when no key is available.
			result = new byte[0];
		}

		return result;
	}

	public synchronized void addListener(BuddyCommand command) {
		Network.addListener(command);
	}

	private synchronized void handleStateChange(KeepAliveState sig) {

		switch (sig) {
			case Offline: {
				// A request for Offline while already Offline changes nothing.
				if (state == KeepAliveState.Online || state == KeepAliveState.ChangeToOnline) {
					Logging.info("KeepAlive", "going offline");
					updateState(KeepAliveState.Offline);
				}
				break;
			}

			case Online: {
				// Online is also accepted straight from Offline, so the settings flag can switch
				// the state without goOnline.
				if (state == KeepAliveState.Offline || state == KeepAliveState.ChangeToOnline) {
					Logging.info("KeepAlive", "now online");
					updateState(KeepAliveState.Online);
				}
				break;
			}

			case ChangeToOnline: {
				// ChangeToOnline can only leave Offline; it never downgrades Online.
				if (state == KeepAliveState.Offline) {
					Logging.info("KeepAlive", "going online");
					updateState(KeepAliveState.ChangeToOnline);
				}
				break;
			}
		}

		// Waiters on the condition are signalled after every request, including those that changed
		// nothing.
		try {
			lock.lock();
			changed.signal();
		} catch (IllegalMonitorStateException e) {
			Logging.error("KeepAlive", "offline() " + e.getMessage());
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Registers a listener with the buddy list manager.
	 * 
	 * @param listener
	 *            The listener.
	 */
	public void addKeepAliveListener(BuddyCommand listener) {
		m_keepAlive.onCommandReceived(listener);
	}
}
