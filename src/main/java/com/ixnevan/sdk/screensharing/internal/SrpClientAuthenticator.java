/*
 * Drives the client side of an SRP login as a state machine, with one nextStep call for each
 * server message. The first call asks the native crypto for client data. The second turns the
 * server challenge, the salt and the password into a client secret, and later calls report Done.
 * Each call returns a PendingCommand holding a status and the command to send, or null when there
 * is none.
 */
package com.ixnevan.sdk.screensharing.internal;

import com.ixnevan.corelib.logging.Logging;
import com.ixnevan.teamviewerlib.bcommands.BCommand;
import com.ixnevan.teamviewerlib.crypto.NativeCryptoInterface;

class SrpClientAuthenticator {

    public enum ClientState {
        Start,
        Receive_ServerChallenge,
        CheckSuccess,

        Done,
        Error
    }

    private String userName;
    private String password;

    private NativeCryptoInterface crypto;

    private ClientState state;

    public SrpClientAuthenticator(String username, String password) {
        state = ClientState.Start;
        crypto = new NativeCryptoInterface();
        crypto.initialize();
        this.userName = username;
        this.password = password;
    }

    /**
     * A numeric password becomes its decimal text, so 1234 becomes "1234".
     */
    public SrpClientAuthenticator(String username, int password) {
        this(username, String.valueOf(password));
    }

    /**
     * After release crypto is null, so a further nextStep in Start or Receive_ServerChallenge, or
     * a second release, throws NullPointerException.
     */
    public void release() {
        crypto.shutdown();
        crypto = null;
    }

    public PendingCommand nextStep(BCommand response) {

        PendingCommand.CommandStatus result = PendingCommand.CommandStatus.CancelledOrError;

        //step 1 - create client data
        //step 2 - receive server challenge / salt
        //step 3 - create client secret

        StreamCommand resultCommand = null;

        switch (state) {
            case Start:
                // Create SRP client authenticator
                if (crypto.createSrp(HelperFuncs.normalizeUtf8(userName))) {
                    // Start login: calculate challenge
                    byte[] pChallenge = crypto.startLogin();
                    if (pChallenge != null) {
                        StreamCommand command = new StreamCommand(CommandContext.TVCmdAuthenticate);
                        command.put(CommandContext.AuthenticationField.SRP_ClientData, pChallenge);

                        resultCommand = command;
                        result = PendingCommand.CommandStatus.InProgress;
                    } else {
                        Logging.error("SRPClientAuthentication", "login: creating challenge failed.");
                        break;
                    }
                }
                // This line is reached when createSrp fails as well as when it succeeds, so a
                // failed creation still advances the state but returns CancelledOrError with no
                // command. A null challenge breaks out above and leaves the state at Start.
                state = ClientState.Receive_ServerChallenge;
                break;
            case Receive_ServerChallenge:
                byte[] salt;
                byte[] secret;

                // Parse response: determine server challenge password salt
                if (response instanceof StreamCommand) {
                    // A response that is not a StreamCommand, or a failed check below, leaves the
                    // state unchanged and returns CancelledOrError, so this step can run again
                    // with another response.
                    BytesField serverData = response.getBytesField(CommandContext.AuthenticationField.SRP_ServerChallenge);
                    // Here, a code above zero marks the field as present.
                    if (serverData.code > 0) {
                        byte[] serverChallenge = serverData.payload;
                        BytesField saltData = response.getBytesField(CommandContext.AuthenticationField.SRP_Salt);
                        if (saltData.code > 0) {
                            salt = saltData.payload;

                            // Finish login: parse challenge created from the server,
                            // calculate client secret and send to server
                            secret = crypto.finishLogin(serverChallenge, salt, password);
                            if (secret != null) {
                                StreamCommand command = new StreamCommand(CommandContext.TVCmdAuthenticate);
                                command.put(CommandContext.AuthenticationField.SRP_ClientSecret, secret);

                                resultCommand = command;
                                // The secret is only sent; the next call reports Done without
                                // reading any server reply.
                                state = ClientState.Done;
                                result = PendingCommand.CommandStatus.InProgress;
                            } else {
                                Logging.error("SRPClientAuthentication", "login: failed to create client secret.");
                            }
                        } else {
                            Logging.error("SRPClientAuthentication", "login: server salt is empty.");
                        }
                    } else {
                        Logging.error("SRPClientAuthentication", "login: server challenge is empty.");
                    }
                }
                break;
            case Done:
                result = PendingCommand.CommandStatus.Done;
                break;
            case Error:
            default:
                //CancelledOrError
                break;
        }

        return new PendingCommand(result, resultCommand);
    }
}
