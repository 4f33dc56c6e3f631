/*
 * Abstract base for one buddy-list entry, holding public mutable fields for identity, rights,
 * state and key, plus an index and connection context fixed at construction. Subclasses supply the
 * session role through getTypeDescriptor and may override the group, online and blocked checks,
 * which return false here. getDisplayName picks the first usable name from several of these
 * fields.
 */
package com.ixnevan.sdk.screensharing.internal;

import java.util.UUID;

public abstract class BuddyItem {

    /**
     * Random identifier made once per instance and independent of id, so two items with the same
     * id still differ here.
     */
    private final String uuid = UUID.randomUUID().toString();

    public int flags = 0;

    public int rightsOutgoing = 0;

    public int rightsIncoming = 0;

    public boolean hasConnection = false;

    public int id = 0;

    public int groupId = -1;

    public String displayName = null;

    public String login = null;

    public String alias = null;

    public String email = null;

    public String note = "";

    public byte[] publicKey = null; // null if not initialized

    public boolean selected = false;


    public int onlineState = 0;

    public final int index;

    public final ConnectionInfo context;

    public ConnectionTypes.SessionType protocol;

    public ConnectionTypes.PlatformType accountType = ConnectionTypes.PlatformType.undefined;

    public abstract PacketType.SessionRole getTypeDescriptor();

    public BuddyItem(ConnectionTypes.SessionType protocol, ConnectionInfo context, int idx) {
        this.protocol = protocol;
        this.index = idx;
        this.context = context;
    }

    public final String getUuid() {
        return uuid;
    }

    /**
     * Falls back in order: alias, displayName, login if non-empty, then id as text. With alias and
     * displayName null, login "" and id 42, the result is "42". Only null triggers the fallback
     * for alias and displayName, so an empty alias is returned as is.
     */
    public String getDisplayName() {
        String nick = alias;
        if (nick == null) {
            nick = displayName;
            if (nick == null)
                if (login == null || login.length() <= 0) {
                    nick = String.valueOf(id);
                } else {
                    nick = login;
                }
        }
        return nick;
    }

    public boolean isGroup() {
        return false;
    }

    public boolean isOnline() {
        return false;
    }

    public boolean isSelected() {
        return selected;
    }

    public boolean isBlocked() {
        return false;
    }
}
