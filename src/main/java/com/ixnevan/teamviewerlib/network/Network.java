package com.ixnevan.teamviewerlib.network;

import com.ixnevan.sdk.screensharing.internal.InstantSupportRequest;
import com.ixnevan.sdk.screensharing.internal.NativeCallback;
import com.ixnevan.sdk.screensharing.internal.SessionManager;
import com.ixnevan.teamviewerlib.bcommands.BCommand;

/**
 * Bridge to the network layer of the native core: the keep-alive connection to the servers, and
 * the connections of the sessions. The connect calls block until the master has answered.
 */
public class Network {

	/** Goes online: opens the keep-alive connection. */
	public static native void start();

	/** Goes offline: closes the keep-alive connection. */
	public static native void stop();

	/** Sends a command over the keep-alive connection. */
	public static void addListener(BCommand command) {
		// Only the handle is passed; the native side works with the command registered under it.
		jniSendKeepAliveCommand(command.getHandle());
	}

	/** Sends a command to the session the command is tagged with. */
	public static void send(BCommand command) {
		// As in addListener, only the handle crosses to native code.
		jniSendSessionCommand(command.getHandle());
	}

	/** Closes the connection of the given session. */
	public static native void send(int sessionId);

	public static native void cancelConnection(int sessionId);

	/**
	 * Blocks until the master answers, so it should not run on the main thread.
	 */
	public static native ConnectionParam connectRemoteControl(String token, String serverAddress, int sessionId);

	public static native ConnectionParam connectInstantSupport(String supportSessionId, int sessionId, String userName, String password);

	public static native ConnectionParam connectFiletransfer(String accessKey, int sessionId);

	public static native ConnectionParam connectMeeting(String accessCode, int sessionId, String partnerId, String partnerName, int groupId, int timeout, int flags);

	/**
	 * Called from native code when a supporter connects to the registered session code; the
	 * session manager then builds the session with the SRP verifier and salt of the code.
	 */
	@NativeCallback
	private static void onIncomingConnection(int sessionId, String supportSessionId, byte[] verifier, byte[] salt) {
		// The session keeps the id the core assigned, so later send and cancelConnection calls for
		// it use the same id.
		SessionManager.getInstance().createSession(new InstantSupportRequest(supportSessionId, verifier, salt), sessionId);
	}

	private static native void jniSendKeepAliveCommand(long commandHandle);

	private static native void jniSendSessionCommand(long commandHandle);
}
