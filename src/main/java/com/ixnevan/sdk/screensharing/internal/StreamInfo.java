/*
 * Describes the settings of one screen-sharing stream: type, priority, default enablement, loss
 * tolerance, feature level, compression and a list of BCommand objects. The static create factory
 * maps a StreamType to one of the nested final subclasses. Each subclass constructor assigns only
 * the fields that differ from the base defaults. Types without a case, among them Unknown, FileBox
 * and DragDrop, make create log an error and return null.
 */
package com.ixnevan.sdk.screensharing.internal;

import com.ixnevan.corelib.logging.Logging;
import com.ixnevan.teamviewerlib.bcommands.BCommand;

import java.util.LinkedList;
import java.util.List;

abstract class StreamInfo
{
    public ScreenSharingTypes.StreamType streamType = ScreenSharingTypes.StreamType.StreamType_Unknown;
    /**
     * Signed byte: -128 is the bit pattern 0x80, -64 is 0xC0 and 64 is 0x40. Compared as signed
     * bytes, -128 < -64 < 64, while the unsigned hex order is 0x40 < 0x80 < 0xC0.
     */
    public byte priority = -128; // 0x80
    /**
     * Subclasses that never assign this keep false: RemoteAudio, RemoteSupport and every RS_ type
     * start disabled by default.
     */
    public boolean defaultEnabled = false;
    public boolean tolerateLoss = false;
    public boolean privateFlag = false;
    
    /**
     * Zero until assigned; create sets neither streamId nor commandNumber.
     */
    public int streamId = 0;
    public int commandNumber = 0;
    
    public long featureLevel = 0L;
    public ScreenSharingTypes.CompressionType compression = ScreenSharingTypes.CompressionType.Compression_None;
    /**
     * Each instance gets its own empty list; create adds nothing to it.
     */
    public List<BCommand> commands = new LinkedList<>();
    
    /**
     * Private, so only the nested subclasses can extend StreamInfo; instances come from create or
     * from those subclasses directly.
     */
    private StreamInfo() {}
    
    /**
     * Returns a new instance on each call, so callers can change its public fields without
     * affecting other streams. Types with no case return null, which callers must check. A null
     * type throws NullPointerException from the switch.
     */
    public static final StreamInfo create(ScreenSharingTypes.StreamType type)
    {
        StreamInfo streamInfo;
        switch (type)
        {
            case StreamType_Misc:
                streamInfo = new MiscInfo();
                break;
            case StreamType_Screen:
                streamInfo = new ScreenInfo();
                break;
            case StreamType_Audio:
                streamInfo = new AudioInfo();
                break;
            case StreamType_Video:
                streamInfo = new VideoInfo();
                break;
            case StreamType_Chat:
                streamInfo = new ChatInfo();
                break;
            case StreamType_File:
                streamInfo = new FileInfo();
                break;
            case StreamType_VPN:
                streamInfo = new VpnInfo();
                break;
            case StreamType_RemoteAudio:
                streamInfo = new RemoteAudioInfo();
                break;
            // RemoteAudioControl reuses RemoteAudioInfo's settings but reports
            // streamType StreamType_RemoteAudioControl.
            case StreamType_RemoteAudioControl:
                streamInfo = new RemoteAudioInfo();
                streamInfo.streamType = ScreenSharingTypes.StreamType.StreamType_RemoteAudioControl;
                break;
            case StreamType_RemoteSupport:
                streamInfo = new RemoteSupportInfo();
                break;
            case StreamType_RS_Misc:
                streamInfo = new RsMiscInfo();
                break;
            case StreamType_RS_Monitoring:
                streamInfo = new RsMonitoringInfo();
                break;
            case StreamType_RS_Apps:
                streamInfo = new RsAppsInfo();
                break;
            case StreamType_RS_Processes:
                streamInfo = new RsProcessesInfo();
                break;
            case StreamType_RS_Configuration:
                streamInfo = new RsConfigurationInfo();
                break;
            case StreamType_RS_Logs:
                streamInfo = new RsLogsInfo();
                break;
            case StreamType_RS_Screenshot:
                streamInfo = new RsScreenshotInfo();
                break;
            case StreamType_RS_Chat:
                streamInfo = new RsChatInfo();
                break;
            case StreamType_RS_Legacy:
                streamInfo = new RsLegacyInfo();
                break;
            default:
                Logging.error("StreamInfo", "Factory: unknown Streamtype");
                streamInfo = null;
                break;
        }
        
        return streamInfo;
    }
    
