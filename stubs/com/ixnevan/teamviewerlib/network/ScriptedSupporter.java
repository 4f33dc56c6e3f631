package com.ixnevan.teamviewerlib.network;

import com.ixnevan.sdk.screensharing.internal.AccessControlManager;
import com.ixnevan.sdk.screensharing.internal.CloseReason;
import com.ixnevan.sdk.screensharing.internal.CommandContext;
import com.ixnevan.sdk.screensharing.internal.CommandType;
import com.ixnevan.sdk.screensharing.internal.ConfirmationResult;
import com.ixnevan.sdk.screensharing.internal.ConnectionTypes;
import com.ixnevan.sdk.screensharing.internal.ModuleType;
import com.ixnevan.sdk.screensharing.internal.PrimitiveSerializers;
import com.ixnevan.sdk.screensharing.internal.RSCommandType;
import com.ixnevan.sdk.screensharing.internal.RemoteSupportMessage;
import com.ixnevan.sdk.screensharing.internal.StreamCommand;
import com.ixnevan.sdk.screensharing.internal.TeamViewerSessionCommand;
import com.ixnevan.teamviewerlib.bcommands.BCommand;
import com.ixnevan.teamviewerlib.crypto.NativeCryptoInterface;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.robolectric.annotation.internal.DoNotInstrument;

/**
 * Stand-in for the remote supporter (the other side of an incoming remote-support session). It
 * connects to a registered session code (the core reports the incoming connection:
 * ShadowNetwork.connectSupporter) and talks over the session's channel (the partner end of
 * ShadowPseudoSocketAdapter) in real commands: it negotiates the version, authenticates with SRP as
 * the code's client (secret: the code, identity: the support session id), sends no info before
 * authentication (it has no licence bits to claim; the login handler would refuse it), answers
 * what the SDK asks as a supporter's client does (connection mode, session request and its own info once allowed, module discovery and subscription, access controls ConfirmAll, frame acknowledgements,
 * teardown), sends the actions it is told (access requests, mouse, keys, text, marker, clipboard
 * text, teardown), and records every command the SDK sent (kept until close()).
 */
@DoNotInstrument
public class ScriptedSupporter {
    private static final String VERSION = "TV 015.000\0\0";
    private static final long FEATURE_FLAGS = 0x1fL;

    private final int sessionCode;
    private final Consumer<String> out;
    private final List<BCommand> received = new ArrayList<>();
    private final NativeCryptoInterface crypto = new NativeCryptoInterface();
    private volatile int sessionId;
    private String supportSessionId;
    private Thread receiver;
    private List<Integer> modules = new ArrayList<>();
    private List<Long> moduleFlags = new ArrayList<>();

    /** A supporter who will connect to sessionCode; out gets a line per command. */
    public ScriptedSupporter(int sessionCode, Consumer<String> out) {
        this.sessionCode = sessionCode;
        this.out = out;
    }

    public int getSessionId() {
        return sessionId;
    }

    /** Connects to the session code; false when the code is not registered. */
    public boolean connect() {
        supportSessionId = String.valueOf(sessionCode);
        ShadowNetwork.setConnectionClosedListener(ShadowPseudoSocketAdapter::closeChannel);
        ShadowNetwork.setSessionCommandListener(handle -> out.accept("SDK -> core: " + describe(new BCommand(handle))));
        sessionId = ShadowNetwork.connectSupporter(sessionCode);
        out.accept("supporter: connect to " + sessionCode + (sessionId > 0 ? ": session " + sessionId : ": refused"));
        if (sessionId <= 0) {
            return false;
        }
        receiver = new Thread(this::receive, "ScriptedSupporter");
        receiver.setDaemon(true);
        receiver.start();
        return true;
    }

