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

	boolean copyScreenshot2(FileDescriptor fd, int size);

	void injectUnicode2(int unicode);

	void injectVirtualKeyCode2(KeyInput vkCode, KeyAction action);

	void injectAndroidKeyCode2(int androidKeyCode, KeyAction action);

	void cancelPointerSequence2();

	void startPointerSequence2(int pointerId, int x, int y);

	void addPointerAction2(int pointerId, TouchAction event, int x, int y);

	void addTimedPointerAction(int pointerId, TouchAction event, int x, int y, long time);

	String getMethodName();

	long getVersion();

	boolean requiresUiThread();

	void updateMarkerPosition(int x, int y);
}
