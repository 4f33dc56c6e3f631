package com.ixnevan.sdk.screensharing.internal;

/**
 * The constant numbers are wire values. They are contiguous from 0 to 22, and the BY_NUMBER lookup
 * depends on that.
 */
public enum CommandType
{
    CC_Undefined(0),
    ControlCommand(1),
    SessionCommand(2),
    BuddyCommand(3),
    TVCommand(4),
    ServerCommand(5),
    MeetingCommand(6),
    RouterCommand(7),
    MeetingAuthenticationCommand(8),
    CongestionControlCommand(9),
    MasterResponse(10),
    RouterControlCommand(11),
    RemoteSupport(12),
    WakeUpCommand(13),
    ManagedDeviceCommand(14),
    SecureNetworkCommand(15),
    StructuredData(16),
    StructuredDataInternal(17),
    RemoteManagementCommand(18),
    ProviderCommand(19),
    AsyncMessageCommand(20),
    InstantSupportCommand(21),
    ProviderNotificationCommand(22);

    private final byte number;

    static final int COUNT = values().length;
    /**
     * The array has COUNT + 1 slots, one more than needed for numbers 0 to COUNT-1. A new constant
     * with a number above COUNT would overflow it.
     */
    private final static CommandType[] BY_NUMBER = new CommandType[COUNT + 1];

    static
    {
        for (CommandType type : values())
        {
            BY_NUMBER[type.getNumber()] = type;
        }
    }

    private CommandType(int number)
    {
        this.number = ((byte) number);
    }

    public final byte getNumber()
    {
        return number;
    }

    public static CommandType fromNumber(byte number)
    {
        // The mask reads the byte as unsigned (0 to 255). Numbers from COUNT up map to CC_Undefined.
        // Index COUNT itself is in range but empty, so it maps to CC_Undefined too.
        int index = number & 0xFF;
        return index >= COUNT ? CC_Undefined : BY_NUMBER[index];
    }
}
