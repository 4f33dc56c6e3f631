package com.ixnevan.teamviewerlib.network;

import com.ixnevan.sdk.screensharing.internal.StatisticManager;

import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.annotation.internal.DoNotInstrument;

/**
 * Stand-in for the native core behind InterProcessGUIConnector: it keeps the statistics the SDK
 * reports (the process's under session id 0, a session's under its id), as the core collects
 * them for the session's report. setParticipantManager needs no stand-in: the core's participant
 * manager is ShadowParticipantManagerSWIGJNI, which keeps its own state.
 */
@DoNotInstrument
@Implements(InterProcessGUIConnector.class)
public class ShadowInterProcessGUIConnector {
    private static final Map<Integer, Map<StatisticManager.StatisticField, Object>> statistics = new LinkedHashMap<>();
    @Implementation
    protected static void jniReportStatisticLong(int field, long value) {
        put(0, field, value);
    }

    @Implementation
    protected static void jniReportStatisticString(int field, String value) {
        put(0, field, value);
    }

    @Implementation
    protected static void jniReportSessionStatisticLong(int sessionId, int field, long value) {
        put(sessionId, field, value);
    }

    @Implementation
    protected static void jniReportSessionStatisticString(int sessionId, int field, String value) {
        put(sessionId, field, value);
    }

    private static void put(int sessionId, int field, Object value) {
        for (StatisticManager.StatisticField f : StatisticManager.StatisticField.values()) {
            if (f.getId() == field) {
                synchronized (statistics) {
                    statistics.computeIfAbsent(sessionId, k -> new LinkedHashMap<>()).put(f, value);
                }
                return;
            }
        }
    }

    /** The statistics reported for the session (0: the process's), in the order first reported. */
    public static Map<StatisticManager.StatisticField, Object> getStatistics(int sessionId) {
        synchronized (statistics) {
            return new LinkedHashMap<>(statistics.getOrDefault(sessionId, new LinkedHashMap<>()));
        }
    }

    @Resetter
    public static void reset() {
        synchronized (statistics) {
            statistics.clear();
        }
    }
}
