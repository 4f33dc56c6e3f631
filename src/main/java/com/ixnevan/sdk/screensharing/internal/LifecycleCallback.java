package com.ixnevan.sdk.screensharing.internal;

/**
 * Told by SessionController when a login handler or a session of a connection is created or
 * finished. Registered with SessionManager.addLifecycleCallback.
 */
public interface LifecycleCallback
{
	void onLoginCreated(CommandSink login);

	void onLoginFinished(CommandSink login);

	void onSessionCreated(SessionCallback session);

	void onSessionFinished(SessionCallback session);
}
