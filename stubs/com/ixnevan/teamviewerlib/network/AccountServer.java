package com.ixnevan.teamviewerlib.network;

import com.ixnevan.sdk.screensharing.internal.BuddyCommand;
import com.ixnevan.sdk.screensharing.internal.CommandCode;
import com.ixnevan.sdk.screensharing.internal.ConnectionTypes;
import com.ixnevan.sdk.screensharing.internal.HelperFuncs;
import com.ixnevan.sdk.screensharing.internal.PacketField;
import com.ixnevan.teamviewerlib.bcommands.BCommand;
import com.ixnevan.teamviewerlib.crypto.NativeCryptoInterface;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the vendor's account and master servers, which the native core's network layer talks
 * to. ShadowNetwork hands it the buddy commands of the keep-alive connection (onCommand) and the
 * connect requests (connect*); it answers as those servers do, in memory:
 * <ul>
 * <li>Accounts (addAccount) keep only an SRP verifier of their password, made as the client proves
 * it: verifier(salt, accountId, password). AccountLogin step Challenge (the client's A) is answered
 * with B and the salt, step ChallengeResponse with Finished and the partner list (addBuddy) when the
 * client's proof matches, else with an error.</li>
 * <li>Partners (addPartner) are the ids, support session ids, file transfer keys and meeting codes
 * the master can route to; a routed connect names the partner by the number in the id dialled,
 * unknown ones are refused with the master's texts.</li>
 * <li>It grants no licence: login answers carry no licence features, connects give no session or
 * connection limits, a partner that takes licensed clients only is refused ("InvalidLicense"), and
 * every other account command (licence activation and the rest) is refused.</li>
 * </ul>
 */
public final class AccountServer {
    private static final byte STEP_CHALLENGE = 1;
    private static final byte STEP_CHALLENGE_RESPONSE = 2;
    private static final byte STEP_FINISHED = 4;
    private static final int STATUS_ERROR = 1;

    private static final class Account {
        String login;
        int id;
        byte[] salt;
        byte[] verifier;
        byte[] expectedProof;
        int sessionId;
        final Map<Integer, String> groups = new HashMap<>();
        final List<Object[]> buddies = new ArrayList<>();
    }

    private static final Map<String, Account> accounts = new HashMap<>();
    private static final Map<String, Boolean> partners = new HashMap<>();
    private static int lastSessionId;

    private AccountServer() {
    }

    public static synchronized void addAccount(String login, int accountId, String password) {
        NativeCryptoInterface crypto = new NativeCryptoInterface();
        crypto.initialize();
        Account account = new Account();
        account.login = login;
        account.id = accountId;
        account.salt = crypto.createSalt();
        account.verifier = crypto.createPasswordVerifier(account.salt, String.valueOf(accountId),
                HelperFuncs.normalizeUtf8(password));
        crypto.shutdown();
        accounts.put(login, account);
    }

    public static synchronized void addBuddy(String login, int groupId, String groupName, int buddyId, String alias) {
        Account account = accounts.get(login);
        account.groups.put(groupId, groupName);
        account.buddies.add(new Object[] {groupId, buddyId, alias});
    }

    /** A partner the master routes to; licensedOnly: it takes connections from licensed clients only. */
    public static synchronized void addPartner(String id, boolean licensedOnly) {
        partners.put(id, licensedOnly);
    }

    /** A buddy command sent over the keep-alive connection; returns the server's answers. */
    public static synchronized List<BCommand> onCommand(BCommand command) {
        BuddyCommand request = new BuddyCommand(command);
        int number = request.getIntField(PacketField.CommandNumber).value;
        List<BCommand> answers = new ArrayList<>();
        switch (request.getCommandCode()) {
            case AccountLogin:
                answers.add(login(request, number));
                break;
            case AccountLogout:
                answers.add(answer(CommandCode.AccountResponse, number, 0));
                break;
            case ListInstantSupports:
                // The accounts here have no open instant support sessions.
                BuddyCommand list = answer(CommandCode.ListInstantSupportsResponse, number, 0);
                list.put(CommandCode.ListResponseField.ListInstantSupportsResponse_ElementsLeft, 0);
                answers.add(list);
                break;
            default:
                answers.add(answer(CommandCode.AccountResponse, number, STATUS_ERROR));
                break;
        }
        return answers;
    }

    private static BuddyCommand login(BuddyCommand request, int number) {
        byte step = request.getByteField(CommandCode.MessageField.LoginStep).value;
        if (step == STEP_CHALLENGE) {
            Account account = accounts.get(request.getStringField(CommandCode.MessageField.Login).payload);
            byte[] clientValue = request.getBytesField(CommandCode.MessageField.LoginChallenge).payload;
            // No tokens are issued to the accounts here, so a token login is refused like a wrong login.
            if (account == null || clientValue == null || request.getIntField(CommandCode.MessageField.TokenID).isPresent()) {
                return answer(CommandCode.AccountLoginResponse, number, STATUS_ERROR);
            }
            NativeCryptoInterface crypto = new NativeCryptoInterface();
            byte[] proof = new byte[32];
            byte[] challenge = crypto.createChallengeAndSecret(clientValue, account.verifier, new byte[256], proof);
            if (challenge == null) {
                return answer(CommandCode.AccountLoginResponse, number, STATUS_ERROR);
            }
            account.expectedProof = proof;
            account.sessionId = ++lastSessionId;
            BuddyCommand response = answer(CommandCode.AccountLoginResponse, number, 0);
            response.put(CommandCode.MessageField.LoginStep, STEP_CHALLENGE);
            response.put(CommandCode.MessageField.LoginChallenge, challenge);
            response.put(CommandCode.MessageField.Salt, account.salt);
            response.put(CommandCode.MessageField.AccountID, account.id);
            response.put(CommandCode.MessageField.SessionID, account.sessionId);
            return response;
        }
        if (step == STEP_CHALLENGE_RESPONSE) {
            int accountId = request.getIntField(CommandCode.MessageField.AccountID).value;
            byte[] proof = request.getBytesField(CommandCode.MessageField.SessionSecret).payload;
            for (Account account : accounts.values()) {
                if (account.id == accountId && account.expectedProof != null
                        && request.getIntField(CommandCode.MessageField.SessionID).value == account.sessionId) {
                    boolean proven = Arrays.equals(account.expectedProof, proof);
                    account.expectedProof = null;
                    if (!proven) {
                        break;
                    }
                    BuddyCommand response = answer(CommandCode.AccountLoginResponse, number, 0);
                    response.put(CommandCode.MessageField.LoginStep, STEP_FINISHED);
                    response.put(CommandCode.MessageField.AccountID, account.id);
                    response.put(CommandCode.MessageField.SessionID, account.sessionId);
                    response.put(CommandCode.MessageField.Login, account.login);
                    response.put(CommandCode.MessageField.UpdateBuddyList, buddyList(account));
                    return response;
                }
            }
        }
        return answer(CommandCode.AccountLoginResponse, number, STATUS_ERROR);
    }

    /** The tagged list: per record a field code, then [int32 length][value]; Group and Buddy start records. */
    private static byte[] buddyList(Account account) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Map.Entry<Integer, String> group : account.groups.entrySet()) {
            out.write(CommandCode.MessageField.Group.readByte());
            field(out, CommandCode.MessageField.GroupID, HelperFuncs.intToBytes(group.getKey()));
            field(out, CommandCode.MessageField.GroupName, group.getValue().getBytes(StandardCharsets.UTF_16LE));
        }
        for (Object[] buddy : account.buddies) {
            out.write(CommandCode.MessageField.Buddy.readByte());
            field(out, CommandCode.MessageField.GroupID, HelperFuncs.intToBytes((Integer) buddy[0]));
            field(out, CommandCode.MessageField.BuddyID, HelperFuncs.intToBytes((Integer) buddy[1]));
            field(out, CommandCode.MessageField.Alias, ((String) buddy[2]).getBytes(StandardCharsets.UTF_16LE));
        }
        return out.toByteArray();
    }

    private static void field(ByteArrayOutputStream out, CommandCode.MessageField key, byte[] value) {
        out.write(key.readByte());
        out.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value.length).array(), 0, 4);
        out.write(value, 0, value.length);
    }

    private static BuddyCommand answer(CommandCode code, int number, int status) {
        BuddyCommand answer = new BuddyCommand(code);
        answer.put(CommandCode.MessageField.ResponseToCommandNr, number);
        answer.put(CommandCode.MessageField.Status, status);
        if (status != 0) {
            answer.put(CommandCode.MessageField.MessageNumber, status);
        }
        return answer;
    }

    public static ConnectionParam connectRemoteControl(String token, String serverAddress, int sessionId) {
        return connect(token, "IdNotFound", ConnectionTypes.SessionType.RemoteControl);
    }

    public static ConnectionParam connectInstantSupport(String supportSessionId, int sessionId, String userName, String password) {
        return connect(supportSessionId, "UnknownSupportSessionID", ConnectionTypes.SessionType.RemoteControl);
    }

    public static ConnectionParam connectFiletransfer(String accessKey, int sessionId) {
        return connect(accessKey, "IdNotFound", ConnectionTypes.SessionType.Filetransfer);
    }

    public static ConnectionParam connectMeeting(String accessCode, int sessionId, String partnerId, String partnerName, int groupId, int timeout, int flags) {
        return connect(accessCode, "MeetingIdNotFound", ConnectionTypes.SessionType.Meeting);
    }

    private static synchronized ConnectionParam connect(String id, String notFound, ConnectionTypes.SessionType type) {
        ConnectionParam result = new ConnectionParam();
        Boolean licensedOnly = partners.get(id);
        if (licensedOnly == null) {
            result.status = notFound;
        } else if (licensedOnly) {
            result.status = "InvalidLicense";
        } else {
            result.status = "Success";
            result.partnerId = id;
            result.id = Integer.parseInt(id.replaceAll("\\D", ""));
            result.host = id;
            result.accessCode = id;
            result.protocol = type;
        }
        return result;
    }
}
