/*
 * Keeps one long counter per StreamType in an EnumMap. The constructor seeds each type it lists
 * with 0. setCount overwrites a single entry and getCount reads one back; there is no increment,
 * so callers read, add and write the value themselves.
 */
package com.ixnevan.sdk.screensharing.internal;

import java.util.EnumMap;
import java.util.Map;

class StreamTypeCounters
{
    private final Map<ScreenSharingTypes.StreamType, Long> counters;

    public StreamTypeCounters()
    {
        // EnumMap keeps its keys in enum declaration order and rejects a null key in put with
        // NullPointerException.
        counters = new EnumMap<>(ScreenSharingTypes.StreamType.class);

        // The seeding matters because getCount unboxes the stored Long: a type missing from the
        // map makes get return null, and unboxing that throws NullPointerException instead of
        // yielding 0.
        setCount(ScreenSharingTypes.StreamType.StreamType_Unknown, 0);
        setCount(ScreenSharingTypes.StreamType.StreamType_Misc, 0);
        setCount(ScreenSharingTypes.StreamType.StreamType_Screen, 0);
        setCount(ScreenSharingTypes.StreamType.StreamType_Audio, 0);
        setCount(ScreenSharingTypes.StreamType.StreamType_Video, 0);
        setCount(ScreenSharingTypes.StreamType.StreamType_Chat, 0);
        setCount(ScreenSharingTypes.StreamType.StreamType_File, 0);
        setCount(ScreenSharingTypes.StreamType.StreamType_VPN, 0);
        setCount(ScreenSharingTypes.StreamType.StreamType_FileBox, 0);
        setCount(ScreenSharingTypes.StreamType.StreamType_DragDrop, 0);
        setCount(ScreenSharingTypes.StreamType.StreamType_RemoteAudio, 0);
        setCount(ScreenSharingTypes.StreamType.StreamType_RemoteAudioControl, 0);
        setCount(ScreenSharingTypes.StreamType.StreamType_RemoteSupport, 0);
        setCount(ScreenSharingTypes.StreamType.StreamType_RS_Misc, 0);
        setCount(ScreenSharingTypes.StreamType.StreamType_RS_Monitoring, 0);
        setCount(ScreenSharingTypes.StreamType.StreamType_RS_Apps, 0);
        setCount(ScreenSharingTypes.StreamType.StreamType_RS_Processes, 0);
        setCount(ScreenSharingTypes.StreamType.StreamType_RS_Configuration, 0);
        setCount(ScreenSharingTypes.StreamType.StreamType_RS_Logs, 0);
        setCount(ScreenSharingTypes.StreamType.StreamType_RS_Screenshot, 0);
        setCount(ScreenSharingTypes.StreamType.StreamType_RS_Chat, 0);
        setCount(ScreenSharingTypes.StreamType.StreamType_RS_Legacy, 0);
    }

    public final void setCount(ScreenSharingTypes.StreamType type, long value)
    {
        counters.put(type, value);
    }

    public final long getCount(ScreenSharingTypes.StreamType type)
    {
        // Auto-unboxing. A null type, or one never put into the map, throws NullPointerException
        // here.
        return counters.get(type);
    }
}
