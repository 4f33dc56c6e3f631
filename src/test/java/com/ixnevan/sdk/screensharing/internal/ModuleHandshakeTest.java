package com.ixnevan.sdk.screensharing.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.ixnevan.sdk.screensharing.internal.RSCommandType.ModuleFlagsInfoParam;
import com.ixnevan.sdk.screensharing.internal.RSCommandType.ModuleFlagsParam;
import com.ixnevan.sdk.screensharing.internal.RSCommandType.ModuleRunParam;
import com.ixnevan.sdk.screensharing.internal.RSCommandType.ModuleSingleParam;
import com.ixnevan.sdk.screensharing.internal.RSCommandType.ModuleStatusParam;
import com.ixnevan.sdk.screensharing.internal.RSCommandType.ModuleTypesOnlyParam;
import com.ixnevan.teamviewerlib.event.EventHub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The supporter's module handshake as IncomingRemoteSupportSession hands it to RSModuleManager, with the SDK's own
 * ScreenModuleFilter and the capture method ScreenSession installs; the supporter sent no licence bits.
 */
@RunWith(RobolectricTestRunner.class)
public class ModuleHandshakeTest {

    private final LinkedBlockingQueue<RemoteSupportMessage> sent = new LinkedBlockingQueue<>();
    private RSModuleManager manager;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ContextHelper.setContext(activity);
        // Installs the capture method as ScreenSession does, so that ScreenModule.ensureMethod
        // finds one.
        List<CaptureMethod> methods = new ArrayList<>();
        methods.add(new RemoteControlScreenShare(activity.getApplication(), new ApplicationLifecycleHandlerImpl(activity)));
        ModuleList.setModules(methods);
        ModuleConfig.setFactory(new ScreenModuleFilter());
        manager = RSModuleManager.getInstance();
        manager.setSender(new SessionListener() {
            @Override public void onSessionOpened(RemoteSupportMessage m, ScreenSharingTypes.StreamType t) { sent.add(m); }
            @Override public void onSessionClosed(RemoteSupportMessage m, ScreenSharingTypes.StreamType t) { sent.add(m); }
        });
        // The session is reported as running while the commands are dispatched.
        manager.setStatus(() -> ScreenSharingStatus.SessionState.run);
    }

    @After
    public void tearDown() {
        RSModuleManager.release();
        ModuleList.reset();
    }

    @Test
    public void licenceMaskRefusesScreenSharingAndTheFilterAllModulesButClipboard() throws Exception {
        ScreenModule screen = new ScreenModule();
        assertTrue(screen.ensureMethod());
        // The supporter sent no licence bits, so both screen grabbing and file transfer are
        // refused.
        assertFalse(manager.isScreenGrabLicensed(screen));
        assertFalse(manager.isModuleLicensed(ModuleType.Filetransfer));

        RemoteSupportMessage answer = send(discover(ModuleType.All), RSCommandType.RSCmdDiscoverModulesResponse);
        // Without the screen module added, only type 4 is offered: the clipboard, the one module
        // the filter keeps.
        assertEquals(Arrays.asList(4), answer.getList(ModuleFlagsInfoParam.ModuleTypes, PrimitiveSerializers.INTEGER));
        // a module the filter leaves out is answered with the single 0 entry
        answer = send(discover(ModuleType.Chat), RSCommandType.RSCmdDiscoverModulesResponse);
        assertEquals(Arrays.asList(0), answer.getList(ModuleFlagsInfoParam.ModuleTypes, PrimitiveSerializers.INTEGER));
    }

    @Test
    public void discoverSubscribeStartBehindTheLicenceMask() throws Exception {
        // as RSModuleManager's constructor continues once isScreenGrabLicensed passed
        ScreenModule screen = new ScreenModule();
        assertTrue(screen.ensureMethod());
        // Added directly, as the constructor would do after the licence check, which fails here.
        manager.addModule(screen);

        RemoteSupportMessage answer = send(discover(ModuleType.All), RSCommandType.RSCmdDiscoverModulesResponse);
        // The screen's type, 1, now comes before the clipboard's, 4.
        assertEquals(Arrays.asList(1, 4), answer.getList(ModuleFlagsInfoParam.ModuleTypes, PrimitiveSerializers.INTEGER));
        // One feature-flag entry per type, in the same order as the types.
        assertEquals(Arrays.asList(1L, 1L), answer.getList(ModuleFlagsInfoParam.ModuleFeatureFlags, PrimitiveSerializers.LONG));

        RemoteSupportMessage subscribe = new RemoteSupportMessage(RSCommandType.RSCmdSubscribeModules);
        // A single type entry and a single flag entry; the response still lists both modules.
        subscribe.putList(ModuleFlagsParam.ModuleTypes, new ArrayList<>(Arrays.asList(-1)), PrimitiveSerializers.INTEGER);
        subscribe.putList(ModuleFlagsParam.ModuleFeatureFlags, new ArrayList<>(Arrays.asList(0xffL)), PrimitiveSerializers.LONG);
        answer = send(subscribe, RSCommandType.RSCmdSubscribeModulesResponse);
        assertEquals(Arrays.asList(1, 4), answer.getList(ModuleRunParam.ModuleTypes, PrimitiveSerializers.INTEGER));
        // Both modules report run state 2, in the same order as the types.
        assertEquals(Arrays.asList(2, 2), answer.getList(ModuleRunParam.ModuleRunStates, PrimitiveSerializers.INTEGER));

        // the screen waits for the user's consent; clipboard starts at once
        LinkedBlockingQueue<EventHub.EventType> events = new LinkedBlockingQueue<>();
        // Registered only around the confirm call, so the consent request it causes is caught and
        // nothing else.
        EventListener2 consent = (type, props) -> events.add(type);
        EventHub.getInstance().addListener(consent, EventHub.EventType.EVENT_RS_SCREENGRABBING_NEEDS_CONFIRMATION);
        answer = send(typesOnly(RSCommandType.RSCmdSubscribeModulesConfirmed, 1, 4),
                RSCommandType.RSCmdSubscribeModulesConfirmedResponse);
        EventHub.getInstance().removeListener(consent);
        assertEquals(Arrays.asList(4), answer.getList(ModuleStatusParam.ModuleTypes, PrimitiveSerializers.INTEGER));
        // Only the clipboard is reported, with state 8. The screen stays initialized until the
        // user consents.
        assertEquals(Arrays.asList(8), answer.getList(ModuleStatusParam.ModuleStates, PrimitiveSerializers.INTEGER));
        assertEquals(EventHub.EventType.EVENT_RS_SCREENGRABBING_NEEDS_CONFIRMATION, events.poll());
        assertEquals(ModuleState.initialized, screen.getRunState());

        // Consent sends a further confirmed response, for the screen alone, with no new request
        // from the supporter.
        manager.allowScreenSharing();
        answer = next(RSCommandType.RSCmdSubscribeModulesConfirmedResponse);
        assertEquals(Arrays.asList(1), answer.getList(ModuleStatusParam.ModuleTypes, PrimitiveSerializers.INTEGER));
        assertEquals(Arrays.asList(8), answer.getList(ModuleStatusParam.ModuleStates, PrimitiveSerializers.INTEGER));

        // Unsubscribing both types stops both modules.
        answer = send(typesOnly(RSCommandType.RSCmdUnsubscribeModules, 1, 4), RSCommandType.RSCmdUnsubscribeModulesResponse);
        assertEquals(Arrays.asList(1, 4), answer.getList(RSCommandType.ModuleTypesParam.ModuleTypes, PrimitiveSerializers.INTEGER));
        assertEquals(ModuleState.stopped, screen.getRunState());
        assertEquals(ModuleState.stopped, manager.getModule(ModuleType.Clipboard).getRunState());
    }

    private static RemoteSupportMessage discover(ModuleType type) {
        RemoteSupportMessage m = new RemoteSupportMessage(RSCommandType.RSCmdDiscoverModules);
        m.putList(ModuleSingleParam.ModuleType, Arrays.asList(type.getValue()), PrimitiveSerializers.INTEGER);
        return m;
    }

    private static RemoteSupportMessage typesOnly(RSCommandType command, Integer... types) {
        RemoteSupportMessage m = new RemoteSupportMessage(command);
        m.putList(ModuleTypesOnlyParam.ModuleTypes, Arrays.asList(types), PrimitiveSerializers.INTEGER);
        return m;
    }

    private RemoteSupportMessage send(RemoteSupportMessage command, RSCommandType expected) throws Exception {
        // dispatchCommand must accept the command. The reply arrives through the sender set in
        // setUp.
        assertTrue(manager.dispatchCommand(command));
        return next(expected);
    }

    private RemoteSupportMessage next(RSCommandType expected) throws Exception {
        // If nothing arrives within 5 s, m is null and the test fails on the next line.
        RemoteSupportMessage m = sent.poll(5, TimeUnit.SECONDS);
        assertEquals(expected, m.getRemoteType());
        return m;
    }
}
