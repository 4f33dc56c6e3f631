/*
 * Maps the wire integers for connection and presence states to enum constants through arrays
 * indexed by value. Unknown integers fall back to a default constant.
 */
package com.ixnevan.sdk.screensharing.internal;

public class StatusCodes
{
    public static enum ConnectionState
    {
        Unknown(0),
        LoggedOut(1),
        KeepAlive(2),
        WebBrowser(3),
        KeepAliveLost(4),
        AcceptIncoming(5),
        KeepAliveInactive(6);

        /**
         * The size is the highest value plus one. Adding a constant with a larger value needs both
         * this size and the bound in fromValue raised, or class loading fails.
         */
        private static final ConnectionState[] VALUES = new ConnectionState[6 + 1];
        static
        {
            for (ConnectionState state : values())
            {
                VALUES[state.getValue()] = state;
            }
        }

        int value;

        public int getValue()
        {
            return value;
        }

        ConnectionState(int val)
        {
            value = val;
        }

        public static ConnectionState fromValue(int val)
        {
            // Out-of-range input gives Unknown: fromValue(4) is KeepAliveLost, fromValue(7) is
            // Unknown.
            return (val <= 6) && (val >= 0) ? VALUES[val] : Unknown;
        }
    }

    enum PresenceState
    {
        AOS_Unknown(0),
        AOS_Online(1),
        AOS_Busy(2),
        AOS_Away(3),
        AOS_Invisible(4);

        private static final PresenceState[] VALUES = new PresenceState[4 + 1];
        static
        {
            for (PresenceState state : values())
            {
                VALUES[state.getValue()] = state;
            }
        }

        int value;

        public int getValue()
        {
            return value;
        }

        PresenceState(int val)
        {
            value = val;
        }

        public static PresenceState fromValue(int val)
        {
            // As for ConnectionState: fromValue(3) is AOS_Away, while -1 or 5 gives AOS_Unknown.
            return (val <= 4) && (val >= 0) ? VALUES[val] : AOS_Unknown;
        }
    }
}
