/*
 * Builds and decodes buddy-type commands on top of BCommand. The message type is kept as the
 * command's sub type and read back as a CommandCode. Outgoing commands come from the constructors,
 * and one of them also stamps the account, session and secret fields from SessionData. Incoming
 * bytes go through CommandDeserializer, which feeds them to a fresh CommandStreamParser that
 * creates instances through the private Factory.
 */
package com.ixnevan.sdk.screensharing.internal;

import com.ixnevan.corelib.logging.Logging;
import com.ixnevan.teamviewerlib.bcommands.BCommand;

import java.nio.ByteBuffer;
import java.util.Map;

@SuppressWarnings("deprecation")
public class BuddyCommand extends BCommand {
    private static final Factory FACTORY = new Factory();
    public static final CommandDeserializer DESERIALIZER = new CommandDeserializer();

    /**
     * Built on the handle of the given command instead of from a command type and message code.
     */
    public BuddyCommand(BCommand command)
    {
        super(command.getHandle());
    }
    
    public BuddyCommand(CommandCode messageType) {
        super(CommandType.BuddyCommand, messageType.getCode());
    }

    public BuddyCommand(CommandCode messageType, SessionData sessionData) {
        super(CommandType.BuddyCommand, messageType.getCode());
        this.put(CommandCode.MessageField.AccountID, sessionData.accountId);
        this.put(CommandCode.MessageField.SessionID, sessionData.sessionId);
        // Without a secret the command is still built, carrying only the account and session ids,
        // and the gap is logged.
        if (sessionData.secret != null) {
            this.put(CommandCode.MessageField.SessionSecret, sessionData.secret);
        } else {
            Logging.error("BuddyCommand", "SessionSecret is null");
        }
    }

    public BuddyCommand(byte messageTypeByte) {
        super(CommandType.BuddyCommand, messageTypeByte);
    }

    @Deprecated
    public BuddyCommand(byte messageTypeByte, Map<Byte, byte[]> fields) {
        super(CommandType.BuddyCommand, messageTypeByte);
        // Each map entry becomes one field, keyed by its byte tag.
        for (Map.Entry<Byte, byte[]> field : fields.entrySet()) {
            put(field.getKey().byteValue(), field.getValue());
        }
    }

    public CommandCode getCommandCode() {
        return CommandCode.fromCode(this.getCommandSubType());
    }

    @Override
    public String toString() {
        String s = super.toString();
        s = s + " ct=" + getCommandCode();
        return s;
    }

    public void setRetentionMode(PacketField.RetentionMode retentionMode) {
        this.applyRetentionMode(retentionMode);
    }

    static class Factory implements CommandFactory {
        private Factory() {
        }

        @Override
        public BCommand createCommand(byte messageTypeByte) {
            return new BuddyCommand(messageTypeByte);
        }

        @Override
        @SuppressWarnings("deprecation")
		public BCommand createCommand(byte messageTypeByte, Map<Byte, byte[]> fields) {
            return new BuddyCommand(messageTypeByte, fields);
        }
    }

    static class CommandDeserializer implements PrimitiveSerializers.Deserializer {
        private CommandDeserializer() {
        }

        @Override
        public Object deserialize(ByteBuffer data, int p) {
            return this.deserializeCommand(data, p);
        }

        /**
         * Each call uses a new parser holding only this buffer, so no bytes carry over between
         * calls; the cast holds because FACTORY creates only BuddyCommand objects.
         */
        public BuddyCommand deserializeCommand(ByteBuffer data, int p) {
            CommandStreamParser parser = new CommandStreamParser();
            parser.addData(data);
            return (BuddyCommand) parser.readCommand(BuddyCommand.FACTORY);
        }
    }
}
