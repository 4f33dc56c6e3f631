package com.ixnevan.sdk.screensharing.internal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ixnevan.sdk.screensharing.internal.CommandCode.MessageField;
import com.ixnevan.sdk.screensharing.internal.RSCommandType.ModuleFlagsParam;
import com.ixnevan.teamviewerlib.bcommands.BCommand;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Typed parameters and lists of a command, read back through a wrapper of its handle as receivers do. */
@RunWith(RobolectricTestRunner.class)
public class CommandRoundTripTest {

    @Test
    public void typedParametersSurviveAWrapperOfTheHandle() {
        RemoteSupportMessage sent = new RemoteSupportMessage(RSCommandType.RSCmdAskConfirmationResponse);
        // Values at the edges of their types: a negative int, a long using all 64 bits, 0xC8 (-56
        // as a Java byte), non-ASCII text with a trailing newline, and bytes 0 and -1.
        sent.put(MessageField.AccountID, -123456789);
        sent.put(MessageField.SessionID, 0x1122334455667788L);
        sent.put(MessageField.Status, (byte) 0xC8);
        sent.put(MessageField.UpdateBuddyList, true);
        sent.put(MessageField.Buddy, false);
        sent.put(MessageField.DisplayName, " Grüße €\n");
        sent.put(MessageField.Password, new byte[] {0, -1, 7});
        // Put as a long, so reading it as an int below must give absent.
        sent.put(MessageField.Version, 5L);

        // A new wrapper of the same handle reads back what was put, as a receiver would.
        RemoteSupportMessage got = new RemoteSupportMessage(new BCommand(sent.getHandle()));
        assertEquals(RSCommandType.RSCmdAskConfirmationResponse, got.getRemoteType());
        assertEquals(-123456789, got.getIntField(MessageField.AccountID).value);
        assertTrue(got.getIntField(MessageField.AccountID).isPresent());
        assertEquals(0x1122334455667788L, got.getLongField(MessageField.SessionID).value);
        assertEquals((byte) 0xC8, got.getByteField(MessageField.Status).value);
        // Booleans come back through getDisplayOption: filtered holds the value, and a present
        // value has a positive scale.
        assertTrue(got.getDisplayOption(MessageField.UpdateBuddyList).filtered);
        assertFalse(got.getDisplayOption(MessageField.Buddy).filtered);
        assertTrue(got.getDisplayOption(MessageField.Buddy).scale > 0);
        assertEquals(" Grüße €\n", got.getStringField(MessageField.DisplayName).payload);
        assertArrayEquals(new byte[] {0, -1, 7}, got.getBytesField(MessageField.Password).payload);
        // missing keys, and a value of another width, read as absent
        assertFalse(got.getIntField(MessageField.Email).isPresent());
        assertFalse(got.getIntField(MessageField.Version).isPresent());
        // An absent field reads as zeros (type, kind, scale, code), not as null.
        assertEquals(0, got.getLongField(MessageField.Email).type);
        assertEquals(0, got.getByteField(MessageField.Email).kind);
        assertEquals(0, got.getDisplayOption(MessageField.Email).scale);
        assertEquals(0, got.getBytesField(MessageField.Email).code);
        assertEquals(0, got.getStringField(MessageField.Email).code);

        // The inner command is wrapped at once; only its handle reaches the outer wrapper.
        TeamViewerSessionCommand session = new TeamViewerSessionCommand(
                new BCommand(new TeamViewerSessionCommand(Command.RecordingState, 42).getHandle()));
        assertEquals(Command.RecordingState, session.getCommand());
        // The constructor's int argument is stored under TeamViewerSessionID.
        assertEquals(42, session.getIntField(PacketField.TeamViewerSessionID).value);
    }

    @Test
    public void listsSurviveARoundTrip() {
        StreamCommand sent = new StreamCommand(CommandContext.TVCmdConfirmSessionRecording);
        // Negative, zero and extreme values, and an empty string that must survive as its own
        // element.
        List<Integer> types = Arrays.asList(3, -1, 0);
        List<Long> flags = Arrays.asList(Long.MIN_VALUE, 1L << 40);
        List<String> names = Arrays.asList("a", "", "Ärger");
        sent.putList(ModuleFlagsParam.ModuleTypes, types, PrimitiveSerializers.INTEGER);
        sent.putList(ModuleFlagsParam.ModuleFeatureFlags, flags, PrimitiveSerializers.LONG);
        sent.putList(MessageField.SharedAccountNames, names, PrimitiveSerializers.STRING);

        StreamCommand got = new StreamCommand(new BCommand(sent.getHandle()));
        assertEquals(CommandContext.TVCmdConfirmSessionRecording, got.getCommandContext());
        assertEquals(types, got.getList(ModuleFlagsParam.ModuleTypes, PrimitiveSerializers.INTEGER));
        assertEquals(flags, got.getList(ModuleFlagsParam.ModuleFeatureFlags, PrimitiveSerializers.LONG));
        assertEquals(names, got.getList(MessageField.SharedAccountNames, PrimitiveSerializers.STRING));
        // A list that was never put reads as null, not as an empty list.
        assertNull(got.getList(MessageField.SharedAccountIDs, PrimitiveSerializers.INTEGER));

        // fixed-size elements without lengths, as the server sends account ids
        ByteArrayOutputStream ids = new ByteArrayOutputStream();
        ids.write(HelperFuncs.intToBytes(7), 0, 4);
        ids.write(HelperFuncs.intToBytes(-70000), 0, 4);
        // got and sent wrap the same handle, so a put through got is read back through sent.
        got.put(MessageField.SharedAccountIDs, ids.toByteArray());
        // The trailing 4 reads fixed 4-byte elements: 8 bytes give the two ints 7 and -70000.
        assertEquals(Arrays.asList(7, -70000), sent.getList(MessageField.SharedAccountIDs, PrimitiveSerializers.INTEGER, 4));
    }
}