    /**
     * Final, so every subclass logs in this same format.
     */
    @Override
    public final String toString()
    {
        return " StreamID: " + streamId + " CommandNumber: " + commandNumber + " PrivateFlag: " + privateFlag +
                " StreamType: " + streamType + " feature level: " + featureLevel + " Priority: " + priority + " defaultEnabled: " + defaultEnabled +
                " TolerateLoss: " + tolerateLoss + " Compression: " + compression;
    }
    
    /**
     * Keeps base priority -128 (0x80), is enabled by default at feature level 1, and has no
     * compression.
     */
    static final class MiscInfo extends StreamInfo
    {
        public MiscInfo()
        {
            streamType = ScreenSharingTypes.StreamType.StreamType_Misc;
            defaultEnabled = true;
            featureLevel = 1;
        }
    }
    
    /**
     * Same settings as MiscInfo apart from the stream type.
     */
    static final class ScreenInfo extends StreamInfo
    {
        public ScreenInfo()
        {
            streamType = ScreenSharingTypes.StreamType.StreamType_Screen;
            defaultEnabled = true;
            featureLevel = 1;
        }
    }
    
    /**
     * Priority -64 (0xC0), enabled by default, feature level 1, no compression.
     */
    static final class AudioInfo extends StreamInfo
    {
        public AudioInfo()
        {
            streamType = ScreenSharingTypes.StreamType.StreamType_Audio;
            priority = -64; // 0xC0
            defaultEnabled = true;
            featureLevel = 1;
        }
    }
    
    /**
     * Like VpnInfo, it uses feature level 0 rather than the 1 that the other subclasses set;
     * priority 64 (0x40), enabled by default.
     */
    static final class VideoInfo extends StreamInfo
    {
        public VideoInfo()
        {
            streamType = ScreenSharingTypes.StreamType.StreamType_Video;
            priority = 64; // 0x40
            defaultEnabled = true;
            featureLevel = 0;
        }
    }
    
    static final class ChatInfo extends StreamInfo
    {
        public ChatInfo()
        {
            streamType = ScreenSharingTypes.StreamType.StreamType_Chat;
            defaultEnabled = true;
            featureLevel = 1;
        }
    }
    
    /**
     * Priority 64 is the same 0x40 value as VideoInfo's, but this type is at feature level 1.
     */
    static final class FileInfo extends StreamInfo
    {
        public FileInfo()
        {
            streamType = ScreenSharingTypes.StreamType.StreamType_File;
            priority = 64;
            defaultEnabled = true;
            featureLevel = 1;
        }
    }
    
    /**
     * Keeps base priority -128; feature level 0, the same as VideoInfo.
     */
    static final class VpnInfo extends StreamInfo
    {
        public VpnInfo()
        {
            streamType = ScreenSharingTypes.StreamType.StreamType_VPN;
            defaultEnabled = true;
            featureLevel = 0;
        }
    }
    
    /**
     * create also uses this for StreamType_RemoteAudioControl. Not enabled by default; the
     * tolerateLoss assignment repeats the base default of false.
     */
    static final class RemoteAudioInfo extends StreamInfo
    {
        public RemoteAudioInfo()
        {
            streamType = ScreenSharingTypes.StreamType.StreamType_RemoteAudio;
            priority = -64; // 0xC0
            tolerateLoss = false;
            featureLevel = 1;
        }
    }
    
    /**
     * ZLib level 9 compression with base priority -128, disabled by default.
     */
    static final class RemoteSupportInfo extends StreamInfo
    {
        public RemoteSupportInfo()
        {
            streamType = ScreenSharingTypes.StreamType.StreamType_RemoteSupport;
            featureLevel = 1;
            compression = ScreenSharingTypes.CompressionType.Compression_ZLibLevel9;
        }
    }
    
