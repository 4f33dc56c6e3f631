/*
 * Creates a native Speex audio source from SpeexParams, passing fpp, mode, bitrate, quality,
 * complexity, vbr, vad and dtx along with the common sample rate and channels.
 */
package com.ixnevan.sdk.screensharing.internal;

import com.ixnevan.corelib.logging.Logging;
import com.ixnevan.teamviewerlib.audio.NativeAudioInterface;

class SpeexAudioSource extends AudioSource {
    final SpeexParams       source;

    /**
     * create a speex source from params object
     */
    SpeexAudioSource(NativeAudioInterface nativeInterface, long id, AudioParams param) {
        super(id, param);
        boolean working = false;
        SpeexParams source = null;
        // Any other params type, or null, leaves source null and the object disabled, and an error
        // is logged.
        if (param instanceof SpeexParams) {
            source = (SpeexParams) param;
            working = param.isValid();
            if (working) {
                working = nativeInterface.createAudioSourceSpeex(id, param.sampleRate, param.channels, source.fpp, source.mode,
                        source.bitrate, source.quality, source.complexity, source.vbr, source.vad, source.dtx);
            }
        }
        this.source = source;
        setEnabled(working);
        if (!working) Logging.error("SourceSpeex", "create valid speex source failed");
    }
}
