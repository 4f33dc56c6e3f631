package com.ixnevan.teamviewerlib.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.ixnevan.sdk.screensharing.internal.ConfigKey;
import com.ixnevan.sdk.screensharing.internal.ContextHelper;
import com.ixnevan.sdk.screensharing.internal.FlagCallback;
import com.ixnevan.sdk.screensharing.internal.MachineSettingKey;
import com.ixnevan.sdk.screensharing.internal.PositionListener;
import com.ixnevan.sdk.screensharing.internal.SettingsKey;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /** Each scope keeps its own value of a key; user values go to the app's preferences; listeners get old and new value of a change in their scope only. */
    @Test
    public void keepsValuesPerScopeAndTellsListeners() {
        // Settings reads and writes through this context, which includes the app's preferences.
        ContextHelper.setContext(RuntimeEnvironment.getApplication());
        final List<String> calls = new ArrayList<String>();
        Settings settings = Settings.getInstance();
        settings.registerListener(new FlagCallback() {
            @Override public void onFlags(boolean oldValue, boolean newValue) {
                calls.add("flag " + oldValue + "->" + newValue);
            }
        }, Settings.Scope.MACHINE, ConfigKey.P_NETWORK_AVAIL);
        settings.registerListener(new PositionListener() {
            @Override public void onPositionChanged(int oldValue, int newValue) {
                calls.add("int " + oldValue + "->" + newValue);
            }
        }, Settings.Scope.MACHINE, MachineSettingKey.P_REGISTERED_CLIENT_ID);

        // The first change reports the default 0 as old value, so "int 0->42". The next line gives
        // "42->43".
        Settings.setInt(Settings.Scope.MACHINE, MachineSettingKey.P_REGISTERED_CLIENT_ID, 42);
        Settings.setInt(Settings.Scope.MACHINE, MachineSettingKey.P_REGISTERED_CLIENT_ID, 43);
        // A CLIENT write is not heard by the MACHINE listener and leaves the machine value at 43.
        Settings.setInt(Settings.Scope.CLIENT, MachineSettingKey.P_REGISTERED_CLIENT_ID, 7);
        Settings.setValue(Settings.Scope.MACHINE, ConfigKey.P_NETWORK_AVAIL, true);
        // Writing the same value again reports nothing, and the CLIENT write after it is not heard
        // either.
        Settings.setValue(Settings.Scope.MACHINE, ConfigKey.P_NETWORK_AVAIL, true);
        Settings.setValue(Settings.Scope.CLIENT, ConfigKey.P_NETWORK_AVAIL, false);
        Settings.setString(Settings.Scope.USER, SettingsKey.P_ACCOUNT_EMAIL, "a@b.c");

        // getClientId reads the MACHINE scope, 43, not the client's 7.
        assertEquals(43, settings.getClientId());
        assertEquals(7, Settings.getInt(Settings.Scope.CLIENT, MachineSettingKey.P_REGISTERED_CLIENT_ID));
        // The email was set only in USER scope, so MACHINE has none.
        assertNull(Settings.getString(Settings.Scope.MACHINE, SettingsKey.P_ACCOUNT_EMAIL));
        assertEquals("a@b.c", settings.getEmail());
        assertEquals("a@b.c", RuntimeEnvironment.getApplication().getSharedPreferences("TVSettings", Context.MODE_PRIVATE)
                .getString("AccountEmail", null));
        // Calls arrive in write order, and the flag's old value starts at false.
        assertEquals("[int 0->42, int 42->43, flag false->true]", calls.toString());
    }
}
