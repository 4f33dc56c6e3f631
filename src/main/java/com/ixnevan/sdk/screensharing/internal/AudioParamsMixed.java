/*
 * Adds fixed Speex settings to a codec-change command. toCommand first lets AudioParams write bits
 * per sample, channels and sample rate, then sets the codec type to Speex and writes the constant
 * encoder fields below. A null command is only logged and returned.
 */
package com.ixnevan.sdk.screensharing.internal;

import com.ixnevan.corelib.logging.Logging;
import com.ixnevan.sdk.screensharing.internal.CommandContext.MMChangeCodecField;
import com.ixnevan.sdk.screensharing.internal.MultimediaManager.CodecType;

class AudioParamsMixed extends AudioParams
{
    final int reserved = 0x0000;
    final int bitrate = 2048;
    final int quality = 5;
    final int complexity = 5;
    final int vbr = 1;
    final int vad = 1;
    final int dtx = 1;
    final int framesPerPacket = 5;

    /**
     * The implicit base constructor call supplies the 16 kHz, 16-bit mono defaults.
     */
    public AudioParamsMixed()
    {
        setEnabled(true);
    }

    @Override
    public final StreamCommand toCommand(StreamCommand command)
    {
        if(command != null)
        {
            // The null check above means the base call returns this same non-null command, so the
            // puts below are safe from null.
            command = super.toCommand(command);

            command.put(MMChangeCodecField.TVCmdMMChangeCodec_type, CodecType.CodAudSpeex.getValue());
            command.put(MMChangeCodecField.TVCmdMMChangeCodec_spx_bitrate, bitrate);
            command.put(MMChangeCodecField.TVCmdMMChangeCodec_spx_vbr, vbr);
            command.put(MMChangeCodecField.TVCmdMMChangeCodec_spx_cmplx, complexity);
            command.put(MMChangeCodecField.TVCmdMMChangeCodec_spx_qual, quality);
            command.put(MMChangeCodecField.TVCmdMMChangeCodec_spx_vad, vad);
            command.put(MMChangeCodecField.TVCmdMMChangeCodec_spx_dtx, dtx);
            command.put(MMChangeCodecField.TVCmdMMChangeCodec_spx_fpp, framesPerPacket);
        }
        else
        {
            Logging.error("AudioParamsMixed", "toCommand: no input");
        }

        return command;
    }
}
