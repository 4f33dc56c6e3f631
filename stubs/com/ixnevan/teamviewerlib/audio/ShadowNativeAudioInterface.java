package com.ixnevan.teamviewerlib.audio;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

/**
 * Stand-in for the audio engine of the native core behind NativeAudioInterface; there is no sound
 * device here. The engine keeps its sources by id (codec sources, file sources, mixers holding
 * other sources), which source feeds the VoIP and the remote-sound output, and whether each output
 * plays. Audio data given to a source is kept there (received). Playing needs the output
 * initialised and a source selected for it; recording needs VoIP initialised (there is no
 * microphone, so nothing is recorded). Shutting down stops the outputs and drops both
 * initialisations; sources stay until destroyed.
 */
@DoNotInstrument
@Implements(NativeAudioInterface.class)
public class ShadowNativeAudioInterface {
    /** A native audio source. */
    public static final class Source {
        public final boolean mixer;
        public final Set<Long> inputs = new LinkedHashSet<>();
        public final ByteArrayOutputStream received = new ByteArrayOutputStream();
        public boolean noiseGate;

        Source(boolean mixer) {
            this.mixer = mixer;
        }
    }

    private static final Map<Long, Source> sources = new HashMap<>();
    private static boolean voipInitialized, remoteSoundInitialized;
    private static Long voipSource, remoteSoundSource;
    private static boolean playing, remotePlaying;

    public static synchronized Source getSource(long id) {
        return sources.get(id);
    }

    public static synchronized boolean isPlaying() {
        return playing;
    }

    public static synchronized boolean isRemotePlaying() {
        return remotePlaying;
    }

    @Implementation
    protected boolean initAudioVOIP() {
        synchronized (ShadowNativeAudioInterface.class) {
            voipInitialized = true;
            return true;
        }
    }

    @Implementation
    protected boolean initAudioRemoteSound(int sampleRate, int channels, int frameSize) {
        synchronized (ShadowNativeAudioInterface.class) {
            if (sampleRate <= 0 || channels <= 0 || frameSize <= 0) {
                return false;
            }
            remoteSoundInitialized = true;
            return true;
        }
    }

    @Implementation
    protected boolean shutdownAudio() {
        synchronized (ShadowNativeAudioInterface.class) {
            playing = remotePlaying = false;
            voipInitialized = remoteSoundInitialized = false;
            voipSource = remoteSoundSource = null;
            return true;
        }
    }

    @Implementation
    protected boolean playAudio(boolean play) {
        synchronized (ShadowNativeAudioInterface.class) {
            if (!voipInitialized || voipSource == null) {
                return false;
            }
            playing = play;
            return true;
        }
    }

    @Implementation
    protected boolean playRemoteAudio(boolean play) {
        synchronized (ShadowNativeAudioInterface.class) {
            if (!remoteSoundInitialized || remoteSoundSource == null) {
                return false;
            }
            remotePlaying = play;
            return true;
        }
    }

    @Implementation
    protected boolean recordAudio(boolean record) {
        synchronized (ShadowNativeAudioInterface.class) {
            return voipInitialized;
        }
    }

    @Implementation
    protected boolean createAudioSourceMixed(long id, int sampleRate, int channels) {
        return create(id, sampleRate > 0 && channels > 0, true);
    }

    @Implementation
    protected boolean createAudioSourcePCM(long id, int sampleRate, int channels) {
        return create(id, sampleRate > 0 && channels > 0, false);
    }

    @Implementation
    protected boolean createAudioSourceFile(long id, String fileName, int sampleRate) {
        return create(id, fileName != null && new File(fileName).isFile() && sampleRate > 0, false);
    }

    @Implementation
    protected boolean createAudioSourceOpus(long id, int sampleRate, int channels, int bitsPerSample, int frameSize, int bitrate) {
        return create(id, sampleRate > 0 && channels > 0 && bitsPerSample > 0 && frameSize > 0 && bitrate > 0, false);
    }

    @Implementation
    protected boolean createAudioSourceSpeex(long id, int sampleRate, int channels, int framesPerPacket, int mode, int bitrate, int quality, int complexity, int vbr, int vad, int dtx) {
        return create(id, sampleRate > 0 && channels > 0 && framesPerPacket > 0, false);
    }

    @Implementation
    protected boolean destroyAudioSource(long id) {
        synchronized (ShadowNativeAudioInterface.class) {
            if (sources.remove(id) == null) {
                return false;
            }
            for (Source source : sources.values()) {
                source.inputs.remove(id);
            }
            if (voipSource != null && voipSource == id) {
                voipSource = null;
                playing = false;
            }
            if (remoteSoundSource != null && remoteSoundSource == id) {
                remoteSoundSource = null;
                remotePlaying = false;
            }
            return true;
        }
    }

    @Implementation
    protected boolean addAudioSourceToMixedSource(long mixerId, long sourceId) {
        synchronized (ShadowNativeAudioInterface.class) {
            Source mixer = sources.get(mixerId);
            if (mixer == null || !mixer.mixer || !sources.containsKey(sourceId) || mixerId == sourceId) {
                return false;
            }
            mixer.inputs.add(sourceId);
            return true;
        }
    }

    @Implementation
    protected boolean removeAudioSourceFromMixedSource(long mixerId, long sourceId) {
        synchronized (ShadowNativeAudioInterface.class) {
            Source mixer = sources.get(mixerId);
            return mixer != null && mixer.inputs.remove(sourceId);
        }
    }

    @Implementation
    protected boolean setAudioSourceVOIP(long id) {
        synchronized (ShadowNativeAudioInterface.class) {
            if (!voipInitialized || !sources.containsKey(id)) {
                return false;
            }
            voipSource = id;
            return true;
        }
    }

    @Implementation
    protected boolean setAudioSourceRemoteSound(long id) {
        synchronized (ShadowNativeAudioInterface.class) {
            if (!remoteSoundInitialized || !sources.containsKey(id)) {
                return false;
            }
            remoteSoundSource = id;
            return true;
        }
    }

    @Implementation
    protected boolean updateAudioSourceVOIP(long participantId, byte[] data) {
        return receive(participantId, data);
    }

    @Implementation
    protected boolean updateAudioSourceRemoteSound(long id, byte[] data) {
        return receive(id, data);
    }

    @Implementation
    protected void handleNoiseGate(long participantId, boolean enable) {
        synchronized (ShadowNativeAudioInterface.class) {
            Source source = sources.get(participantId);
            if (source != null) {
                source.noiseGate = enable;
            }
        }
    }

    /** A new source replaces one of the same id. */
    private static synchronized boolean create(long id, boolean valid, boolean mixer) {
        if (!valid) {
            return false;
        }
        sources.put(id, new Source(mixer));
        return true;
    }

    private static synchronized boolean receive(long id, byte[] data) {
        Source source = sources.get(id);
        if (source == null || source.mixer || data == null) {
            return false;
        }
        source.received.write(data, 0, data.length);
        return true;
    }
}
