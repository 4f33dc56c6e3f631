package com.ixnevan.sdk.screensharing.internal;

import static org.junit.Assert.assertEquals;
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
 * The incoming login (AuthenticationHandler over AbstractLoginHandler) refuses a supporter whose
 * licence features lack the required bit (1 << 16).
 */
@RunWith(RobolectricTestRunner.class)
public class PartnerLicenceCheckTest {
    /**
     * CODE serves as both the SRP identifier and the password for the incoming verifier.
     */
    private static final String CODE = "123456789";

    private final LinkedBlockingQueue<EnumValue.EnumValueType> events = new LinkedBlockingQueue<>();

    @Test
    public void supporterWithoutTheLicenceBitIsRefused() throws Exception {
        // The SDK initializes on createSession; the token check then refuses every token.
        TokenRefusedStart.createSession();

        // Queues each connection state so awaitEvent can skip ahead to the one expected.
        EventHub.getInstance().addListener(new EventListener2() {
            @Override public void onEvent(EventHub.EventType type, EventProperties data) {
                events.add(data.getEnumValue(EventParam.EP_SESSION_CONNECTION_STATE));
            }
        }, EventHub.EventType.EVENT_SESSION_CONNECTION_STATE_UPDATE);

        // The supporter is told, denied, and the session ends.
        connectAndIntroduce(71);
        // Order matters: the licence message must come before the authenticate denial, because
        // each is read as the very next command.
        assertEquals(BaseLoginHandler.HandshakeError.LicenseRequired.getCode(),
                PartnerChannel.next(71, CommandContext.TVCmdShowMessage).getIntField(CommandContext.MessageField.MessageNumber).value);
        assertEquals(BaseLoginHandler.RejectionReason.LicenseRequired.getCode(),
                PartnerChannel.next(71, CommandContext.TVCmdAuthenticate).getIntField(CommandContext.AuthenticationField.IncomingDenied).value);
        PartnerChannel.awaitEvent(events, ConnectionEvent.ConnectionEventType.ERROR_LICENSE_MISSING);
        // Idling after the event lets main-thread work run, so the channel is closed when it is
        // checked.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowPseudoSocketAdapter.isChannelClosed(71));
    }

    /** The core reports a supporter on the registered code; it negotiates and sends its info, with no licence bits. */
    private void connectAndIntroduce(int sessionId) throws InterruptedException {
        NativeCryptoInterface crypto = new NativeCryptoInterface();
        crypto.initialize();
        byte[] salt = crypto.createSalt();
        byte[] verifier = crypto.createPasswordVerifier(salt, CODE, CODE);
        // Reached by reflection using its exact parameter types. A change to that signature fails
        // only at run time.
        ReflectionHelpers.callStaticMethod(Network.class, "onIncomingConnection",
                ClassParameter.from(int.class, sessionId), ClassParameter.from(String.class, CODE),
                ClassParameter.from(byte[].class, verifier), ClassParameter.from(byte[].class, salt));

        // On an incoming connection the SDK negotiates first, so its command is read before the
        // partner replies. The outgoing test does it the other way round.
        PartnerChannel.next(sessionId, CommandContext.TVCmdNegotiateVersion);
        StreamCommand version = new StreamCommand(CommandContext.TVCmdNegotiateVersion);
        version.put(CommandContext.DataField.Data, HelperFuncs.encodeAscii("TV 015.000\r\n"));
        ShadowPseudoSocketAdapter.partnerSend(sessionId, version);

        PartnerChannel.next(sessionId, CommandContext.TVCmdInfoBeforeAuthentication);
        StreamCommand info = new StreamCommand(CommandContext.TVCmdInfoBeforeAuthentication);
        info.put(CommandContext.SessionInfoField.RSFeatureFlags, 13L);
        info.put(CommandContext.SessionInfoField.ConnType, ConnectionTypes.SessionType.RemoteSupport.getValue());
        info.put(CommandContext.SessionInfoField.PreferredConnectionMode, ConnectionTypes.SessionType.RemoteSupport.getValue());
        // LicenseFeatures 0 lacks the required bit, and that is what triggers the refusal checked
        // above.
        info.put(CommandContext.SessionInfoField.LicenseFeatures, 0);
        ShadowPseudoSocketAdapter.partnerSend(sessionId, info);
    }
}
