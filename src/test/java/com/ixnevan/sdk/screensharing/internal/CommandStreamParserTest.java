package com.ixnevan.sdk.screensharing.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ixnevan.sdk.screensharing.internal.CommandCode.InstantSupportAttribute;
import com.ixnevan.sdk.screensharing.internal.CommandCode.ListResponseField;
import com.ixnevan.teamviewerlib.bcommands.BCommand;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The layout [u8 type][u8 count] then per parameter [u8 id][int32 LE length][data]. */
@RunWith(RobolectricTestRunner.class)
public class CommandStreamParserTest {

    /**
     * count is written as given and need not match the pairs; the pairs alternate a ByteReader id
     * with its data.
     */
    private static byte[] command(CommandCode type, int count, Object... idsAndData) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // ByteArrayOutputStream.write(int) keeps only the low 8 bits.
        out.write(type.getCode());
        out.write(count);
        for (int i = 0; i < idsAndData.length; i += 2) {
            byte[] data = (byte[]) idsAndData[i + 1];
            out.write(((ByteReader) idsAndData[i]).readByte());
            // The length uses the same 4-byte form as the data, int32 little-endian.
            out.write(HelperFuncs.intToBytes(data.length), 0, 4);
            out.write(data, 0, data.length);
        }
        return out.toByteArray();
    }

    @Test
    public void readsCommandsFromAListParameter() {
        byte[] support = command(CommandCode.QueryInstantSupportResponse, 2,
                InstantSupportAttribute.InstantSupportID, HelperFuncs.intToBytes(1234567),
                InstantSupportAttribute.Description, PrimitiveSerializers.STRING.serialize("Drucker"));
        // No parameters: two bytes, the type and a count of 0.
        byte[] empty = command(CommandCode.ListInstantSupportsResponse, 0);

        // a list of commands in a parameter, read as BuddyListManager reads instant supports
        BCommand list = new BCommand(CommandType.BuddyCommand, CommandCode.ListInstantSupportsResponse.getCode());
        ByteArrayOutputStream elements = new ByteArrayOutputStream();
        // Each list element is its 4-byte length followed by the command's bytes.
        for (byte[] element : Arrays.asList(support, empty)) {
            elements.write(HelperFuncs.intToBytes(element.length), 0, 4);
            elements.write(element, 0, element.length);
        }
        list.put(ListResponseField.ListInstantSupportsResponse_List, elements.toByteArray());
        ArrayList<BuddyCommand> got = list.getList(ListResponseField.ListInstantSupportsResponse_List, BuddyCommand.DESERIALIZER);
        assertEquals(CommandCode.QueryInstantSupportResponse, got.get(0).getCommandCode());
        InstantSupportBuddy buddy = InstantSupportBuddy.create(got.get(0));
        assertEquals(1234567, buddy.supportId);
        assertEquals("Drucker", got.get(0).getStringField(InstantSupportAttribute.Description).payload);
        assertEquals(CommandCode.ListInstantSupportsResponse, got.get(1).getCommandCode());
        // a command cut short gives nothing
        assertNull(BuddyCommand.DESERIALIZER.deserializeCommand(ByteBuffer.wrap(support, 0, support.length - 1), 0));

    }

    @Test
    public void readsTheCountUnsigned() {
        // 130 parameters with ids 1 to 130, each holding its index; a count of 130 is 0x82,
        // negative as a signed byte, so it must be read as unsigned.
        Object[] params = new Object[2 * 130];
        for (int i = 0; i < 130; i++) {
            final byte id = (byte) (i + 1);
            params[2 * i] = (ByteReader) () -> id;
            params[2 * i + 1] = HelperFuncs.intToBytes(i);
        }
        byte[] bytes = command(CommandCode.QueryInstantSupportResponse, 130, params);
        BuddyCommand got = BuddyCommand.DESERIALIZER.deserializeCommand(ByteBuffer.wrap(bytes), 0);
        // Id 130 is the last parameter, so its value is 129.
        assertEquals(129, got.getIntField((ByteReader) () -> (byte) 130).value);
    }
}
