/*
 * Builds per-session view settings from shared preferences and tracks whether local input is
 * disabled and the current input block state. Turning input back on marks the cursor state dirty,
 * which forces the remote cursor flag in QualitySettings on and calls stop() on the current
 * session callback, after which an input-disabled event is fired.
 */
package com.ixnevan.sdk.screensharing.internal;

import android.content.SharedPreferences;
import android.content.res.Resources;

import com.ixnevan.corelib.logging.Logging;
import com.ixnevan.sdk.screensharing.R;
import com.ixnevan.teamviewerlib.event.EventHub;

import java.util.ArrayList;
import java.util.List;

/**
 * Responsible for managing the remote settings stored in the shared preferences.
 */
public class RemoteSettings {

	private List<Region>	commandQueue;
	private Region primaryBuffer;
	private Region secondaryBuffer;
	private boolean remoteCursorHidden;
	private InputBlockState inputBlockState;
	private boolean cursorStateDirty;
	private boolean showRemoteCursor;
	private InputMethod inputMethod;
	private PreferredResolution preferredResolution;
	private QualitySettings qualitySettings;

	private boolean inputDisabled;
	
	/**
	 * RemoteSettings constructor. Depending on sessionType the input will be enabled or disabled.
	 *
	 * @param sessionType
	 */
	public RemoteSettings(ConnectionTypes.SessionType sessionType) {
		commandQueue = new ArrayList<Region>();
		primaryBuffer = new Region();
		secondaryBuffer = new Region();
		remoteCursorHidden = false;
		inputBlockState = InputBlockState.NotBlocked;
		cursorStateDirty = false;
		showRemoteCursor = false;
		// default values
		QualitySettings.QualityLevel qualityLevel = QualitySettings.QualityLevel.Auto;

		// If preferences or resources are unavailable, quality stays Auto and inputMethod and
		// preferredResolution stay null; only large screens read the stored input method and
		// resolution, others get Mouse and DontChange.
		SharedPreferences sharedPrefs = PreferenceHolder.getPreferences();

		if (sharedPrefs != null) {
			showRemoteCursor = sharedPrefs.getBoolean("SHOW_REMOTE_CURSOR", false);
			Resources res = ContextHelper.getResources();
			if (res != null) {
				QualitySettings.QualityLevel selectedQuality = QualitySettings.parseLevel(sharedPrefs.getString("QUALITY_SETTINGS", res.getString(R.string.tv_options_Automatic)));
				qualityLevel = selectedQuality;
				if (DisplayHelper.getInstance().isLargeScreen()) {
					inputMethod = InputMethod.fromString(sharedPrefs.getString("INPUT_METHOD", InputMethod.Mouse.name()));
					preferredResolution = PreferredResolution.parse(sharedPrefs.getString("PREFERRED_RESOLUTION", PreferredResolution.DontChange.name()));
				} else {
					inputMethod = InputMethod.Mouse;
					preferredResolution = PreferredResolution.DontChange;
				}
			}
		}

		qualitySettings = new QualitySettings(qualityLevel);
		// Remote control and remote support sessions start with input disabled; every other
		// session type starts with it enabled.
		if (sessionType == ConnectionTypes.SessionType.RemoteControl || sessionType == ConnectionTypes.SessionType.RemoteSupport) {
			inputDisabled = true;
		} else {
			inputDisabled = false;
		}
	}

	public final boolean getInputDisabled() {
		return inputDisabled;
	}

	public final void setInputDisabled(boolean value){
		// A call with the current value does nothing and fires no event; enabling input (value
		// false) sets the dirty flag, disabling clears it, before the cursor state is recomputed
		// and the event is fired.
		if (value != inputDisabled) {
			cursorStateDirty = false;
			if (value == false) {
				cursorStateDirty = true;
			}
			inputDisabled = value;
			updateRemoteCursorState();
			EventHub.getInstance().fireEvent(EventHub.EventType.EVENT_INPUT_DISABLED);
		}
	}

	/**
	 * updates the remote cursor state.
	 */
	private void updateRemoteCursorState() {

		// Acts only when the cursor flag differs or the dirty flag is set; e.g. with
		// showRemoteCursor false and dirty true the flag becomes true and the current session's
		// stop() is called, while without a session only an error is logged.
		if (qualitySettings.showRemoteCursor != showRemoteCursor || cursorStateDirty) {

			qualitySettings.showRemoteCursor = showRemoteCursor || cursorStateDirty;

            SessionCallback client = SessionManager.getCurrentSession();
			if (client != null) {
                client.stop();
            } else {
				Logging.error("RemoteSettings", "updateRemoteCursorState failed");
			}
		}
				
	}

	/**
	 * Updates the state of the local input
	 * @param state
	 * @return true if the state changed
	 */
	public synchronized boolean updateInputBlockState(InputBlockState state) {
		// Synchronized so the comparison and assignment happen as one step per call; returns false
		// when the state is unchanged.
		if (state != inputBlockState) {
			inputBlockState = state;
			return true;
		}
		return false;
	}

	public void setRemoteCursorHidden(boolean hidden) {
		remoteCursorHidden = hidden;
	}

}
