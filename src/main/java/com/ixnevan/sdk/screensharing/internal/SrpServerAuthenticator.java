/*
 * Runs the server side of an SRP login from a stored verifier and salt, with one nextStep call for
 * each client message. When client data arrives, it has the native crypto produce a challenge and
 * fill the expected secret, then sends the challenge with the salt. When the client secret
 * arrives, it compares the two byte for byte and reports Done on a match.
 */
package com.ixnevan.sdk.screensharing.internal;

import com.ixnevan.corelib.logging.Logging;
import com.ixnevan.teamviewerlib.bcommands.BCommand;
import com.ixnevan.teamviewerlib.crypto.NativeCryptoInterface;

import java.util.Arrays;

class SrpServerAuthenticator {

    public enum ServerState {
        Step_Start,
        Step_Receive_ClientData,
        Step_Receive_VerifyClientSecret,
        Step_Done,
        Step_Error
    }

    public SrpServerAuthenticator(byte[] verifier, byte[] salt) {
        // The state starts at Step_Receive_ClientData, so Step_Start is never reached.
        state = ServerState.Step_Receive_ClientData;
        crypto = new NativeCryptoInterface();
        crypto.initialize();
        // This 32-byte buffer is passed to createChallengeAndSecret and later compared whole, so a
        // client secret of any other length fails Arrays.equals.
        expectedSecret = new byte[32];
        this.verifier = verifier;
        this.salt = salt;

    }

    public void release() {
        crypto.shutdown();
        crypto = null;
    }

    public PendingCommand nextStep(BCommand responseCommand) {

        StreamCommand resultCommand = null;
        PendingCommand.CommandStatus result = PendingCommand.CommandStatus.CancelledOrError;

        byte[] bytes;

        switch (state) {
            case Step_Start:
                break;
            case Step_Receive_ClientData:
                // 1. Receive: Client data
                BytesField clientDataResponse = responseCommand.getBytesField(CommandContext.AuthenticationField.SRP_ClientData);
                // A missing field is detected by reference comparison with BytesField.EMPTY; the
                // state then stays put and CancelledOrError is returned with no command. A null
                // responseCommand throws NullPointerException.
                if (clientDataResponse != BytesField.EMPTY) {
                    byte[] clientData = clientDataResponse.payload;

                    byte[] serverChallenge = new byte[256];
                    // Start login: create server challenge and create secret
                    bytes = crypto.createChallengeAndSecret(clientData, verifier, serverChallenge, expectedSecret);
                    if (bytes == null) {
                        Logging.error("SRPServerAuthentication", "Creating challenge failed!");
                        // Step_Error is final: every later call returns CancelledOrError.
                        state = ServerState.Step_Error;
                        break;
                    }

                    StreamCommand command = new StreamCommand(CommandContext.TVCmdAuthenticate);
                    command.put(CommandContext.AuthenticationField.SRP_ServerChallenge, bytes);
                    command.put(CommandContext.AuthenticationField.SRP_Salt, salt);

                    resultCommand = command;
                    state = ServerState.Step_Receive_VerifyClientSecret;
                    result = PendingCommand.CommandStatus.InProgress;
                }

                break;
            case Step_Receive_VerifyClientSecret:
                // 2. Receive: Client secret, Verify secret
                BytesField clientSecretResponse = responseCommand.getBytesField(CommandContext.AuthenticationField.SRP_ClientSecret);
                if (clientSecretResponse != BytesField.EMPTY) {
                    // A mismatch is logged but leaves the state unchanged, so another client
                    // secret can still be checked.
                    if (Arrays.equals(clientSecretResponse.payload, expectedSecret)) {
                        result = PendingCommand.CommandStatus.Done;
                        state = ServerState.Step_Done;
                    } else {
                        Logging.error("SRPServerAuthentication", "Comparing secrets failed!");
                    }
                }
                break;
            case Step_Done:
                // Repeat calls after success keep reporting Done.
                result = PendingCommand.CommandStatus.Done;
                break;
            case Step_Error:
            default:
                //CancelledOrError
                break;
        }

        return new PendingCommand(result, resultCommand);
    }

    // Private members
    private NativeCryptoInterface crypto;
    private byte[] expectedSecret;
    private final byte[] verifier;
    private final byte[] salt;
    private ServerState state;
}
