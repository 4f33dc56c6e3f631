package com.ixnevan.sdk.screensharing.internal;

import static org.junit.Assert.assertEquals;

import com.ixnevan.teamviewerlib.network.ShadowInterProcessGUIConnector;
import com.ixnevan.teamviewerlib.settings.Settings;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowInterProcessGUIConnector.class)
public class StatisticManagerTest {

    /** The process statistics follow the registered client id; a session's statistics reach the core under its id, booleans as 1/0. */
    @Test
    public void statisticsReachTheCore() {
        ContextHelper.setContext(RuntimeEnvironment.getApplication());
        // 7 is the session id that its statistics are reported under.
        StatisticManager session = new StatisticManager(7);
        // Set after the manager exists. The process statistics, under id 0, must still pick up the
        // registered client id.
        Settings.setInt(Settings.Scope.MACHINE, MachineSettingKey.P_REGISTERED_CLIENT_ID, 123456789);
        session.setStatistic(StatisticManager.StatisticField.SessionType, 3L);
        session.setStatistic(StatisticManager.StatisticField.AmazonDemo, true);
        session.setStatistic(StatisticManager.StatisticField.SdkToken, "token");

        assertEquals(123456789L, ShadowInterProcessGUIConnector.getStatistics(0).get(StatisticManager.StatisticField.DynGateID));
        Map<StatisticManager.StatisticField, Object> reported = ShadowInterProcessGUIConnector.getStatistics(7);
        // The string fixes both the order the fields were set in and true reported as 1.
        assertEquals("{SessionType=3, AmazonDemo=1, SdkToken=token}", reported.toString());
    }
}
