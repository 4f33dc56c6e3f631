package com.ixnevan.teamviewerlib.audio;

import com.ixnevan.sdk.screensharing.internal.Keep;
import com.ixnevan.sdk.screensharing.internal.SessionAudioManager;

/**
 * Bridge to the audio engine of the native core: playback and recording, and the audio sources
 * (one per participant, a mixer, remote sound) identified by their ids. Recorded audio comes back
 * through the callbacks below.
 */
public class NativeAudioInterface {

	/** Called from native code with an encoded block of recorded audio. */
	@Keep
	private void onAudioData(byte[] data) {
		// Native code finds this method by name and signature, so neither may change without the
		// same change on the native side.
		SessionAudioManager.getInstance().sendAudioData(data);
	}

	/** Called from native code when the noise gate of the recorder opens or closes. */
	@Keep
	private void onNoiseGate(boolean enable) {
		// Reached by name from native code like onAudioData; its name and signature are bound the
		// same way.
		SessionAudioManager.getInstance().sendNoiseGate(enable);
	}

	public native boolean initAudioVOIP();

	public native boolean initAudioRemoteSound(int sampleRate, int channels, int frameSize);

	public native boolean shutdownAudio();

	public native boolean playAudio(boolean play);

	public native boolean playRemoteAudio(boolean play);

	public native boolean recordAudio(boolean record);

	/**
	 * The id given here names the source in all later calls: update, mixing, selection and
	 * destroyAudioSource.
	 */
	public native boolean createAudioSourceMixed(long id, int sampleRate, int channels);

	public native boolean createAudioSourcePCM(long id, int sampleRate, int channels);

	public native boolean createAudioSourceFile(long id, String fileName, int sampleRate);

	public native boolean createAudioSourceOpus(long id, int sampleRate, int channels, int bitsPerSample, int frameSize, int bitrate);

	public native boolean createAudioSourceSpeex(long id, int sampleRate, int channels, int framesPerPacket, int mode, int bitrate, int quality, int complexity, int vbr, int vad, int dtx);

	public native boolean destroyAudioSource(long id);

	/**
	 * Both the mixer and the source are named by the ids they were created with.
	 */
	public native boolean addAudioSourceToMixedSource(long mixerId, long sourceId);

	public native boolean removeAudioSourceFromMixedSource(long mixerId, long sourceId);

	public native boolean setAudioSourceVOIP(long id);

	public native boolean setAudioSourceRemoteSound(long id);

	/** Feeds audio data received from the participant into its source. */
	public native boolean updateAudioSourceVOIP(long participantId, byte[] data);

	public native boolean updateAudioSourceRemoteSound(long id, byte[] data);

	public native void handleNoiseGate(long participantId, boolean enable);
}
