/*
 * Describes the remote-control target of a session as a BuddyItem, filled from a ConnectionParam.
 * Its state methods derive from its own fields: isGroup is true without a password, isOnline is
 * true unless selected, and isBlocked follows hasPassword.
 */
package com.ixnevan.sdk.screensharing.internal;

import com.ixnevan.corelib.logging.Logging;
import com.ixnevan.teamviewerlib.network.ConnectionParam;

public class RemoteControlProperties extends BuddyItem {
    public String host;
    public int width = 0;
    public int height = 0;
    public boolean hasPassword = false;
    public String token;
    public SessionParams sessionParams;
    private boolean paramsLoaded = false;

    @Override
    public boolean isGroup() {
        return !this.hasPassword;
    }

    @Override
    public boolean isOnline() {
        return !this.selected;
    }

    @Override
    public boolean isBlocked() {
        return this.hasPassword;
    }

    @Override
    public PacketType.SessionRole getTypeDescriptor() {
        return PacketType.SessionRole.RemoteControl_Active;
    }

    public RemoteControlProperties(ConnectionParam cp, SessionRequest co, int accountId) {
        super(ConnectionTypes.SessionType.RemoteControl, co, accountId);
        this.email = HelperFuncs.getDeviceName();
        // With a null ConnectionParam, only the device name is set and paramsLoaded stays false.
        if (cp != null) {
            this.host = cp.host;
            this.publicKey = cp.publicKey;
            this.token = cp.password;
            this.onlineState = cp.onlineState;
            this.sessionParams = cp.sessionParams;
            this.flags = cp.flags;
            this.rightsOutgoing = cp.rightsOutgoing;
            this.rightsIncoming = cp.rightsIncoming;
            this.hasConnection = cp.hasConnection;
            this.id = cp.id;
            this.note = cp.note;
            // Besides marking this item, copies the password into the caller's SessionRequest, so
            // the request changes as a side effect.
            if (cp.hasPassword) {
                co.password = cp.password;
                this.hasPassword = true;
            }

            // Selection, and so isOnline returning false, depends on the request asking to select
            // on open.
            if (co.selectOnOpen) {
                this.selected = true;
            }

            this.paramsLoaded = true;
        } else {
            Logging.error("PropertiesRemoteControl", " cp is null");
        }

    }
}
