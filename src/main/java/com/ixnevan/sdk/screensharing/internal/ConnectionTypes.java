package com.ixnevan.sdk.screensharing.internal;

public class ConnectionTypes {

	/**
	 * Internal helper type to distinct between different platform types
	 */
	public static enum PlatformType {
		undefined(0),

		Windows(1),

		Mac(2),

		Linux(3),

		iOS(4),

		Android(5),

		WinRT(6);

		/**
		 * The conversion constant for the enum value -> int
		 */
		private final int value;

		/**
		 * Internal number of enumeration values for better use in conversion.
		 */
		private final static int VALUE_COUNT = PlatformType.values().length;

		/**
		 * Helper array used to convert integer values to the corresponding enum
		 * values.
		 */
		private final static PlatformType[] BY_VALUE = new PlatformType[VALUE_COUNT];

		static {
			for (PlatformType t : PlatformType.values()) {
				BY_VALUE[t.getValue()] = t;
			}
		}

		PlatformType(int value) {
			this.value = value;
		}

		public final int getValue() {
			return value;
		}

		/**
		 * Gets the enumeration value for the given integer value.
		 * 
		 * @param value
		 *            the given integer value
		 * @return the enumeration value for the given integer value
		 */
		public static final PlatformType fromValue(int value) {
			// Out of range values map to undefined instead of throwing; this relies on values
			// being 0..count-1 with no gaps.
			return value >= VALUE_COUNT || value < 0 ? undefined : BY_VALUE[value];
		}
	}

	public static enum SessionType {
		CM_Unknown(0),

		RemoteControl(1),

		@Deprecated
		RemoteControl_Limited(2),

		@Deprecated
		RemoteControl_Full(3),

		@Deprecated
		Presentation(4),

		Filetransfer(5),

		VPN(6),

		SessionPlayer(7),

		Incoming_Presentation(8),

		Meeting(9),

		RemoteSupport(10),;

		/**
		 * Sized 11 for values 0..10; a new constant with a larger value would break the static
		 * initializer.
		 */
		private static final SessionType[] BY_VALUE = new SessionType[11];

		private final int value;

		static {
			for (SessionType t : SessionType.values()) {
				BY_VALUE[t.getValue()] = t;
			}
		}

		SessionType(int value) {
			this.value = value;
		}

		public final int getValue() {
			return value;
		}

	}

}
