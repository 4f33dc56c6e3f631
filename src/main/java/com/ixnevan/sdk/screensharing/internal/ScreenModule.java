package com.ixnevan.sdk.screensharing.internal;

import com.ixnevan.corelib.logging.Logging;

/**
 * Screen module: picks the capture method from ModuleList, initializes it, and runs the screen
 * stream (a ScreenUpdateSender) from start until stop.
 */
class ScreenModule extends RemoteSupportModule {

	private CaptureMethod method = null;
	private ScreenUpdateSender updateSender = null;

	public ScreenModule() {
		super(ModuleType.Screen, 1L);
	}

	/**
	 * Picks the first available capture method once; returns false when there is none.
	 */
	public boolean ensureMethod() {
		if (method == null) {
			for (CaptureMethod element : ModuleList.getModules()) {
				if (element.isAvailable()) {
					method = element;
					Logging.info("ModuleScreen", "using grabbing method " + method.getMethodName());
					break;
				}
			}
		}
		return method != null;
	}

	/**
	 * The version of the chosen capture method, checked against the licence mask; 0 without one.
	 */
	public long getLicenseVersion() {
		return method != null ? method.getVersion() : 0;
	}

	@Override
	protected boolean onInitialize() {
		return ensureMethod() && method.initialize();
	}

	@Override
	protected boolean onStart() {
		if (!ensureMethod()) {
			setAccessResult(AccessResult.ScreenGrabbingFailed);
			return false;
		}
		updateSender = new ScreenUpdateSender(method);
		updateSender.setSender(tvSender);
		updateSender.start();
		return true;
	}

	@Override
	protected boolean onStop() {
		// The capture method stays initialized; ModuleList.reset shuts it down with the session.
		ScreenUpdateSender sender = updateSender;
		updateSender = null;
		if (sender != null) {
			sender.shutdown();
		}
		return true;
	}
}
