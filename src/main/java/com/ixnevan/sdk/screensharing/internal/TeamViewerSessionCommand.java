/*
 * Session command built on the base command type. One constructor creates a fresh command with a
 * Command's code and a session id, and the other wraps an existing command's handle; getCommand
 * decodes the subtype back through Command.fromCode.
 */
package com.ixnevan.sdk.screensharing.internal;

import com.ixnevan.teamviewerlib.bcommands.BCommand;

public class TeamViewerSessionCommand extends BCommand {
  public TeamViewerSessionCommand(Command cmd, int sessionId) {
    super(CommandType.SessionCommand, cmd.getCode());
    put(PacketField.TeamViewerSessionID, sessionId);
  }

  public TeamViewerSessionCommand(BCommand cmd) {
    super(cmd.getHandle());
  }

  public Command getCommand() {
    // Returns null if the subtype byte is not a known code.
    return Command.fromCode(getCommandSubType());
  }

  @Override
  public String toString() {
    return super.toString() + " ct=" + getCommand();
  }
}
