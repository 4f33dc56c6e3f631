package com.ixnevan.sdk.screensharing.internal;

import static org.junit.Assert.assertEquals;

import com.ixnevan.teamviewerlib.crypto.NativeCryptoInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The SRP client (supporter side) against the SRP server (device side, verifier and salt of the code). */
@RunWith(RobolectricTestRunner.class)
public class SrpAuthenticationTest {

    /**
     * Runs the whole exchange in order: the client's opening data, the server's challenge, and the
     * client's proof. Only the server's final state is returned.
     */
    private static PendingCommand.CommandStatus authenticate(String secret, byte[] verifier, byte[] salt) {
        SrpClientAuthenticator client = new SrpClientAuthenticator(secret, "s12345678");
        SrpServerAuthenticator server = new SrpServerAuthenticator(verifier, salt);
        // null starts the client, because it sends first.
        PendingCommand clientData = client.nextStep(null);
        PendingCommand challenge = server.nextStep(clientData.getCommand());
        PendingCommand clientSecret = client.nextStep(challenge.getCommand());
        PendingCommand.CommandStatus result = server.nextStep(clientSecret.getCommand()).getState();
        client.release();
        server.release();
        return result;
    }

    @Test
    public void rightSecretIsAcceptedWrongOneRefused() {
        NativeCryptoInterface crypto = new NativeCryptoInterface();
        crypto.initialize();
        byte[] salt = crypto.createSalt();
        // The verifier is made from the same name the client uses, so only the secret decides the
        // outcome.
        byte[] verifier = crypto.createPasswordVerifier(salt, "s12345678", "12345678");
        // Shut down before authenticating; the authenticators use only the salt and verifier bytes
        // made here.
        crypto.shutdown();

        assertEquals(PendingCommand.CommandStatus.Done, authenticate("12345678", verifier, salt));
        assertEquals(PendingCommand.CommandStatus.CancelledOrError, authenticate("87654321", verifier, salt));
    }
}
