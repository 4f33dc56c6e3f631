package com.ixnevan.sdk.screensharing.internal;

import com.ixnevan.corelib.logging.Logging;
import com.ixnevan.teamviewerlib.audio.NativeAudioInterface;

/**
 * Only OpusAudioParams are accepted; any other param type leaves the source disabled with a null
 * source field.
 */
class CeltAudioSource extends AudioSource {
    final OpusAudioParams        source;

    /**
     * create a celt source from params object
     */
    CeltAudioSource(NativeAudioInterface nativeInterface, long id, AudioParams param) {
        super(id, param);
        boolean working = false;
        OpusAudioParams source = null;
        if (param instanceof OpusAudioParams) {
            source = (OpusAudioParams) param;
            working = param.isValid();
            if (working) {
                // The CELT parameters are passed to the Opus creation call with frame size and
                // bitrate from the params.
                working = nativeInterface.createAudioSourceOpus(id, param.sampleRate, param.channels, param.bitsPerSample,
                        source.frameSize, source.bitrate);
            }
        }
        this.source = source;
        setEnabled(working);
        if (!working) Logging.error("SourceCelt", "create valid speex source failed");
    }
}
