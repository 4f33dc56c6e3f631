/*
 * Holds PCM audio settings (sample rate, bits per sample, channels) and writes them into a
 * StreamCommand as the wav fields of a codec-change command; subclasses override toCommand to add
 * or drop fields.
 */
package com.ixnevan.sdk.screensharing.internal;

import com.ixnevan.corelib.logging.Logging;
import com.ixnevan.sdk.screensharing.internal.CommandContext.MMChangeCodecField;

class AudioParams
{
    public AudioParams()
    {
        sampleRate = 16000;
        bitsPerSample = 16;
        channels = 1;
        setEnabled(true);
    }

    /**
     * Unlike the no-argument constructor, this leaves enabled false, so isValid returns false
     * until setEnabled(true) is called.
     */
    AudioParams(int sampleRate, int bitsPerSample, int channels)
    {
        this.sampleRate = sampleRate;
        this.bitsPerSample = bitsPerSample;
        this.channels = channels;
    }

    public boolean isValid()
    {
        return enabled;
    }

    protected void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    /**
     * Fills the given command in place and returns it; on null it logs and returns null.
     */
    protected StreamCommand toCommand(StreamCommand command)
    {
        if(command != null)
        {
            command.put(MMChangeCodecField.TVCmdMMChangeCodec_wav_bps, bitsPerSample);
            command.put(MMChangeCodecField.TVCmdMMChangeCodec_wav_chan, channels);
            command.put(MMChangeCodecField.TVCmdMMChangeCodec_wav_sps, sampleRate);
        }
        else
        {
            Logging.error("AudioParams", "toCommand: no input");
        }

        return command;
    }

    int sampleRate;
    int bitsPerSample;
    int channels;
    String rawFileName;
    private boolean enabled;
}
