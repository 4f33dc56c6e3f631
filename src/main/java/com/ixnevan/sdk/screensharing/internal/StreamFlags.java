/*
 * Maps each stream type to a fixed long bit mask, filled once in a static initializer, and answers
 * whether a type carries every requested bit.
 */
package com.ixnevan.sdk.screensharing.internal;

public class StreamFlags {

    /**
     * The masks are stored and read through the setCount and getCount calls of StreamTypeCounters.
     */
    private static StreamTypeCounters streamFlags;

    static {
        streamFlags = new StreamTypeCounters();

        streamFlags.setCount(ScreenSharingTypes.StreamType.StreamType_Unknown, 0L);

        streamFlags.setCount(ScreenSharingTypes.StreamType.StreamType_Misc, 1L);
        // 15 sets the four lowest bits, 1 sets only the lowest bit, and 0 sets none.
        streamFlags.setCount(ScreenSharingTypes.StreamType.StreamType_Screen, 15L);
        streamFlags.setCount(ScreenSharingTypes.StreamType.StreamType_Audio, 1L);
        streamFlags.setCount(ScreenSharingTypes.StreamType.StreamType_Video, 0L);
        streamFlags.setCount(ScreenSharingTypes.StreamType.StreamType_Chat, 1L);
        streamFlags.setCount(ScreenSharingTypes.StreamType.StreamType_File, 0L);
        streamFlags.setCount(ScreenSharingTypes.StreamType.StreamType_VPN, 0L);
        streamFlags.setCount(ScreenSharingTypes.StreamType.StreamType_FileBox, 0L);
        streamFlags.setCount(ScreenSharingTypes.StreamType.StreamType_DragDrop, 0L);
        streamFlags.setCount(ScreenSharingTypes.StreamType.StreamType_RemoteAudio, 1L);
        streamFlags.setCount(ScreenSharingTypes.StreamType.StreamType_RemoteAudioControl, 1L);
        streamFlags.setCount(ScreenSharingTypes.StreamType.StreamType_ScreenVideo, 15L);
        streamFlags.setCount(ScreenSharingTypes.StreamType.StreamType_RemoteSupport, 1L);
        streamFlags.setCount(ScreenSharingTypes.StreamType.StreamType_RS_Misc, 1L);
        streamFlags.setCount(ScreenSharingTypes.StreamType.StreamType_RS_Monitoring, 1L);
        streamFlags.setCount(ScreenSharingTypes.StreamType.StreamType_RS_Apps, 1L);
        streamFlags.setCount(ScreenSharingTypes.StreamType.StreamType_RS_Processes, 1L);
        streamFlags.setCount(ScreenSharingTypes.StreamType.StreamType_RS_Configuration, 1L);
        streamFlags.setCount(ScreenSharingTypes.StreamType.StreamType_RS_Logs, 1L);
        streamFlags.setCount(ScreenSharingTypes.StreamType.StreamType_RS_Screenshot, 1L);
        streamFlags.setCount(ScreenSharingTypes.StreamType.StreamType_RS_Chat, 1L);
        streamFlags.setCount(ScreenSharingTypes.StreamType.StreamType_RS_Legacy, 1L);
    }

    public static boolean hasFlags(ScreenSharingTypes.StreamType streamType, long flags) {
        // Every bit in flags must be set. Screen with flags 4 gives 15 & 4 = 4, so true; Audio
        // with flags 2 gives 1 & 2 = 0, so false. Flags of 0 always match, since x & 0 is 0.
        return (streamFlags.getCount(streamType) & flags) == flags;
    }
}
