package com.ixnevan.sdk.screensharing.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;

import com.ixnevan.sdk.screensharing.internal.RSCommandType.ModuleFlagsParam;
import com.ixnevan.sdk.screensharing.internal.RSCommandType.ModuleTypesOnlyParam;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The supporter's clipboard text, handed by the session to RSModuleManager, lands on the device's clipboard. */
@RunWith(RobolectricTestRunner.class)
public class ClipboardFromSupporterTest {

    @After
    public void tearDown() {
        // RSModuleManager is a single shared instance; releasing it keeps this test's subscription
        // out of other tests.
        RSModuleManager.release();
    }

    @Test
    public void supporterClipboardTextIsSetOnTheDevice() {
        Application app = RuntimeEnvironment.getApplication();
        ContextHelper.setContext(app);
        ModuleConfig.setFactory(new ScreenModuleFilter());
        RSModuleManager manager = RSModuleManager.getInstance();
        // The status is fixed at run for the whole test.
        manager.setStatus(() -> ScreenSharingStatus.SessionState.run);

        RemoteSupportMessage subscribe = new RemoteSupportMessage(RSCommandType.RSCmdSubscribeModules);
        // Subscribe, then confirm, for the same module type 4; both steps come before the
        // clipboard command is dispatched.
        subscribe.putList(ModuleFlagsParam.ModuleTypes, new ArrayList<>(Arrays.asList(4)), PrimitiveSerializers.INTEGER);
        subscribe.putList(ModuleFlagsParam.ModuleFeatureFlags, new ArrayList<>(Arrays.asList(1L)), PrimitiveSerializers.LONG);
        manager.dispatchCommand(subscribe);
        RemoteSupportMessage confirmed = new RemoteSupportMessage(RSCommandType.RSCmdSubscribeModulesConfirmed);
        confirmed.putList(ModuleTypesOnlyParam.ModuleTypes, Arrays.asList(4), PrimitiveSerializers.INTEGER);
        manager.dispatchCommand(confirmed);

        StreamCommand clipboard = new StreamCommand(CommandContext.TVCmdClipboard);
        clipboard.put(CommandContext.TextField.Text, "  two\nlines\n");
        // The command must be accepted.
        assertTrue(manager.dispatchTvCommand(clipboard));

        ClipboardManager cm = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // The text lands exactly as sent, with its leading spaces and newlines.
        assertEquals("  two\nlines\n", cm.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
