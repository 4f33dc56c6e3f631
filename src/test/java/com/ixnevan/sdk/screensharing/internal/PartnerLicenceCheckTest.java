package com.ixnevan.sdk.screensharing.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.ixnevan.teamviewerlib.crypto.NativeCryptoInterface;
import com.ixnevan.teamviewerlib.event.EventHub;
import com.ixnevan.teamviewerlib.network.Network;
import com.ixnevan.teamviewerlib.network.ShadowPseudoSocketAdapter;

import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The incoming login (AuthenticationHandler over AbstractLoginHandler) lets a supporter on to
 * authentication only when its licence features carry the required bit (1 << 16).
 */
@RunWith(RobolectricTestRunner.class)
public class PartnerLicenceCheckTest {
    private static final String CODE = "123456789";

    private final LinkedBlockingQueue<EnumValue.EnumValueType> events = new LinkedBlockingQueue<>();

    private final LifecycleCallback screenSession = new LifecycleCallback() {
        // As ScreenSession does: the login reports the proven supporter to its listener.
        @Override public void onLoginCreated(CommandSink login) {
            login.onParticipantEvent(new ChangeListener() {
                @Override public void onSessionStart(CommandSink sink) {}
                @Override public void onSessionEnd(CommandSink sink) {}
            });
        }
        @Override public void onLoginFinished(CommandSink login) {}
        @Override public void onSessionCreated(SessionCallback session) {}
        @Override public void onSessionFinished(SessionCallback session) {}
    };

    @Test
    public void supporterNeedsTheLicenceBit() throws Exception {
        // The SDK initializes on createSession; the token check then refuses every token.
        TokenRefusedStart.createSession();

        EventHub.getInstance2().addListener(new EventListener2() {
            @Override public void onEvent(EventHub.EventType type, EventProperties data) {
                events.add(data.getEnumValue(EventParam.EP_SESSION_CONNECTION_STATE));
            }
        }, EventHub.EventType.EVENT_SESSION_CONNECTION_STATE_UPDATE);
        SessionManager.getInstance().addLifecycleCallback(screenSession);

        // Without the bit: the supporter is told, denied, and the session ends.
        connectAndIntroduce(71, 0);
        assertEquals(BaseLoginHandler.HandshakeError.LicenseRequired.getCode(),
                PartnerChannel.next(71, CommandContext.TVCmdShowMessage).getIntField(CommandContext.MessageField.MessageNumber).value);
        assertEquals(BaseLoginHandler.RejectionReason.LicenseRequired.getCode(),
                PartnerChannel.next(71, CommandContext.TVCmdAuthenticate).getIntField(CommandContext.AuthenticationField.IncomingDenied).value);
        PartnerChannel.awaitEvent(events, ConnectionEvent.ConnectionEventType.ERROR_LICENSE_MISSING);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowPseudoSocketAdapter.isChannelClosed(71));

        // With the bit: the supporter goes on to the SRP exchange and gets the server's challenge.
        connectAndIntroduce(72, 0x00010000);
        NativeCryptoInterface client = new NativeCryptoInterface();
        client.initialize();
        client.createSrp(CODE);
        StreamCommand clientData = new StreamCommand(CommandContext.TVCmdAuthenticate);
        clientData.put(CommandContext.AuthenticationField.SRP_ClientData, client.startLogin());
        ShadowPseudoSocketAdapter.partnerSend(72, clientData);
        assertNotNull(PartnerChannel.next(72, CommandContext.TVCmdAuthenticate)
                .getBytesField(CommandContext.AuthenticationField.SRP_ServerChallenge).payload);

        ShadowPseudoSocketAdapter.closeChannel(72);
        PartnerChannel.awaitEvent(events, ConnectionEvent.ConnectionEventType.ERROR_AUTHENTICATION);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        SessionManager.getInstance().removeLifecycleCallback(screenSession);
    }

    /** The core reports a supporter on the registered code; it negotiates and sends its info. */
    private void connectAndIntroduce(int sessionId, int licenceFeatures) throws InterruptedException {
        NativeCryptoInterface crypto = new NativeCryptoInterface();
        crypto.initialize();
        byte[] salt = crypto.createSalt();
        byte[] verifier = crypto.createPasswordVerifier(salt, CODE, CODE);
        ReflectionHelpers.callStaticMethod(Network.class, "onIncomingConnection",
                ClassParameter.from(int.class, sessionId), ClassParameter.from(String.class, CODE),
                ClassParameter.from(byte[].class, verifier), ClassParameter.from(byte[].class, salt));

        PartnerChannel.next(sessionId, CommandContext.TVCmdNegotiateVersion);
        StreamCommand version = new StreamCommand(CommandContext.TVCmdNegotiateVersion);
        version.put(CommandContext.DataField.Data, HelperFuncs.encodeAscii("TV 015.000\r\n"));
        ShadowPseudoSocketAdapter.partnerSend(sessionId, version);

        PartnerChannel.next(sessionId, CommandContext.TVCmdInfoBeforeAuthentication);
        StreamCommand info = new StreamCommand(CommandContext.TVCmdInfoBeforeAuthentication);
        info.put(CommandContext.SessionInfoField.RSFeatureFlags, 13L);
        info.put(CommandContext.SessionInfoField.ConnType, ConnectionTypes.SessionType.RemoteSupport.getValue());
        info.put(CommandContext.SessionInfoField.PreferredConnectionMode, ConnectionTypes.SessionType.RemoteSupport.getValue());
        info.put(CommandContext.SessionInfoField.LicenseFeatures, licenceFeatures);
        ShadowPseudoSocketAdapter.partnerSend(sessionId, info);
    }
}
