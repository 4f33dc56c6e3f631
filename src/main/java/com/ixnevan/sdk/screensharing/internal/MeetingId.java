/*
 * Holds a numeric meeting ID plus a new-meeting marker; equality and hash use only the ID.
 */
package com.ixnevan.sdk.screensharing.internal;

public class MeetingId
{

    private int id = 0;
    private boolean newMeeting = false;


    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof MeetingId)) { // intentionally not comparing newMeeting state...
            return false;
        }
        MeetingId otherID = (MeetingId)other;
        return otherID.id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }

    @Override
    public String toString()
    {
        if (newMeeting) {
            return "SPECIAL_ID_NEW_MEETING";
        }
        else {
            // Splits the ID into groups by thousands, so 123456789 gives M123-456-789. Groups are
            // not zero-padded, so 1002003 gives M1-2-3.
            return "M" +
                    id / 1000000 + "-" +
                    id % 1000000 / 1000 + "-" +
                    id % 1000;
        }
    }
}
