/*
 * Holds a command and its execution state, both fixed at construction. The constructor accepts a
 * StreamCommand but stores and returns it as a BCommand.
 */
package com.ixnevan.sdk.screensharing.internal;

import com.ixnevan.teamviewerlib.bcommands.BCommand;

/**
 * Wraps a command together with its execution state.
 */
class PendingCommand
{
    /**
     * The three outcomes a pending command can report.
     */
    public enum CommandStatus
    {
        InProgress,
        CancelledOrError,
        Done
    }

    private final CommandStatus state;
    private final BCommand command;

    public PendingCommand(CommandStatus state, StreamCommand command)
    {
        this.state = state;
        this.command = command;
    }

    public CommandStatus getState() {
        return state;
    }

    public BCommand getCommand() {
        return command;
    }
}
