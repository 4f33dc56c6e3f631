package com.ixnevan.sdk.screensharing.internal;

import java.util.ArrayList;
import java.util.List;

/**
 * Class that manages the list of all the used modules in the sdk
 */
public class ModuleList {
	/**
	 * Current list of all the modules
	 */
	private static List<CaptureMethod> modules = new ArrayList<CaptureMethod>();

	/**
	 * Sets the list of all modules
	 * @param modules All modules that the SDK supports
	 */
	synchronized public static void setModules(List<CaptureMethod> modules) {
		// The caller's list is kept, not copied, so later changes to it show up here.
		ModuleList.modules = modules;
	}

	/**
	 * Returns a list of all the modules
	 */
	synchronized public static List<CaptureMethod> getModules() {
		return new ArrayList<CaptureMethod>(modules);
	}

	/**
	 * Stops all active modules
	 */
	private static void stopAll() {
		// Each module is stopped before it is released; the caller must hold the class lock.
		for (CaptureMethod element : modules) {
			element.shutdown();
			element.release();
		}
	}

	/**
	 * Returns a list of all the currently active modules
	 */
	synchronized public static List<CaptureMethod> getRunningModules() {
		// Returns a fresh list, so callers may change it without touching the module list.
		List<CaptureMethod> ret = new ArrayList<CaptureMethod>();
		for (CaptureMethod element : modules) {
			if (element.isRunning())
				ret.add(element);
		}
		return ret;
	}

	/**
	 * Stops all modules and removes them from the list
	 */
	synchronized public static void reset() {
		// Modules are stopped and released before removal, so none is left running once the list
		// is empty.
		stopAll();
		modules.clear();
	}
}
