package com.ixnevan.sdk.screensharing.internal;

/**
 * Native entry point of the SDK token check; the check runs in the core library that
 * NativeLibTvExt loads.
 */
public class FileChecker
{
	public static native boolean checkPath(String path);
}
