package com.ixnevan.sdk.screensharing.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Looper;

import com.ixnevan.sdk.screensharing.R;
import com.ixnevan.teamviewerlib.crypto.NativeCryptoInterface;
import com.ixnevan.teamviewerlib.event.EventHub;
import com.ixnevan.teamviewerlib.network.AccountServer;
import com.ixnevan.teamviewerlib.network.ShadowPseudoSocketAdapter;
import com.ixnevan.teamviewerlib.settings.Settings;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

/**
 * Outgoing connections (remote control, instant support, file transfer, meeting) go through the
 * master to the partner, whose login then runs over the session's channel; the master's licence
 * refusal is shown to the user.
 */
@RunWith(RobolectricTestRunner.class)
public class OutgoingConnectionTest {
    /**
     * Connection states in arrival order. awaitEvent discards earlier states until the expected
     * one arrives.
     */
    private final LinkedBlockingQueue<EnumValue.EnumValueType> events = new LinkedBlockingQueue<>();

    @Test
    public void connectionTypesReachTheirPartnerAndLicenceRefusalIsShown() throws Exception {
        Activity activity = TokenRefusedStart.createSession();
        // Every state update's EP_SESSION_CONNECTION_STATE is queued. The listener stays
        // registered for the rest of the test.
        EventHub.getInstance().addListener(new EventListener2() {
            @Override public void onEvent(EventHub.EventType type, EventProperties data) {
                events.add(data.getEnumValue(EventParam.EP_SESSION_CONNECTION_STATE));
            }
        }, EventHub.EventType.EVENT_SESSION_CONNECTION_STATE_UPDATE);

        // false marks these partners as accepting unlicensed clients, unlike the licensed-only
        // partner registered below with true.
        AccountServer.addPartner("123456789", false);
        AccountServer.addPartner("s12-345-678", false);
        AccountServer.addPartner("ft-2468", false);
        AccountServer.addPartner("m77-777-777", false);
        // No session is made for an outgoing remote control: once the partner lets the SDK in, the
        // connection ends, and the next connections are not refused.
        introduces(81, new SessionRequest("123456789", "pw", "", 5938, false), ConnectionTypes.SessionType.RemoteControl);
        letsIn(81);
        PartnerChannel.awaitEvent(events, ConnectionEvent.ConnectionEventType.ACTION_SESSION_ENDED);
        // Lets main-thread work queued by the ending run before the next connect starts.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        connectsTo(82, new InstantSupportRequest("s12-345-678", "anna", "pw", "4711"), ConnectionTypes.SessionType.RemoteControl);
        DialogState fileTransfer = new DialogState("ft-2468", "pw");
        fileTransfer.priority = 1;
        introduces(83, fileTransfer, ConnectionTypes.SessionType.Filetransfer);
        fileTransferRunsAndIsRecorded(83);
        FrameData meeting = new FrameData("m77-777-777", "pw");
        meeting.timestamp = 1L;
        connectsTo(84, meeting, ConnectionTypes.SessionType.Meeting);

        // A partner that takes licensed clients only: the master refuses this client.
        AccountServer.addPartner("987654321", true);
        // This connect is started directly instead of through introduces(), which would wait for a
        // session controller to start.
        SessionManager.getInstance().createSession(new SessionRequest("987654321", "pw", "", 5938, false), 85);
        PartnerChannel.awaitEvent(events, ConnectionEvent.ConnectionEventType.ERROR_MASTER_RESPONSE);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        // The toast is shown on the main thread, so the looper is idled before the toast text is
        // read.
        assertEquals(activity.getString(R.string.tv_IDS_STATUS_MSG_NOROUTE_InvalidLicense), ShadowToast.getTextOfLatestToast());
        assertFalse(SessionManager.getInstance().hasSessionController());
    }