    /** Leaves: releases what was recorded; the session's connection drops unless already closed. */
    public void close() {
        if (sessionId > 0) {
            ShadowPseudoSocketAdapter.closeChannel(sessionId);
        }
        try {
            if (receiver != null) {
                receiver.join(2000);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        synchronized (received) {
            for (BCommand c : received) {
                c.release();
            }
            received.clear();
        }
    }

    // ---------------------------------------------------------------- what the SDK sent

    /** The commands the SDK sent so far, in order. */
    public List<BCommand> getReceived() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    /** Waits for the first command (from index from on) that matches; null after timeoutMs. */
    public BCommand await(int from, Predicate<BCommand> match, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (received) {
            while (true) {
                for (int i = from; i < received.size(); i++) {
                    if (match.test(received.get(i))) {
                        return received.get(i);
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return null;
                }
                received.wait(left);
            }
        }
    }

    /** The number of commands received so far (a start index for await). */
    public int mark() {
        synchronized (received) {
            return received.size();
        }
    }

    public static Predicate<BCommand> tv(CommandContext context) {
        return c -> c.getCommandType() == CommandType.TVCommand && new StreamCommand(c).getCommandContext() == context;
    }

    public static Predicate<BCommand> rs(RSCommandType type) {
        return c -> c.getCommandType() == CommandType.RemoteSupport && new RemoteSupportMessage(c).getRemoteType() == type;
    }

    // ---------------------------------------------------------------- actions

    /** Starts the SRP login: sends the client's public value A. */
    public void authenticate() {
        crypto.initialize();
        crypto.createSrp(String.valueOf(sessionCode));
        StreamCommand auth = new StreamCommand(CommandContext.TVCmdAuthenticate);
        auth.put(CommandContext.AuthenticationField.SRP_ClientData, crypto.startLogin());
        send(auth);
    }

    /** Asks the user for an access right (e.g. RemoteControlAccess). */
    public void request(AccessControlManager.AccessRight right) {
        RemoteSupportMessage ask = new RemoteSupportMessage(RSCommandType.RSCmdAskConfirmation);
        ask.put(RSCommandType.AccessRequestParam.WhatAccess, right.getValue());
        send(ask);
    }

    /** A mouse event: buttons bit 0 = left pressed. */
    public void mouse(int buttons, int x, int y) {
        StreamCommand mouse = new StreamCommand(CommandContext.TVCmdMouse);
        mouse.put(CommandContext.MouseEventField.Buttons, buttons);
        mouse.put(CommandContext.MouseEventField.X, x);
        mouse.put(CommandContext.MouseEventField.Y, y);
        send(mouse);
    }

    /** A tap: press and release at x, y. */
    public void tap(int x, int y) {
        mouse(1, x, y);
        mouse(0, x, y);
    }

    /** A key by its Windows virtual key code, pressed and released. */
    public void key(int virtualKey) {
        for (boolean released : new boolean[] {false, true}) {
            StreamCommand key = new StreamCommand(CommandContext.TVCmdKey);
            key.put(CommandContext.KeyEventField.Virtual, virtualKey);
            key.put(CommandContext.KeyEventField.Released, released);
            send(key);
        }
    }

    /** Text typed: each character pressed and released. */
    public void text(String text) {
        for (int i = 0; i < text.length(); i++) {
            for (boolean released : new boolean[] {false, true}) {
                StreamCommand key = new StreamCommand(CommandContext.TVCmdKey);
                key.put(CommandContext.KeyEventField.Unicode, (int) text.charAt(i));
                key.put(CommandContext.KeyEventField.Released, released);
                send(key);
            }
        }
    }

    /** The supporter's marker at x, y. */
    public void marker(int x, int y) {
        StreamCommand marker = new StreamCommand(CommandContext.TVCmdShowMarker);
        marker.put(CommandContext.MarkerField.MarkerX, x);
        marker.put(CommandContext.MarkerField.MarkerY, y);
        send(marker);
    }

    /** Clipboard text from the supporter to the device. */
    public void clipboard(String text) {
        StreamCommand clip = new StreamCommand(CommandContext.TVCmdClipboard);
        clip.put(CommandContext.TextField.Text, text);
        send(clip);
    }

    /** The supporter ends the session. */
    public void stop() {
        RemoteSupportMessage teardown = new RemoteSupportMessage(RSCommandType.RSCmdSessionTeardown);
        teardown.put(RSCommandType.ReasonInfoParam.Reason, CloseReason.ByUser.getValue());
        send(teardown);
    }

    // ---------------------------------------------------------------- the connection

    private void send(BCommand command) {
        out.accept("supporter -> SDK: " + describe(command));
        ShadowPseudoSocketAdapter.partnerSend(sessionId, command);
        command.release();
    }

    private void receive() {
        try {
            while (true) {
                BCommand command = ShadowPseudoSocketAdapter.partnerReceive(sessionId, 100);
                if (command == null) {
                    if (ShadowPseudoSocketAdapter.isChannelClosed(sessionId)) {
                        out.accept("supporter: connection closed");
                        synchronized (received) {
                            received.notifyAll();
                        }
                        return;
                    }
                    continue;
                }
                out.accept("SDK -> supporter: " + describe(command));
                synchronized (received) {
                    received.add(command);
                    received.notifyAll();
                }
                answer(command);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** What a supporter's client answers by itself. */
    private void answer(BCommand command) {
        if (command.getCommandType() == CommandType.TVCommand) {
            StreamCommand tv = new StreamCommand(command);
            switch (tv.getCommandContext()) {
                case TVCmdNegotiateVersion: {
                    StreamCommand version = new StreamCommand(CommandContext.TVCmdNegotiateVersion);
                    version.put(CommandContext.DataField.Data, VERSION.getBytes(StandardCharsets.US_ASCII));
                    send(version);
                    break;
                }
                case TVCmdAuthenticate:
                    if (tv.getBytesField(CommandContext.AuthenticationField.SRP_ServerChallenge).code > 0) {
                        byte[] proof = crypto.finishLogin(tv.getBytesField(CommandContext.AuthenticationField.SRP_ServerChallenge).payload,
                                tv.getBytesField(CommandContext.AuthenticationField.SRP_Salt).payload, supportSessionId);
                        crypto.shutdown();
                        StreamCommand secret = new StreamCommand(CommandContext.TVCmdAuthenticate);
                        secret.put(CommandContext.AuthenticationField.SRP_ClientSecret, proof);
                        send(secret);
                    } else if (tv.getIntField(CommandContext.AuthenticationField.Authenticated).type > 0
                            && tv.getIntField(CommandContext.AuthenticationField.Authenticated).value == ConfirmationResult.CONFIRMATION_ACCEPT.getValue()) {
                        StreamCommand mode = new StreamCommand(CommandContext.TVCmdConnectionMode);
                        mode.put(CommandContext.ControlModeField.Mode, ConnectionTypes.SessionType.RemoteSupport.getValue());
                        send(mode);
                        RemoteSupportMessage request = new RemoteSupportMessage(RSCommandType.RSCmdRequestSession);
                        request.put(RSCommandType.ProtocolFeatureParam.ProtocolVersion, 2);
                        request.put(RSCommandType.ProtocolFeatureParam.FeatureFlags, FEATURE_FLAGS);
                        send(request);
                        StreamCommand info = new StreamCommand(CommandContext.TVCmdInfo);
                        info.put(CommandContext.ClientCapabilityField.UserName, "Supporter");
                        info.put(CommandContext.ClientCapabilityField.Version, "15.0");
                        send(info);
                    }
                    break;
                case TVCmdUpdate:
                    if (tv.getIntField(CommandContext.ScreenUpdateField.Number).type > 0) {
                        StreamCommand ack = new StreamCommand(CommandContext.TVCmdUpdateReceived);
                        ack.put(CommandContext.NumberField.Number, tv.getIntField(CommandContext.ScreenUpdateField.Number).value);
                        send(ack);
                    }
                    break;
                default:
                    break;
            }
        } else if (command.getCommandType() == CommandType.RemoteSupport) {
            RemoteSupportMessage rs = new RemoteSupportMessage(command);
            switch (rs.getRemoteType()) {
                case RSCmdRequestSessionResponse: {
                    RemoteSupportMessage discover = new RemoteSupportMessage(RSCommandType.RSCmdDiscoverModules);
                    discover.putList(RSCommandType.ModuleSingleParam.ModuleType, Arrays.asList(ModuleType.All.getValue()), PrimitiveSerializers.INTEGER);
                    send(discover);
                    RemoteSupportMessage access = new RemoteSupportMessage(RSCommandType.RSCmdSendAccessControls);
                    access.put(RSCommandType.AccessControlParam.AccessControlType, AccessControlManager.ControlType.ControlType_ConfirmAll.getValue());
                    send(access);
                    break;
                }
                case RSCmdDiscoverModulesResponse:
                    modules = rs.getList(RSCommandType.ModuleFlagsInfoParam.ModuleTypes, PrimitiveSerializers.INTEGER);
                    moduleFlags = rs.getList(RSCommandType.ModuleFlagsInfoParam.ModuleFeatureFlags, PrimitiveSerializers.LONG);
                    break;
                case RSCmdSetupComplete: {
                    send(new RemoteSupportMessage(RSCommandType.RSCmdSetupCompleteResponse));
                    RemoteSupportMessage subscribe = new RemoteSupportMessage(RSCommandType.RSCmdSubscribeModules);
                    subscribe.putList(RSCommandType.ModuleFlagsParam.ModuleTypes, modules, PrimitiveSerializers.INTEGER);
                    subscribe.putList(RSCommandType.ModuleFlagsParam.ModuleFeatureFlags, moduleFlags, PrimitiveSerializers.LONG);
                    send(subscribe);
                    break;
                }
                case RSCmdSubscribeModulesResponse: {
                    RemoteSupportMessage confirmed = new RemoteSupportMessage(RSCommandType.RSCmdSubscribeModulesConfirmed);
                    confirmed.putList(RSCommandType.ModuleTypesOnlyParam.ModuleTypes,
                            rs.getList(RSCommandType.ModuleRunParam.ModuleTypes, PrimitiveSerializers.INTEGER), PrimitiveSerializers.INTEGER);
                    send(confirmed);
                    break;
                }
                case RSCmdSessionTeardown: {
                    RemoteSupportMessage response = new RemoteSupportMessage(RSCommandType.RSCmdSessionTeardownResponse);
                    response.put(RSCommandType.ReasonParam.Reason, CloseReason.Confirmed.getValue());
                    send(response);
                    break;
                }
                case RSCmdSessionTeardownResponse:
                    send(new RemoteSupportMessage(RSCommandType.RSCmdSessionEnd));
                    break;
                default:
                    break;
            }
        }
    }

    // ---------------------------------------------------------------- printing

    /** One line telling what a command is and carries. */
    public static String describe(BCommand command) {
        if (command.getCommandType() == CommandType.TVCommand) {
            StreamCommand tv = new StreamCommand(command);
            CommandContext context = tv.getCommandContext();
            switch (context) {
                case TVCmdUpdate:
                    if (tv.getBytesField(CommandContext.ScreenUpdateField.Rect).code > 0) {
                        ByteBuffer r = ByteBuffer.wrap(tv.getBytesField(CommandContext.ScreenUpdateField.Rect).payload).order(ByteOrder.LITTLE_ENDIAN);
                        return context + " rect=(" + r.getInt() + "," + r.getInt() + ")-(" + r.getInt() + "," + r.getInt() + ") jpeg "
                                + tv.getBytesField(CommandContext.ScreenUpdateField.Data).payload.length + " bytes";
                    }
                    return context + " frame " + tv.getIntField(CommandContext.ScreenUpdateField.Number).value;
                case TVCmdDisplayParams:
                    return context + " " + tv.getIntField(CommandContext.DisplayParamsField.Width).value + "x"
                            + tv.getIntField(CommandContext.DisplayParamsField.Height).value + " bpp "
                            + tv.getIntField(CommandContext.DisplayParamsField.Bpp).value;
                case TVCmdCursor:
                    return context + " image " + tv.getBytesField(CommandContext.CursorField.Color).payload.length + " bytes at ("
                            + tv.getIntField(CommandContext.CursorField.X).value + "," + tv.getIntField(CommandContext.CursorField.Y).value + ")";
                case TVCmdSessionChanged:
                    int visibility = tv.getIntField(CommandContext.EventField.EventValue).value;
                    return context + " " + visibility + (visibility == 512 ? " (app in background)" : visibility == 1024 ? " (app in foreground)" : "");
                case TVCmdNegotiateVersion:
                    return context + " \"" + new String(tv.getBytesField(CommandContext.DataField.Data).payload, StandardCharsets.US_ASCII).replace("\0", "") + "\"";
                case TVCmdShowMessage:
                    return context + " " + tv.getIntField(CommandContext.MessageField.MessageNumber).value + " \""
                            + tv.getStringField(CommandContext.MessageField.MessageText).payload + "\"";
                case TVCmdAuthenticate:
                    return context + fields(tv, CommandContext.AuthenticationField.values());
                case TVCmdKey:
                    return context + fields(tv, CommandContext.KeyEventField.values());
                case TVCmdMouse:
                    return context + fields(tv, CommandContext.MouseEventField.values());
                case TVCmdInfo:
                    return context + " user \"" + tv.getStringField(CommandContext.ClientCapabilityField.UserName).payload
                            + "\" version " + tv.getStringField(CommandContext.ClientCapabilityField.Version).payload
                            + " CanAudio " + tv.getDisplayOption(CommandContext.ClientCapabilityField.CanAudio).filtered
                            + " CanRemoteAudio " + tv.getDisplayOption(CommandContext.ClientCapabilityField.CanRemoteAudio).filtered;
                case TVCmdClipboard:
                    return context + " \"" + tv.getStringField(CommandContext.TextField.Text).payload + "\"";
                default:
                    return context.toString() + keys(command);
            }
        }
        if (command.getCommandType() == CommandType.RemoteSupport) {
            RemoteSupportMessage rs = new RemoteSupportMessage(command);
            RSCommandType type = rs.getRemoteType();
            switch (type) {
                case RSCmdDiscoverModulesResponse:
                case RSCmdSubscribeModulesResponse:
                case RSCmdSubscribeModulesConfirmedResponse: {
                    List<String> names = new ArrayList<>();
                    List<Integer> types = rs.getList(RSCommandType.ModuleFlagsInfoParam.ModuleTypes, PrimitiveSerializers.INTEGER);
                    for (Integer t : types == null ? new ArrayList<Integer>() : types) {
                        names.add(ModuleType.fromValue(t).toString());
                    }
                    return type + " modules " + names + (type == RSCommandType.RSCmdSubscribeModulesConfirmedResponse
                            ? " states " + rs.getList(RSCommandType.ModuleStatusParam.ModuleStates, PrimitiveSerializers.INTEGER) : "");
                }
                case RSCmdDeviceInfo:
                    return type + " " + rs.getStringField(RSCommandType.DeviceInfoParam.DeviceInfoString).payload;
                case RSCmdAskConfirmationResponse:
                    return type + " access " + AccessControlManager.AccessRight.fromValue(rs.getIntField(RSCommandType.AccessParam.WhatAccess).value)
                            + " answer " + rs.getDisplayOption(RSCommandType.AccessParam.Answer).filtered;
                case RSCmdAskConfirmation:
                    return type + " access " + AccessControlManager.AccessRight.fromValue(rs.getIntField(RSCommandType.AccessRequestParam.WhatAccess).value);
                case RSCmdSessionTeardown:
                case RSCmdSessionTeardownResponse:
                    return type + " reason " + rs.getIntField(RSCommandType.ReasonParam.Reason).value;
                default:
                    return type + keys(command);
            }
        }
        if (command.getCommandType() == CommandType.SessionCommand) {
            return new TeamViewerSessionCommand(command).getCommand() + keys(command);
        }
        return command.toString() + keys(command);
    }

    private static <E extends Enum<E> & com.ixnevan.sdk.screensharing.internal.ByteReader> String fields(BCommand command, E[] keys) {
        StringBuilder text = new StringBuilder();
        for (E key : keys) {
            byte[] value = command.getBytesField(key).payload;
            if (value == null) {
                continue;
            }
            text.append(' ').append(key.name()).append('=');
            if (value.length == 4) {
                text.append(command.getIntField(key).value);
            } else if (value.length == 1) {
                text.append(value[0]);
            } else {
                text.append(value.length).append(" bytes");
            }
        }
        return text.toString();
    }

    private static String keys(BCommand command) {
        List<Integer> keys = new ArrayList<>();
        for (int key = 0; key < 256; key++) {
            final byte k = (byte) key;
            if (command.getBytesField(() -> k).code > 0) {
                keys.add(key);
            }
        }
        return keys.isEmpty() ? "" : " params " + keys;
    }
}
