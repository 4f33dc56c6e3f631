/*
 * Audio settings for a raw file source; toCommand adds no fields to the command and only logs when
 * it is null.
 */
package com.ixnevan.sdk.screensharing.internal;

import com.ixnevan.corelib.logging.Logging;

class AudioParamsFileRaw extends AudioParams
{
    final int fileSampleRate;
    final int frameSize;

    public AudioParamsFileRaw()
    {
        fileSampleRate = 16000;
        // Integer math: 1 * 16000 / 50 * 4 = 320 * 4 = 1280.
        frameSize = 1 * fileSampleRate / 50 * 4;
        setEnabled(true);
    }

    @Override
    public final StreamCommand toCommand(StreamCommand command)
    {
        if(command == null)
        {
            Logging.error("AudioParamsFileRAW", "toCommand: no input");
        }
        return command;
    }
}
