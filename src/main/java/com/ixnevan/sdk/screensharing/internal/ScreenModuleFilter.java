/*
 * Reports only the Screen and Clipboard modules as available; every other ModuleType, including
 * All, gets false.
 */
package com.ixnevan.sdk.screensharing.internal;

public class ScreenModuleFilter implements ModuleConfig.Factory {

	@Override
	public boolean isAvailable(ModuleType aType) {
		boolean supported = false;
		switch (aType) {
			case Screen:
			case Clipboard:
				supported = true;
				break;
			default:
				supported = false;
		}
		return supported;
	}

}
