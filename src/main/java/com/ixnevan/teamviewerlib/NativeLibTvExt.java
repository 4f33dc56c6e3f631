package com.ixnevan.teamviewerlib;

import com.ixnevan.corelib.logging.Logging;

/**
 * Loads the native core library, which holds everything native apart from logging, screenshot
 * processing and fd copying, and initialises it once.
 */
public class NativeLibTvExt {
	private static boolean loaded = false;
	private static boolean initialized = false;

	/**
	 * Loading and initialising are tried once; a failure is logged and leaves isInitialized false.
	 */
	public static synchronized void init() {
		// A failed load leaves loaded false, so a later call tries again. After a successful load,
		// jniInit is never called again, even if it failed.
		if (loaded) {
			return;
		}
		try {
			System.loadLibrary("tvext");
			loaded = true;
		} catch (UnsatisfiedLinkError e) {
			Logging.error("NativeLibTvExt", "loading the native library failed: " + e.getMessage());
			return;
		}
		initialized = jniInit();
		if (!initialized) {
			Logging.error("NativeLibTvExt", "native initialization failed");
		}
	}

	public static synchronized boolean isInitialized() {
		return initialized;
	}

	public static synchronized boolean isLoaded() {
		return loaded;
	}

	private static native boolean jniInit();
}
