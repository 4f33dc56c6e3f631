/*
 * Declares two deprecated ways to build a command from a type byte, optionally with byte-keyed
 * field data.
 */
package com.ixnevan.sdk.screensharing.internal;

import com.ixnevan.teamviewerlib.bcommands.BCommand;

import java.util.Map;

public interface CommandFactory {
	@Deprecated
	BCommand createCommand(byte type);

	@Deprecated
	BCommand createCommand(byte type, Map<Byte, byte[]> fields);
}
