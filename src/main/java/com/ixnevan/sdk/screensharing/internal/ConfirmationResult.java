/*
 * Maps the user's access decision to an int code: deny is 0, accept is 1.
 */
package com.ixnevan.sdk.screensharing.internal;

public enum ConfirmationResult {
	CONFIRMATION_DENY (0x0),	/* user denied access			*/
	CONFIRMATION_ACCEPT (0x1);	/* user accepted access			*/

	private final int value;

	private ConfirmationResult(int value) {
		this.value = value;
	}

	public int getValue() {
		return this.value;
	}
}
