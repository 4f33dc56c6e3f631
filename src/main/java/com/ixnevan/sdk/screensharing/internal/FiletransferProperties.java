/*
 * Describes a file transfer session as a buddy item, filled from a ConnectionParam. It always
 * reports itself as a group with the FileTransfer_Active role.
 */
package com.ixnevan.sdk.screensharing.internal;

import com.ixnevan.corelib.logging.Logging;
import com.ixnevan.teamviewerlib.network.ConnectionParam;

public class FiletransferProperties extends BuddyItem {

    /**
     * Set to true only when the constructor received a non-null ConnectionParam.
     */
    private boolean hasConnectionParam = false;

    public int progressCurrent = 0;
    public int progressTotal = 0;

    public String partnerId;
    public String partnerName;

    public FiletransferProperties(ConnectionParam param, DialogState state, int flags) {
        super(ConnectionTypes.SessionType.Filetransfer, state, flags);

        // Set whether or not param is present, so even a null param leaves a display name.
        this.email = HelperFuncs.getDeviceName();

        if (param != null) {
            this.partnerId = param.partnerId;
            this.publicKey = param.publicKey;
            this.partnerName = param.partnerName;
            this.onlineState = param.onlineState;
            this.protocol = param.protocol;
            this.rightsOutgoing = param.rightsOutgoing;
            this.rightsIncoming = param.rightsIncoming;
            this.hasConnection = param.hasConnection;
            this.id = param.id;
            this.note = param.note;

            // A non-zero dialog priority marks the item as preselected.
            if (state.priority != 0) {
                selected = true;
            }

            hasConnectionParam = true;
        } else {
            // With a null param, the partner fields keep their defaults (null or 0) and
            // hasConnectionParam stays false.
            Logging.error("FiletransferProperties", " cp is null");
        }
    }

    @Override
    public boolean isGroup() {
        return true;
    }

    @Override
    public PacketType.SessionRole getTypeDescriptor() {
        return PacketType.SessionRole.FileTransfer_Active;
    }
}
