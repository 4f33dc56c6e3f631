/*
 * Module run states, where each value is a distinct bit, from undefined = 1 to disabled = 64.
 */
package com.ixnevan.sdk.screensharing.internal;

public enum ModuleState {

	undefined(1),
	initialized(1 << 1),
	pending(1 << 2),
	started(1 << 3),
	stopped(1 << 4),
	error(1 << 5),
	disabled(1 << 6);

	private final int value;

	private ModuleState(int i) {
		value = i;
	}

	public int getValue() {
		return value;
	}

}