    /** The partner negotiates and introduces itself, then leaves. */
    private void connectsTo(int sessionId, ConnectionInfo request, ConnectionTypes.SessionType type) throws InterruptedException {
        introduces(sessionId, request, type);
        // The partner leaves; the controller closes.
        ShadowPseudoSocketAdapter.closeChannel(sessionId);
        // A partner that closes before any login is reported as ERROR_AUTHENTICATION, not as a
        // session end.
        PartnerChannel.awaitEvent(events, ConnectionEvent.ConnectionEventType.ERROR_AUTHENTICATION);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The partner asks for SRP with the session's password and lets the SDK in; the file transfer
     * session answers the partner's info, and when the partner leaves the connection is written to
     * the history.
     */
    private void fileTransferRunsAndIsRecorded(int sessionId) throws Exception {
        letsIn(sessionId);
        PartnerChannel.awaitEvent(events, ConnectionEvent.ConnectionEventType.SUCCESS_AUTHENTICATION);
        assertTrue(SessionManager.getCurrentSession() instanceof SessionFileTransfer);
        // A second connect while this one runs is refused and leaves it running.
        SessionManager.getInstance().createSession(new SessionRequest("123456789", "pw", "", 5938, false), 90);
        PartnerChannel.awaitEvent(events, ConnectionEvent.ConnectionEventType.ERROR_CONNECT_PENDING);
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        StreamCommand info = new StreamCommand(CommandContext.TVCmdInfo);
        info.put(CommandContext.ClientCapabilityField.Version, "15.0");
        ShadowPseudoSocketAdapter.partnerSend(sessionId, info);
        // nextOf skips other commands sent after login. The answer must carry the SDK's own
        // version from Settings, not the partner's "15.0".
        assertEquals(Settings.getInstance().getVersion(), PartnerChannel.nextOf(sessionId, CommandContext.TVCmdInfo)
                .getStringField(CommandContext.ClientCapabilityField.Version).payload);

        ShadowPseudoSocketAdapter.closeChannel(sessionId);
        PartnerChannel.awaitEvent(events, ConnectionEvent.ConnectionEventType.ACTION_SESSION_ENDED);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        // Only the first line of connection.txt is read. That means the earlier remote-control
        // connection must not have left a line there.
        BufferedReader history = new BufferedReader(new InputStreamReader(ContextHelper.getContext().openFileInput("connection.txt")));
        String line = history.readLine();
        history.close();
        // The partner is named by the id the master gave.
        assertTrue(line, line.matches("2468 +\\S+ \\S+ +\\S+ \\S+ +2468 +FileTransfer +\\{.*\\}"));
    }

    /** The partner asks for SRP with the session's password, checks the SDK's proof and lets it in. */
    private void letsIn(int sessionId) throws Exception {
        StreamCommand startSrp = new StreamCommand(CommandContext.TVCmdAuthenticate);
        startSrp.put(CommandContext.AuthenticationField.StartSRPAuth, true);
        // This identifier must match the one used to build the verifier below, or the proof cannot
        // be checked.
        startSrp.put(CommandContext.AuthenticationField.StartSRPAuth_Identifier, "ident-83");
        ShadowPseudoSocketAdapter.partnerSend(sessionId, startSrp);
        NativeCryptoInterface crypto = new NativeCryptoInterface();
        crypto.initialize();
        byte[] salt = crypto.createSalt();
        // The partner's half of SRP, built from a fresh salt, the identifier and "pw", the
        // password every request in this test carries.
        SrpServerAuthenticator partner = new SrpServerAuthenticator(crypto.createPasswordVerifier(salt, "ident-83", "pw"), salt);
        // Two rounds follow. The partner answers the SDK's first authenticate command, then checks
        // its second, which must leave the exchange Done.
        ShadowPseudoSocketAdapter.partnerSend(sessionId, partner.nextStep(PartnerChannel.next(sessionId, CommandContext.TVCmdAuthenticate)).getCommand());
        assertEquals(PendingCommand.CommandStatus.Done, partner.nextStep(PartnerChannel.next(sessionId, CommandContext.TVCmdAuthenticate)).getState());
        StreamCommand authenticated = new StreamCommand(CommandContext.TVCmdAuthenticate);
        authenticated.put(CommandContext.AuthenticationField.Authenticated, 1);
        // Authenticated is sent only after the proof has been checked.
        ShadowPseudoSocketAdapter.partnerSend(sessionId, authenticated);
    }

    /** The partner negotiates and introduces itself; the SDK answers with its connection type. */
    private void introduces(int sessionId, ConnectionInfo request, ConnectionTypes.SessionType type) throws InterruptedException {
        SessionManager.getInstance().createSession(request, sessionId);
        // The partner sends nothing until the controller start has been seen.
        PartnerChannel.awaitEvent(events, ConnectionEvent.ConnectionEventType.ACTION_START_SESSIONCONTROLLER);

        StreamCommand version = new StreamCommand(CommandContext.TVCmdNegotiateVersion);
        // The version line as sent on the channel, ending with CRLF.
        version.put(CommandContext.DataField.Data, HelperFuncs.encodeAscii("TV 015.000\r\n"));
        ShadowPseudoSocketAdapter.partnerSend(sessionId, version);
        // The SDK's own version reply is consumed but not checked.
        PartnerChannel.next(sessionId, CommandContext.TVCmdNegotiateVersion);
        ShadowPseudoSocketAdapter.partnerSend(sessionId, new StreamCommand(CommandContext.TVCmdInfoBeforeAuthentication));
        StreamCommand info = PartnerChannel.next(sessionId, CommandContext.TVCmdInfoBeforeAuthentication);
        assertEquals(type.getValue(), info.getIntField(CommandContext.SessionInfoField.ConnType).value);
        // The master granted no session limit, so the SDK claims none.
        assertFalse(info.getIntField(CommandContext.SessionInfoField.LicenseFeatures).isPresent());
    }
}
