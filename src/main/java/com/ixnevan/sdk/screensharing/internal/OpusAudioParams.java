package com.ixnevan.sdk.screensharing.internal;

import com.ixnevan.corelib.logging.Logging;
import com.ixnevan.sdk.screensharing.internal.CommandContext.AudioCodecParam;

/**
 * Opus (CELT) format of the supporter's remote sound, read from the TVCmdInitRemoteAudio command.
 * A field the command lacks keeps the default: 16 kHz, mono, 16-bit, 320 samples (20 ms) per
 * frame. No field carries the bitrate, so it is fixed at 24 kbit/s for wideband voice.
 */
class OpusAudioParams extends AudioParams
{
    final int frameSize;
    final int bitrate;

    public OpusAudioParams(StreamCommand cmd)
    {
        super();
        IntField field;

        int p_frameSize = 320;

        field = cmd.getIntField(AudioCodecParam.SampleRate);
        if (field.type > 0)
            sampleRate = field.value;
        else
            Logging.error("OpusAudioParams", "sample rate not set in command");

        field = cmd.getIntField(AudioCodecParam.Channels);
        if (field.type > 0)
            channels = field.value;
        else
            Logging.error("OpusAudioParams", "channels not set in command");

        field = cmd.getIntField(AudioCodecParam.FrameSize);
        if (field.type > 0)
            p_frameSize = field.value;
        else
            Logging.error("OpusAudioParams", "frame size not set in command");

        frameSize = p_frameSize;
        bitrate = 24000;
    }
}