    /**
     * Same settings as RemoteSupportInfo apart from the stream type.
     */
    static final class RsMiscInfo extends StreamInfo
    {
        public RsMiscInfo()
        {
            streamType = ScreenSharingTypes.StreamType.StreamType_RS_Misc;
            featureLevel = 1;
            compression = ScreenSharingTypes.CompressionType.Compression_ZLibLevel9;
        }
    }
    
    /**
     * Priority 64 (0x40) with ZLib level 9 compression.
     */
    static final class RsMonitoringInfo extends StreamInfo
    {
        public RsMonitoringInfo()
        {
            streamType = ScreenSharingTypes.StreamType.StreamType_RS_Monitoring;
            priority = 64; // 0x40
            featureLevel = 1;
            compression = ScreenSharingTypes.CompressionType.Compression_ZLibLevel9;
        }
    }
    
    /**
     * The priority assignment repeats the base default of -128, so it leaves the value unchanged;
     * compression is ZLib level 9.
     */
    static final class RsAppsInfo extends StreamInfo
    {
        public RsAppsInfo()
        {
            streamType = ScreenSharingTypes.StreamType.StreamType_RS_Apps;
            priority = -128; // 0x80
            featureLevel = 1;
            compression = ScreenSharingTypes.CompressionType.Compression_ZLibLevel9;
        }
    }
    
    /**
     * Same settings as RsAppsInfo apart from the stream type.
     */
    static final class RsProcessesInfo extends StreamInfo
    {
        public RsProcessesInfo()
        {
            streamType = ScreenSharingTypes.StreamType.StreamType_RS_Processes;
            priority = -128; // 0x80
            featureLevel = 1;
            compression = ScreenSharingTypes.CompressionType.Compression_ZLibLevel9;
        }
    }
    
    /**
     * Same settings as RsAppsInfo apart from the stream type.
     */
    static final class RsConfigurationInfo extends StreamInfo
    {
        public RsConfigurationInfo()
        {
            streamType = ScreenSharingTypes.StreamType.StreamType_RS_Configuration;
            priority = -128; // 0x80
            featureLevel = 1;
            compression = ScreenSharingTypes.CompressionType.Compression_ZLibLevel9;
        }
    }
    
    /**
     * Same settings as RsAppsInfo apart from the stream type.
     */
    static final class RsLogsInfo extends StreamInfo
    {
        public RsLogsInfo()
        {
            streamType = ScreenSharingTypes.StreamType.StreamType_RS_Logs;
            priority = -128; // 0x80
            featureLevel = 1;
            compression = ScreenSharingTypes.CompressionType.Compression_ZLibLevel9;
        }
    }
    
    /**
     * The only RS_ type that keeps Compression_None; priority 64 (0x40).
     */
    static final class RsScreenshotInfo extends StreamInfo
    {
        public RsScreenshotInfo()
        {
            streamType = ScreenSharingTypes.StreamType.StreamType_RS_Screenshot;
            priority = 64; // 0x40
            featureLevel = 1;
        }
    }
    
    /**
     * Priority -64 (0xC0) with ZLib level 9, matching AudioInfo's priority but compressed.
     */
    static final class RsChatInfo extends StreamInfo
    {
        public RsChatInfo()
        {
            streamType = ScreenSharingTypes.StreamType.StreamType_RS_Chat;
            priority = -64; // 0xC0
            featureLevel = 1;
            compression = ScreenSharingTypes.CompressionType.Compression_ZLibLevel9;
        }
    }
    
    /**
     * Same settings as RsMonitoringInfo apart from the stream type.
     */
    static final class RsLegacyInfo extends StreamInfo
    {
        public RsLegacyInfo()
        {
            streamType = ScreenSharingTypes.StreamType.StreamType_RS_Legacy;
            priority = 64; // 0x40
            featureLevel = 1;
            compression = ScreenSharingTypes.CompressionType.Compression_ZLibLevel9;
        }
    }
}
