/*
 * Creates a native PCM audio source from the params' sample rate and channels, enabling it only
 * when the params are valid and native creation succeeds.
 */
package com.ixnevan.sdk.screensharing.internal;

import com.ixnevan.corelib.logging.Logging;
import com.ixnevan.teamviewerlib.audio.NativeAudioInterface;

class PcmAudioSource extends AudioSource {
    final SpeexParams       source;

    /**
     * create a pcm source from params object
     */
    PcmAudioSource(NativeAudioInterface nativeInterface, long id, AudioParams param) {
        super(id, param);
        // param is used without a null or type check, so it must be non-null here.
        boolean working = param.isValid();
        if (working) {
            working = nativeInterface.createAudioSourcePCM(id, param.sampleRate, param.channels);
        } else {
            Logging.error("SourcePCM", "invalid params for pcm source - " + param);
        }
        source = null;
        setEnabled(working);
        if (!working) Logging.error("SourcePCM", "create valid pcm source failed");
    }
}
