package com.ixnevan.sdk.screensharing.internal;

enum ConnectionType {
	Undefined(0), RegularTV(1), Browser(2),

	;

	private final int code;

	// Look-up array indexed by code
	static ConnectionType[] BY_CODE = new ConnectionType[values().length + 1];

	static {
		// Fill the array with the correct entries
		for (ConnectionType k : values()) {
			BY_CODE[k.getCode()] = k;
		}
	}

	private ConnectionType(int code) {
		// The byte cast keeps only codes -128 to 127; larger values would wrap.
		this.code = (byte) code;
	}

	/**
	 * @return the code
	 */
	public final int getCode() {
		return code;
	}

	/**
	 * Codes outside the array give Undefined. A code inside the array with no constant gives null.
	 */
	public static final ConnectionType fromCode(int code) {
		ConnectionType result;
		try {
			result = BY_CODE[code];
		} catch (ArrayIndexOutOfBoundsException e) {
			result = Undefined;
		}
		return result;
	}
}
