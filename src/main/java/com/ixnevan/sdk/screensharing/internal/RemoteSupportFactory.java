/*
 * Picks a session handler from the buddy's protocol: RemoteSupport gets an incoming remote support
 * session, Filetransfer a file transfer session, anything else null.
 */
package com.ixnevan.sdk.screensharing.internal;

public class RemoteSupportFactory implements SessionFactoryRegistry.SessionFactory {
    @Override
    public SessionCallback create(BuddyItem buddyItem, SessionController controller) {
        if (buddyItem.protocol == ConnectionTypes.SessionType.RemoteSupport) {
            return new IncomingRemoteSupportSession(controller);
        }
        if (buddyItem.protocol == ConnectionTypes.SessionType.Filetransfer) {
            return new SessionFileTransfer(controller);
        }
        return  null;
    }
}
