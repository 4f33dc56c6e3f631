package com.ixnevan.sdk.screensharing.internal;

import com.ixnevan.corelib.logging.Logging;
import com.ixnevan.teamviewerlib.audio.NativeAudioInterface;

/**
 * A mixed source carries no codec parameters, so any valid AudioParams is accepted and the
 * source field is always null.
 */
class MixedAudioSource extends AudioSource {
    final SpeexParams       source;

    /**
     * create a mixed source
     */
    MixedAudioSource(NativeAudioInterface nativeInterface, long id, AudioParams param) {
        super(id, param);
        // Stays false for a null or invalid param, so the handle is created disabled instead of
        // throwing.
        boolean working = false;
        if (param != null) {
            working = param.isValid();
            if (working) {
                working = nativeInterface.createAudioSourceMixed(id, param.sampleRate, param.channels);
            }
        }
        source = null;
        setEnabled(working);
        if (!working) Logging.error("SourceMixed", "create valid mixed source failed");
    }
}
