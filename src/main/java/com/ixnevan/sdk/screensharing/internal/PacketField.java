package com.ixnevan.sdk.screensharing.internal;

/**
 * represents protocol level data fields
 */
public enum PacketField implements ByteReader {
    // generic levels
    /** No command exists. */
            CommandEmpty(0x00),

    /** Points to the command number within message. */
    CommandNumber(0xFF),

    /** Points to the class number within message. */
    CommandClass(0xFE),

    /** Used by the module for communication to another process. */
    InterProcessDestination(0xFD),

    /** Used by modules choosing a TeamViewer session. */
    TeamViewerSessionID(0xFC),

    /** Used by modules for queue prioritization. */
    Priority(0xFB),

    /** Sequence no of command that caused this (delivery notification). */
    ResponseToCommandNr(0xFA),

    /**
     * If order to encrypt specific command payload.
     */
    EncryptionLevel(0xF9),

    /**
     * Sender participant ID.
     * Meaning of this value depend on command.
     */
    SenderParticipantID(0xF8),

    /**
     * This field holds the target IDs for e.g. a Ping.
     */
    TargetParticipantID(0xF7),

    /**
     * Use to route streams.
     */
    StreamID(0xF6),

    /** TCP stream session. */
    KnownStream(0xF5),

    /** Flags from a stream command. Bitmask from StreamFlags. */
    StreamFlags(0xF4),

    /** Used by modules choosing a TeamViewer session. */
    InterProcessSource(0xF3),
    
    /** Windows Session ID for master process command filtering (Service to GUI). */
    WindowsSessionID(0xF2),

    /**
     * Field ids count down from 0xFF, with CommandEmpty at 0x00; new ids must not collide with
     * existing ones.
     */
    AcknowlegeDesired(0xF1), // byte: 0x00 acknow not required, 0x01: acknow required

    /**
     * Handles and forces proper default behaviour.
     */
    ForceDefaultBehaviour(0xF0); // byte: 0x00 no instruction, 0x01 find default behaviour

    private final byte value;

    private PacketField(int _value) {
        // Stored as a byte, so 0xFF reads back as -1 in Java; compare using the byte value or
        // after masking with 0xFF.
        value = (byte)_value;
    }

    /**
     * Retention mode for the packet that should be send synchronically.
     */
    public static enum RetentionMode {
        None(0x00),
        Always(0x01), // always overwrite older buffered packets with newer packets
        Session(0x02), // new packet with same sender Id and session overwrites older packets
        Master(0x03); // new packet with same sender Id and master overwrites older packets

        private final int value;

        private RetentionMode(final int _value) {
            value = _value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Unknown values fall back to None instead of failing.
         */
        public static RetentionMode fromValue(final int value) {
            for (RetentionMode retentionMode : RetentionMode.values()) {
                if (retentionMode.getValue() == value) {
                    return retentionMode;
                }
            }
            return RetentionMode.None;
        }
    }

    @Override
    public final byte readByte() {
        return value;
    }

}
