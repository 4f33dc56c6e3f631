package com.ixnevan.sdk.screensharing.internal;

import android.view.KeyEvent;

import com.ixnevan.corelib.logging.Logging;

/**
 * Screen module: picks the capture method from ModuleList, initializes it, and runs the screen
 * stream (a ScreenUpdateSender) from start until stop. While started it takes the supporter's
 * frame acknowledgements and marker, and, once remote control is allowed, the supporter's keys and
 * mouse, which go to the capture method.
 */
class ScreenModule extends RemoteSupportModule {

	private CaptureMethod method = null;
	private ScreenUpdateSender updateSender = null;
	private boolean pointerDown = false;

	public ScreenModule() {
		super(ModuleType.Screen, 1L);
	}

	/**
	 * Picks the first available capture method once; returns false when there is none.
	 */
	public boolean ensureMethod() {
		if (method == null) {
			// ModuleList order is the priority. The first available method is kept for the life of
			// the module, and stop does not clear it.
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
		// initialize() only runs when a method was found.
		return ensureMethod() && method.initialize();
	}

	@Override
	protected boolean onStart() {
		if (!ensureMethod()) {
			setAccessResult(AccessResult.ScreenGrabbingFailed);
			return false;
		}
		// A new sender is made on every start. tvSender is set before start() so it is in place
		// when streaming begins.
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
		// Resetting this after a stop in the middle of a drag makes the next press start a new
		// touch with Down.
		pointerDown = false;
		return true;
	}

	@Override
	public boolean handleTvCommand(StreamCommand command) {
		boolean handled = true;
		switch (command.getCommandContext()) {
			case TVCmdUpdateReceived:
				IntField number = command.getIntField(CommandContext.NumberField.Number);
				// type 0 means the field is absent, so the frame rate changes only when a number
				// was sent.
				if (number.type > 0) {
					updateSender.setFrameRate(number.value);
				}
				break;
			case TVCmdShowMarker:
				method.updateMarkerPosition(command.getIntField(CommandContext.MarkerField.MarkerX).value,
						command.getIntField(CommandContext.MarkerField.MarkerY).value);
				break;
			case TVCmdKey:
				// Key and mouse commands are still reported as handled when remote control is not
				// allowed; they are only dropped.
				if (isRemoteControlAllowed()) {
					injectKey(command);
				}
				break;
			case TVCmdMouse:
				if (isRemoteControlAllowed()) {
					injectMouse(command);
				}
				break;
			default:
				handled = false;
				break;
		}
		return handled;
	}

	/**
	 * Remote control is allowed only at level Allowed, that is after the user consented when the
	 * level was AfterConfirmation.
	 */
	private boolean isRemoteControlAllowed() {
		AccessControlManager acm = getAccessControlManager();
		return acm != null && acm.currentAccessControl.getLevel(AccessControlManager.AccessRight.RemoteControlAccess)
				== AccessControlManager.AccessLevel.Allowed;
	}

	/**
	 * A character is typed on key down; a key without one is pressed and released as its key code.
	 */
	private void injectKey(StreamCommand command) {
		IntField unicode = command.getIntField(CommandContext.KeyEventField.Unicode);
		boolean released = command.getDisplayOption(CommandContext.KeyEventField.Released).filtered;
		// A unicode value of 0 counts as no character and takes the virtual key path.
		if (unicode.type > 0 && unicode.value != 0) {
			if (!released) {
				method.injectUnicode(unicode.value);
			}
		} else {
			IntField virtualKey = command.getIntField(CommandContext.KeyEventField.Virtual);
			method.injectVirtualKeyCode(KeyInput.fromVirtualKey(virtualKey.value), released ? KeyAction.Up : KeyAction.Down);
		}
	}

	/**
	 * The left button (bit 0) touches the screen: press, drag and release become down, move and up.
	 * A press on the virtual button bar below the screen image is a click on its hardware key.
	 */
	private void injectMouse(StreamCommand command) {
		// Only bit 0 is read. Buttons 3 (left and right) counts as pressed, while 2 (right only)
		// does not.
		boolean pressed = (command.getIntField(CommandContext.MouseEventField.Buttons).value & 1) != 0;
		int x = command.getIntField(CommandContext.MouseEventField.X).value;
		int y = command.getIntField(CommandContext.MouseEventField.Y).value;
		// While a touch is down, every event moves it. The first event without the left button
		// ends it with Up at that point, even over the button bar.
		if (pointerDown) {
			method.addPointerAction(0, pressed ? TouchAction.Move : TouchAction.Up, x, y);
			pointerDown = pressed;
		} else if (pressed) {
			// The button bar is hit-tested only on a press, so a drag that started on the screen
			// stays a touch.
			HardwareKey destination = updateSender.getClickDestination(x, y);
			if (destination == HardwareKey.Screen) {
				method.addPointerAction(0, TouchAction.Down, x, y);
				pointerDown = true;
			} else {
				int keyCode = getKeyCode(destination);
				if (keyCode != KeyEvent.KEYCODE_UNKNOWN) {
					method.injectAndroidKeyCode(keyCode, KeyAction.Down);
					method.injectAndroidKeyCode(keyCode, KeyAction.Up);
				}
			}
		}
	}

	/**
	 * Screen and any target not listed give KEYCODE_UNKNOWN, which injectMouse() ignores.
	 */
	private static int getKeyCode(HardwareKey key) {
		switch (key) {
			case ButtonBack:
				return KeyEvent.KEYCODE_BACK;
			case ButtonHome:
				return KeyEvent.KEYCODE_HOME;
			case ButtonMenu:
				return KeyEvent.KEYCODE_MENU;
			case ButtonSearch:
				return KeyEvent.KEYCODE_SEARCH;
			case ButtonVolUp:
				return KeyEvent.KEYCODE_VOLUME_UP;
			case ButtonVolDown:
				return KeyEvent.KEYCODE_VOLUME_DOWN;
			case ButtonPower:
				return KeyEvent.KEYCODE_POWER;
			default:
				return KeyEvent.KEYCODE_UNKNOWN;
		}
	}
}
