/*
 * Preferred display resolution modes, parsed from either a localized option label or the constant
 * name. An empty or unrecognized string falls back to DontChange.
 */
package com.ixnevan.sdk.screensharing.internal;

import android.content.res.Resources;

import com.ixnevan.corelib.logging.Logging;
import com.ixnevan.sdk.screensharing.R;

public enum PreferredResolution {
	DontChange, BestFit, Custom;

	/**
	 * Accepts the localized label or the enum name for DontChange and BestFit, but only the name
	 * for Custom. The empty string and unknown text both give DontChange, and unknown text also
	 * logs a warning.
	 */
	public static final PreferredResolution parse(String value) {
		Resources res = ContextHelper.getResources();

		if (value.equals(res.getString(R.string.tv_options_PreferredResolutionDontChange)) || 
				value.equals(PreferredResolution.DontChange.name())) {
			return PreferredResolution.DontChange;
		}
		
		if (value.equals(res.getString(R.string.tv_options_PreferredResolutionBestFit)) || 
				value.equals(PreferredResolution.BestFit.name())) {
			return PreferredResolution.BestFit;
		}
		
		if (value.equals(PreferredResolution.Custom.name())) {
			return PreferredResolution.Custom;
		}

		if (value.equals("")) {
			return PreferredResolution.DontChange;
		}

		Logging.warning("EPreferredResolution", "Unknown string!! " + value);
		return PreferredResolution.DontChange;
	}
	
}
