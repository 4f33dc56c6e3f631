package com.ixnevan.sdk.screensharing.internal;

public class StreamFlags {

    private static StreamTypeCounters streamFlags;

    static {
        streamFlags = new StreamTypeCounters();

        streamFlags.put(StreamTypes.StreamEvent.StreamType_Unknown, 0L);

        streamFlags.put(StreamTypes.StreamEvent.StreamType_Misc, 1L);
        streamFlags.put(StreamTypes.StreamEvent.StreamType_Screen, 15L);
        streamFlags.put(StreamTypes.StreamEvent.StreamType_Audio, 1L);
        streamFlags.put(StreamTypes.StreamEvent.StreamType_Video, 0L);
        streamFlags.put(StreamTypes.StreamEvent.StreamType_Chat, 1L);
        streamFlags.put(StreamTypes.StreamEvent.StreamType_File, 0L);
        streamFlags.put(StreamTypes.StreamEvent.StreamType_VPN, 0L);
        streamFlags.put(StreamTypes.StreamEvent.StreamType_FileBox, 0L);
        streamFlags.put(StreamTypes.StreamEvent.StreamType_DragDrop, 0L);
        streamFlags.put(StreamTypes.StreamEvent.StreamType_RemoteAudio, 1L);
        streamFlags.put(StreamTypes.StreamEvent.StreamType_RemoteAudioControl, 1L);
        streamFlags.put(StreamTypes.StreamEvent.StreamType_ScreenVideo, 15L);
        streamFlags.put(StreamTypes.StreamEvent.StreamType_RemoteSupport, 1L);
        streamFlags.put(StreamTypes.StreamEvent.StreamType_RS_Misc, 1L);
        streamFlags.put(StreamTypes.StreamEvent.StreamType_RS_Monitoring, 1L);
        streamFlags.put(StreamTypes.StreamEvent.StreamType_RS_Apps, 1L);
        streamFlags.put(StreamTypes.StreamEvent.StreamType_RS_Processes, 1L);
        streamFlags.put(StreamTypes.StreamEvent.StreamType_RS_Configuration, 1L);
        streamFlags.put(StreamTypes.StreamEvent.StreamType_RS_Logs, 1L);
        streamFlags.put(StreamTypes.StreamEvent.StreamType_RS_Screenshot, 1L);
        streamFlags.put(StreamTypes.StreamEvent.StreamType_RS_Chat, 1L);
        streamFlags.put(StreamTypes.StreamEvent.StreamType_RS_Legacy, 1L);
    }

    public static boolean hasFlags(StreamTypes.StreamEvent streamType, long flags) {
        return (streamFlags.get(streamType) & flags) == flags;
    }
}
