package com.ixnevan.sdk.screensharing.internal;

import java.io.FileDescriptor;

/**
 * A way to capture the app's screen and inject the supporter's input (RemoteControlScreenShare).
 * ModuleList holds the installed ones.
 */
public interface CaptureMethod
{
	boolean initialize();

	boolean shutdown();

	void release();

	boolean isAvailable();

	boolean isRunning();

	ParcelableBounds captureFrameInfo();

	boolean copyScreenshot(FileDescriptor fd, int size);

	void injectUnicode(int unicode);

	void injectVirtualKeyCode(KeyInput vkCode, KeyAction action);

	void injectAndroidKeyCode(int androidKeyCode, KeyAction action);

	void cancelPointerSequence();

	void startPointerSequence(int pointerId, int x, int y);

	void addPointerAction(int pointerId, TouchAction event, int x, int y);

	/**
	 * Like addPointerAction, but with an explicit time for the action.
	 */
	void addTimedPointerAction(int pointerId, TouchAction event, int x, int y, long time);

	String getMethodName();

	long getVersion();

	boolean requiresUiThread();

	void updateMarkerPosition(int x, int y);
}
