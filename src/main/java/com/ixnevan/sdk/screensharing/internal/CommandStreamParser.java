/*
 * Decodes commands from a byte stream incrementally, and each readCommand call resumes where the
 * last one stopped. A command is a type byte and an unsigned parameter count byte, followed for
 * each parameter by a type byte, a 4-byte length and that many data bytes. Each state checks that
 * its whole piece is buffered before reading anything; if it is not, readCommand returns null and
 * keeps its state. The command type, remaining count and parameter map persist in fields until
 * reset.
 */
package com.ixnevan.sdk.screensharing.internal;

import com.ixnevan.teamviewerlib.bcommands.BCommand;

import java.util.HashMap;
import java.util.Map;

@Deprecated
public class CommandStreamParser extends CommandParser
{
	private ParseState state = ParseState.ReadCmdTypeAndParamCount;
	private byte cmdType = 0;
	private int remainingParams = 0;
	private Map<Byte, byte[]> parameters = new HashMap<Byte, byte[]>();
	private byte paramType;
	private int paramDataLength;
	
	public void reset()
	{
	    cmdType = 0;
	    // A fresh map is created so that the map just passed to the factory is not changed by
	    // parameters of later commands.
	    parameters = new HashMap<Byte, byte[]>();
	    state = ParseState.ReadCmdTypeAndParamCount;
	}
	
	public final BCommand readCommand(CommandFactory factory)
	{
	    BCommand cmd = null;

	    while (true)
	    {
	        switch (state)
	        {
	            case ReadCmdTypeAndParamCount:
	                if (hasAvailable(2))
	                {
	                    cmdType = readByte();
	                    // Masking makes the count unsigned, 0 to 255. With zero, the command is
	                    // built at once without parameters.
	                    remainingParams = readByte() & 0xFF;
	                    if (remainingParams > 0)
	                    {
	                        state = ParseState.ReadParameterTypeAndCount;
	                        continue;
	                    }
	                    else
	                        cmd = factory.createCommand(cmdType);
	                }

	                break;

	            case ReadParameterTypeAndCount:
	                if (hasAvailable(5)) // 1 byte for parameter type, 4 bytes for parameter data length
	                {
	                    --remainingParams;
	                    paramType = readByte();
	                    paramDataLength = readInt();
	                    // A length of zero or less stores nothing in the map. The loop then moves
	                    // on to the next parameter header, or builds the command if this was the
	                    // last one.
	                    if (paramDataLength > 0)
	                    {
	                        state = ParseState.ReadParameterData;
	                        continue;
	                    }
	                    else if (remainingParams == 0)
	                    {
	                        cmd = factory.createCommand(cmdType, parameters);
	                        reset();
	                    }
	                    else
	                    {
	                        state = ParseState.ReadParameterTypeAndCount;
	                        continue;
	                    }
	                }

	                break;

	            case ReadParameterData:
	                if (hasAvailable(paramDataLength))
	                {
	                    byte[] data = readBytes(paramDataLength);
	                    // A repeated parameter type replaces the earlier data for that type.
	                    parameters.put(paramType, data);

	                    if (remainingParams == 0)
	                    {
	                        cmd = factory.createCommand(cmdType, parameters);
	                        reset();
	                    }
	                    else
	                    {
	                        state = ParseState.ReadParameterTypeAndCount;
	                        continue;
	                    }
	                }

	                break;
	        }

	        break;
	    }

	    return cmd;
	}
	
	enum ParseState
	{
	    ReadCmdTypeAndParamCount,
	    ReadParameterTypeAndCount,
	    ReadParameterData
	}
}
