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
        state = ServerState.Step_Receive_ClientData;
        crypto = new NativeCryptoInterface();
        crypto.initialize();
        expectedSecret = new byte[32];
        this.verifier = verifier;
        this.salt = salt;

    }

    public void release() {
        crypto.shutdown();
        crypto = null;
    }

    public StepResult nextStep(BCommand responseCommand) {

        AuthCommand resultCommand = null;
        StepResult.StepState result = StepResult.StepState.CancelledOrError;

        byte[] bytes;

        switch (state) {
            case Step_Start:
                break;
            case Step_Receive_ClientData:
                // 1. Receive: Client data
                ByteData clientDataResponse = responseCommand.getParam(CommandContext.AuthenticationField.SRP_ClientData);
                if (clientDataResponse != ByteData.EMPTY) {
                    byte[] clientData = clientDataResponse.bytes;

                    byte[] serverChallenge = new byte[256];
                    // Start login: create server challenge and create secret
                    bytes = crypto.createChallengeAndSecret(clientData, verifier, serverChallenge, expectedSecret);

                    AuthCommand command = new AuthCommand(CommandContext.TVCmdAuthenticate);
                    command.addParam(CommandContext.AuthenticationField.SRP_ServerChallenge, bytes);
                    command.addParam(CommandContext.AuthenticationField.SRP_Salt, salt);

                    resultCommand = command;
                    state = ServerState.Step_Receive_VerifyClientSecret;
                    result = StepResult.StepState.InProgress;
                }

                break;
            case Step_Receive_VerifyClientSecret:
                // 2. Receive: Client secret, Verify secret
                ByteData clientSecretResponse = responseCommand.getParam(CommandContext.AuthenticationField.SRP_ClientSecret);
                if (clientSecretResponse != ByteData.EMPTY) {
                    if (Arrays.equals(clientSecretResponse.bytes, expectedSecret)) {
                        result = StepResult.StepState.Done;
                        state = ServerState.Step_Done;
                    } else {
                        Logging.error("SRPServerAuthentication", "Comparing secrets failed!");
                    }
                }
                break;
            case Step_Done:
                result = StepResult.StepState.Done;
                break;
            case Step_Error:
            default:
                //CancelledOrError
                break;
        }

        return new StepResult(result, resultCommand);
    }

    // Private members
    private NativeCryptoInterface crypto;
    private byte[] expectedSecret;
    private final byte[] verifier;
    private final byte[] salt;
    private ServerState state;
}
