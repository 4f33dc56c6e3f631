package com.ixnevan.sdk.screensharing.internal;

import com.ixnevan.corelib.logging.Logging;
import com.ixnevan.teamviewerlib.audio.NativeAudioInterface;

/**
 * Only CeltParams are accepted; any other param type leaves the source disabled with a null source
 * field.
 */
class CeltAudioSource extends TrackedHandle {
    final CeltParams        source;

    /**
     * create a celt source from params object
     */
    CeltAudioSource(NativeAudioInterface nativeInterface, long id, ScreenshotSource param) {
        super(id, param);
        boolean working = false;
        CeltParams source = null;
        if (param instanceof CeltParams) {
            source = (CeltParams) param;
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
