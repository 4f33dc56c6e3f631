/*
 * Remote support module that puts clipboard text received from the partner into InputManager.
 * handleTvCommand first lets the base class try each command and handles only TVCmdClipboard
 * itself; any other command returns false. FeatureFlags.isEnabled() decides both the bit flags
 * passed to the base class and whether MC_EXTENDED_CLIPBOARD is the one extra feature code or the
 * list is empty.
 */
package com.ixnevan.sdk.screensharing.internal;

import com.ixnevan.corelib.logging.Logging;
import com.ixnevan.sdk.screensharing.R;

import java.util.ArrayList;

class ClipboardModule extends RemoteSupportModule {

	public ClipboardModule() {
		super(ModuleType.Clipboard,
				// bit flags
				FeatureFlags.isEnabled() ? 0x03L : 0x01L,
				// extra params
				FeatureFlags.isEnabled() ? createExtendedCommands() : new ArrayList<FeatureCode>(0));
	}

	@Override
	protected boolean onStart() {
		return true;
	}

	@Override
	protected boolean onStop() {
		// The clipboard is cleared when clipboard handling stops.
		InputManager.getInstance().clear();
		return true;
	}

	@Override
	protected boolean onInitialize() {
		return true;
	}

	@Override
	public boolean handleTvCommand(StreamCommand cmd) {
		// When the base class reports the command as handled, the clipboard switch below is
		// skipped entirely.
		if (super.handleTvCommand(cmd)) return true;

		boolean result = true;
		switch (cmd.getCommandContext()) {
			case TVCmdClipboard:
				handleClipboardCommand(cmd);
				break;
			default:
				result = false;
				break;
		}
		return result;
	}

	@Override
	public boolean handleRsCommand(RemoteSupportMessage msg) {
		return super.handleRsCommand(msg);
	}

	private void handleClipboardCommand(StreamCommand command) {
		EmptyStringParam param = command.getStringField(CommandContext.TextField.Text);
		// A code of zero or less is treated as no text, so the current text is not replaced, no
		// info event is raised and only a warning is logged.
		if (param.code > 0) {
			InputManager.getInstance().setText(param.payload);
			triggerInfo(InfoLevel.Info, R.string.tv_rs_event_clipboard);
		} else
			Logging.warning("ModuleClipboard", "received clipboard with no text");
	}

	private static ArrayList<FeatureCode> createExtendedCommands() {
		ArrayList<FeatureCode> codes = new ArrayList<FeatureCode>();
		codes.add(FeatureCode.MC_EXTENDED_CLIPBOARD);
		return codes;
	}
}
