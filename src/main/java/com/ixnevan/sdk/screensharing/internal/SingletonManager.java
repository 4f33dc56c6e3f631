/*
 * A process-wide singleton that creates the core singletons, then builds and starts an application
 * manager from a factory set beforehand. setFactory must be called before the first getInstance,
 * because the factory is read only in the constructor. The manager is stopped each time a
 * connection-state event reports that a session ended.
 */
package com.ixnevan.sdk.screensharing.internal;

import com.ixnevan.corelib.logging.Logging;
import com.ixnevan.teamviewerlib.event.EventHub;

public class SingletonManager {
	public static interface ManagerFactory {
		public ApplicationManager create();
	}
	
	public static interface ApplicationManager {
		void start();
		void stop();
	}

	private static SingletonManager instance;
	private static ManagerFactory factory;
	private ApplicationManager appManager;
	
	public static final SingletonManager getInstance() {
		if (SingletonManager.instance == null) {
			instance = new SingletonManager();
		}
		return instance;
	}

	private SingletonManager() {
		super();
		Logging.info("SingletonManager", "startup");
		// Calling each getInstance makes those singletons exist before the application manager
		// starts.
		initSingletons();
		if (factory != null) {
			appManager = factory.create();
			if (appManager != null) {
				appManager.start();
			} else Logging.error("SingletonManager", "!!! no application singleton manager set !!!");
		} else Logging.error("SingletonManager", "!!! no application singleton manager factory set !!!");
		// sessionListener is a field initializer, so it is already set when it is registered here.
		EventHub.getInstance().addListener(sessionListener, EventHub.EventType.EVENT_SESSION_CONNECTION_STATE_UPDATE);
	}
	
	private void initSingletons() {
		EventHub.getInstance();
		SessionManager.getInstance();
		EncryptedPreferenceManager.getInstance();
		DisplayHelper.getInstance();
		InputManager.getInstance();
	}
	
	public static void setFactory(ManagerFactory factory) {
		SingletonManager.factory = factory;
	}
	
	public void onSessionEnded() {
		if (appManager != null) appManager.stop();
	}
	
	private EventListener2 sessionListener = new EventListener2() {
		@Override
		public void onEvent(EventHub.EventType eventType, EventProperties arguments) {
            if (eventType == EventHub.EventType.EVENT_SESSION_CONNECTION_STATE_UPDATE) {
                ConnectionEvent.ConnectionEventType eventState = (ConnectionEvent.ConnectionEventType)arguments.getEnumValue(EventParam.EP_SESSION_CONNECTION_STATE);
            	// Only ACTION_SESSION_ENDED acts; the other states of this event are ignored.
            	if (eventState == ConnectionEvent.ConnectionEventType.ACTION_SESSION_ENDED) {
            		onSessionEnded();
               }
            } else Logging.error("SingletonManager", "SessionListener: wrong event" + eventType);
		}
	};
}
