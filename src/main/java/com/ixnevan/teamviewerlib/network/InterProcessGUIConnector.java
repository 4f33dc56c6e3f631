package com.ixnevan.teamviewerlib.network;

import com.ixnevan.sdk.screensharing.internal.Keep;
import com.ixnevan.sdk.screensharing.internal.ResponseListener;
import com.ixnevan.sdk.screensharing.internal.StatisticManager;
import com.ixnevan.sdk.screensharing.internal.TeamViewerSessionCommand;
import com.ixnevan.teamviewerlib.bcommands.BCommand;

/**
 * Connects the GUI side to the native core: statistics, the participant manager of the running
 * session, and the session commands the core sends up.
 */
public class InterProcessGUIConnector {
	private static ResponseListener responseListener = null;

	public static synchronized void setResponseListener(ResponseListener listener) {
		responseListener = listener;
	}

	/**
	 * Called from native code by name with a session command; without a listener it is released.
	 */
	@Keep
	private static void onSessionCommand(long commandHandle) {
		ResponseListener listener;
		// The listener is read under the class lock but called outside it, so setResponseListener
		// never waits for a running callback.
		synchronized (InterProcessGUIConnector.class) {
			listener = responseListener;
		}
		// The command is wrapped before the listener check so that it can still be released, and
		// its handle freed, when no listener is set.
		TeamViewerSessionCommand command = new TeamViewerSessionCommand(new BCommand(commandHandle));
		if (listener != null) {
			// This method does not release a command it hands to a listener.
			listener.onMessage(command);
		} else {
			command.release();
		}
	}

	public static void reportStatistic(StatisticManager.StatisticField field, long value) {
		jniReportStatisticLong(field.getId(), value);
	}

	public static void reportStatistic(StatisticManager.StatisticField field, String value) {
		jniReportStatisticString(field.getId(), value);
	}

	public static void reportSessionStatistic(int sessionId, StatisticManager.StatisticField field, long value) {
		jniReportSessionStatisticLong(sessionId, field.getId(), value);
	}

	public static void reportSessionStatistic(int sessionId, StatisticManager.StatisticField field, String value) {
		jniReportSessionStatisticString(sessionId, field.getId(), value);
	}

	/** Hands the native participant manager of the session to the core; 0 removes it. */
	public static native void setParticipantManager(long participantManagerPtr);

	private static native void jniReportStatisticLong(int field, long value);

	private static native void jniReportStatisticString(int field, String value);

	private static native void jniReportSessionStatisticLong(int sessionId, int field, long value);

	private static native void jniReportSessionStatisticString(int sessionId, int field, String value);
}
